/*
 * Reads the AR or AP initialisation record (ar_init or ap_init) of one settlement organisation,
 * loaded once when the helper is built. An organisation without a record has not done its initial
 * setting: its init id is null and every getter gives null or false.
 */
package kd.fi.arapcommon.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 应收应付初始化设置助手类
 */
public class InitHelper {

    private final DynamicObject init;

    /**
     * @param orgId      结算组织
     * @param entityName ar_init 或 ap_init
     */
    public InitHelper(long orgId, String entityName) {
        this.init = BusinessDataServiceHelper.loadSingle(entityName,
                "id,org,isfinishinit,startdate,currentdate,startperiod,periodtype,standardcurrency",
                new QFilter[]{new QFilter("org", "=", orgId)});
    }

    public Object getInitId() {
        return init == null ? null : init.getPkValue();
    }

    /** 是否已进行初始化设置 */
    public boolean isFinishSetting() {
        return init != null;
    }

    /** 是否已结束初始化 */
    public boolean isFinishInit() {
        return init != null && init.getBoolean("isfinishinit");
    }

    /** 启用日期 */
    public Date getStartDate() {
        return init == null ? null : init.getDate("startdate");
    }

    /** 本期日期 */
    public Date getCurrentDate() {
        return init == null ? null : init.getDate("currentdate");
    }

    public DynamicObject getStartPeriod() {
        return init == null ? null : init.getDynamicObject("startperiod");
    }

    public DynamicObject getPeriodType() {
        return init == null ? null : init.getDynamicObject("periodtype");
    }

    public DynamicObject getStandardCurrency() {
        return init == null ? null : init.getDynamicObject("standardcurrency");
    }
}
