/*
 * One upgrade task as an upgrade plugin runs it: the business object, its table and the plugin,
 * the data dates (start, end and an earlier stop date for the inline part), the days each entry
 * covers, and the stored head's id once written. createUpgradeTask starts true: the first run
 * writes the head, a later run on the same head sets it false.
 */
package kd.fi.arapcommon.vo;

import java.io.Serializable;
import java.util.Date;

public class UpgradeConfigVO implements Serializable {
    private static final long serialVersionUID = 1L;
    private long billId;
    private String bizObj;
    private String plugin;
    private String tableName;
    private boolean first;
    private boolean createUpgradeTask = true;
    private boolean upgradePlugin;
    private Date dataStartDate;
    private Date dataEndTime;
    private Date stopDate;
    private int intervalDays;

    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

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

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public boolean isFirst() {
        return first;
    }

    public void setFirst(boolean first) {
        this.first = first;
    }

    public boolean isCreateUpgradeTask() {
        return createUpgradeTask;
    }

    public void setCreateUpgradeTask(boolean createUpgradeTask) {
        this.createUpgradeTask = createUpgradeTask;
    }

    public boolean isUpgradePlugin() {
        return upgradePlugin;
    }

    public void setUpgradePlugin(boolean upgradePlugin) {
        this.upgradePlugin = upgradePlugin;
    }

    public Date getDataStartDate() {
        return dataStartDate;
    }

    public void setDataStartDate(Date dataStartDate) {
        this.dataStartDate = dataStartDate;
    }

    public Date getDataEndTime() {
        return dataEndTime;
    }

    public void setDataEndTime(Date dataEndTime) {
        this.dataEndTime = dataEndTime;
    }

    public Date getStopDate() {
        return stopDate;
    }

    public void setStopDate(Date stopDate) {
        this.stopDate = stopDate;
    }

    public int getIntervalDays() {
        return intervalDays;
    }

    public void setIntervalDays(int intervalDays) {
        this.intervalDays = intervalDays;
    }
}
