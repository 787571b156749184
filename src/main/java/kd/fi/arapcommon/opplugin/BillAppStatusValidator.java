/*
 * Validates bills before they are saved, based on each organisation's AR/AP initialisation. A bill
 * whose organisation has not finished initial setup is rejected. A period-opening bill dated on or
 * after the start date is rejected, and an ar_invoice dated before the start date is rejected.
 * Initialisation data is loaded once per organisation and reused through a map held by the
 * validator instance.
 */
package kd.fi.arapcommon.opplugin;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.helper.DynamicObjectHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.util.DateUtils;

/**
 * 单据审批校验器
 */
public class BillAppStatusValidator extends AbstractValidator {

    @Override
    public void validate() {


        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObject org = bill.getDynamicObject("org");
            // Bills without an organisation are skipped, with no error added.
            if (org != null) {
                Object orgId = org.getPkValue();
                // The primary key is cast to Long, so the org's key must be a Long or the cast
                // throws.
                InitHelper initHelper = this.getInitHelper((Long) orgId);
                // An unfinished setup reports an error and skips the date checks for that bill.
                if (!initHelper.isFinishSetting()) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s没有进行初始化设置，不允许保存单据。", "BillAppStatusValidator_0", "fi-arapcommon", new Object[0]), new Object[]{DynamicObjectHelper.getLocalStringValue(org, "name")}));
                } else {
                    Date bizDate = this.getBizDate(bill);
                    // A bill with no date gets no date check.
                    if (bizDate != null) {
                        if (this.isPeriodBill(bill)) {
                            Date startDate = initHelper.getStartDate();
                            // For an opening bill, a date equal to the start date is also
                            // rejected.
                            if (startDate != null && DateUtils.compareTo(bizDate, startDate) >= 0) {
                                this.addErrorMessage(dataEntity, ResManager.loadKDString("不允许保存启用日期之后的期初单据。", "BillAppStatusValidator_1", "fi-arapcommon", new Object[0]));
                            }
                        } else {
                            Date startDate = initHelper.getStartDate();
                            // Non-opening bills are rejected for an early date only when the
                            // validator's entity is ar_invoice; other entities pass whatever their
                            // date.
                            if (startDate != null && bizDate.compareTo(startDate) < 0 && "ar_invoice".equals(this.entityKey)) {
                                this.addErrorMessage(dataEntity, ResManager.loadKDString("不允许保存启用日期之前的业务单据。", "BillAppStatusValidator_3", "fi-arapcommon", new Object[0]));
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Keyed by org id and filled lazily, so each organisation's InitHelper is built at most once
     * per validator instance.
     */
    private Map<Long, InitHelper> initHelperCache = new HashMap<>();

    private InitHelper getInitHelper(Long orgId) {
        if (this.initHelperCache.get(orgId) != null) {
            return this.initHelperCache.get(orgId);
        } else {
            // Any entity key containing "ap_" uses the ap_init settings; all other keys use
            // ar_init.
            InitHelper initHelper = new InitHelper(orgId, this.entityKey.contains("ap_") ? "ap_init" : "ar_init");
            this.initHelperCache.put(orgId, initHelper);
            return initHelper;
        }

    }

    private boolean isPeriodBill(DynamicObject bill) {
        String entityKey = bill.getDataEntityType().getName();
        // Invoices are never treated as opening bills; other entities take the flag from their
        // isperiod field.
        return !"ap_invoice".equals(entityKey) && !"ar_invoice".equals(entityKey) ? bill.getBoolean("isperiod") : false;
    }

    private Date getBizDate(DynamicObject bill) {
        String entityKey = bill.getDataEntityType().getName();
        // ap_invoice is dated by issuedate; every other entity, ar_invoice included, uses bizdate.
        return "ap_invoice".equals(entityKey) ? bill.getDate("issuedate") : bill.getDate("bizdate");
    }
}
