/*
 * Lists the cross-tenant bill types whose BOTP relations must be handled. Each constant ties an
 * entity number to its entry field and to the fields that hold the source bill id and source entry
 * id. Constants override getEntryField when their entry is not "entry". Some also override
 * botpRelationRequired, where the need depends on the bill's data. getFromBillType finds a
 * constant by its entity number.
 */
package kd.fi.arapcommon.ct.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.helper.ArApHelper;

/**
 * 需要处理botp关系的跨租户实体配置
 *
 */
public enum CtBotpBillEnum implements ICtBotpBill {

    /**
     * 付款申请单
     */
    AP_PAYAPPLY("ap_payapply", "e_srcbillid", "e_srcbillentryid") {
        @Override
        public boolean botpRelationRequired(DynamicObject bill) {
            // A payment application needs the relation only when sourcebilltype is ap_finapbill or
            // ar_finarbill; any other value, including null, gives false.
            String sourcebilltype = (String) bill.get("sourcebilltype");
            return "ap_finapbill".equals(sourcebilltype) || "ar_finarbill".equals(sourcebilltype);
        }
    },
    AP_BUSBILL("ap_busbill", "e_srcbillid", "e_srcentryid") {
        @Override
        public boolean botpRelationRequired(DynamicObject bill) {
            // Both business bill constants use the same ArApHelper.isManualSelfWoff predicate, so
            // any change to it affects AP and AR alike.
            return ArApHelper.isManualSelfWoff.test(bill);
        }
    },
    AR_BUSBILL("ar_busbill", "e_srcbillid", "e_srcentryid") {
        @Override
        public boolean botpRelationRequired(DynamicObject bill) {
            return ArApHelper.isManualSelfWoff.test(bill);
        }
    },
    AP_LIQUIDATION("ap_liquidation", "sourcebillid", "sourceentryid") {
        @Override
        public String getEntryField() {
            return "entryentity";
        }
    },
    AR_LIQUIDATION("ar_liquidation", "sourcebillid", "sourceentryid") {
        @Override
        public String getEntryField() {
            return "entryentity";
        }
    },
    /**
     * AR_REVCFMBILL overrides nothing, so it keeps the enum's default entry field "entry".
     */
    AR_REVCFMBILL("ar_revcfmbill", "e_sourcebillid", "e_sourcebillentryid");

    /**
     * 实体编码
     */
    private final String entityNumber;
    /**
     * 源单id字段
     */
    private final String sourceBillIdField;
    /**
     * 源单分录id字段
     */
    private final String sourceEntryIdField;

    /**
     * 默认分录标识为entry，分录标识不同时需重写本方法
     */
    @Override
    public String getEntryField() {
        return "entry";
    }

    CtBotpBillEnum(String entityNumber, String sourceBillIdField, String sourceEntryIdField) {
        this.entityNumber = entityNumber;
        this.sourceBillIdField = sourceBillIdField;
        this.sourceEntryIdField = sourceEntryIdField;
    }

    @Override
    public String getSourceBillIdField() {
        return sourceBillIdField;
    }

    @Override
    public String getSourceEntryIdField() {
        return sourceEntryIdField;
    }

    @Override
    public String getEntityNumber() {
        return this.entityNumber;
    }

    /**
     * 通过实体编码得到不同值
     * @param billType
     * @return
     */
    public static CtBotpBillEnum getFromBillType(String billType) {
        // This is a linear scan comparing the constants' numbers with equals, so a null billType
        // matches nothing. An unlisted type throws IllegalArgumentException instead of returning
        // null, so callers must pass one of the numbers above.
        for (CtBotpBillEnum ctBotpBillEnum : CtBotpBillEnum.values()) {
            if (ctBotpBillEnum.getEntityNumber().equals(billType)) {
                return ctBotpBillEnum;
            }
        }
        throw new IllegalArgumentException(billType + " is not supported");
    }

}
