/*
 * Request of an upgrade run: the business object and the upgrade plugin class, the end of the
 * data to upgrade, how far back it reaches, and whether only the task is stored and the plugin run
 * in the background (UpgradeConfigHelper sets that when the data is too much).
 */
package kd.fi.arapcommon.vo;

import java.io.Serializable;
import java.util.Date;

import kd.fi.arapcommon.enums.UpgradeDataRangeEnum;

public class BatchUpdateParam implements Serializable {
    private static final long serialVersionUID = 1L;
    private String bizObj;
    private String plugin;
    private Date dateEndTime;
    private boolean upgradePlugin;
    private boolean onlyInsertConfig;
    private UpgradeDataRangeEnum upgradeDataRange = UpgradeDataRangeEnum.ALL;

    public String getBizObj() {
        return bizObj;
    }

    public void setBizObj(String bizObj) {
        this.bizObj = bizObj;
    }

    public String getPlugin() {
        return plugin;
    }

    public void setPlugin(String plugin) {
        this.plugin = plugin;
    }

    public Date getDateEndTime() {
        return dateEndTime;
    }

    public void setDateEndTime(Date dateEndTime) {
        this.dateEndTime = dateEndTime;
    }

    public boolean isUpgradePlugin() {
        return upgradePlugin;
    }

    public void setUpgradePlugin(boolean upgradePlugin) {
        this.upgradePlugin = upgradePlugin;
    }

    public boolean isOnlyInsertConfig() {
        return onlyInsertConfig;
    }

    public void setOnlyInsertConfig(boolean onlyInsertConfig) {
        this.onlyInsertConfig = onlyInsertConfig;
    }

    public UpgradeDataRangeEnum getUpgradeDataRange() {
        return upgradeDataRange;
    }

    public void setUpgradeDataRange(UpgradeDataRangeEnum upgradeDataRange) {
        this.upgradeDataRange = upgradeDataRange;
    }
}
