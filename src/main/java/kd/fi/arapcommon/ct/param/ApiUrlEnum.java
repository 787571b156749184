/*
 * Names the relative web API paths used for cross-tenant calls. Each constant holds a path and an
 * integer split size. Callers read the path with getValue and post to it for a chosen tenant, as
 * the settle-record sync service does with CTSETTLESYNC through CtBotpHelper.doPostWebApi. Most
 * paths sit under the /v2/ap or /v2/ar prefixes; only the two verify constants use /v2/pur.
 */
package kd.fi.arapcommon.ct.param;

/**
 * api转发中心地址枚举
 */
public enum ApiUrlEnum {
    CT_APPLY_FREEZE("/v2/ap/ctApplyFreeze"),
    /**
     * This is the only constant given an explicit split size, 100. Every other constant uses the
     * one-argument constructor and so gets 0.
     */
    CT_BILL_FIELD_CHECK("/v2/ap/ctBillFieldCheck", 100),
    APPLYPAYCLOSE("/v2/ap/applypayclose"),
    QUERYINVOICEBYBILLNO("/v2/ap/QueryInvoiceByBillno"),
    QUERYWOFFBILL("/v2/ap/queryWoffBill"),
    CTUPDATESETTLEDATE("/v2/ap/ctUpdateSettleDate"),
    INVOICESIGNFINAPBYENTRY("/v2/ap/invoiceSignFinApByEntry"),
    PUSHPAYAPPLYBYENTRY("/v2/ap/pushPayApplyByEntry"),
    CTUNSETTLESYNC("/v2/ap/ctUnSettleSync"),
    FINISANTFINSHINIT("/v2/ap/FinisAntFinshInit"),
    APINITCLOSE("/v2/ap/ap_init/initClose"),

    RECEIVEDBILLBATCHSAVE("/v2/ar/ar_receivedbill/batchSave"),
    PAIDBILLBATCHSAVE("/v2/ap/ap_paidbill/batchSave"),
    ARBUSBILLGETLIST("/v2/ar/ar_busbill/getList"),
    APBUSBILLGETLIST("/v2/ap/ap_busbill/getList"),
    QUERYINVOICEBYSERIALNO("/v2/ap/QueryInvoiceBySerialno"),
    ARFINARBILLGETLIST("/v2/ar/ar_finarbill/getList"),
    APPAYAPPLYGETLIST("/v2/ap/ap_payapply/getList"),
    APFINAPBILLGETLIST("/v2/ap/ap_finapbill/getList"),
    CTDOPREMIUMOPSYNC("/v2/ap/ctDoPremiumOpSync"),
    CTDOOPERATIONSYNC("/v2/ap/ctDoOperationSync"),
    NEXT_PERIOD("/v2/ap/nextPeriod"),
    CTPUSHINVOICE("/v2/ar/ctPushInvoice"),
    CTSETTLESYNC("/v2/ap/ctSettleSync"),

    ARINITSETTING("/v2/ar/arInitSetting"),
    APINITSETTING("/v2/ap/apInitSetting"),
    ARINITCLOSE("/v2/ar/ar_init/initClose"),

    ARANTICLOSEINIT("/v2/ar/ar_init/antiCloseInit"),
    APANTICLOSEINIT("/v2/ap/ap_init/antiCloseInit"),

    FINARWRITEOFFUNAUDIT("/v2/ar/finArWriteOffUnAudit"),

    FINARWRITEOFF("/v2/ar/finArWriteOff"),
    RECEIVE_CONFIRM_BILL_WRITE_OFF("/v2/ar/receiveConfirmBillWriteOff"),

    ARAPCLOSEPERIOD("/v2/ap/arApClosePeriod"),
    EXECUTECLOSEACCOUNT("/v2/ap/executeCloseAccount"),

    FINAPWRITEOFFUNAUDIT("/v2/ap/finApWriteOffUnAudit"),

    REV_WRITEOFFUNAUDIT("/v2/ar/receiveConfirmBillUnAudit"),

    FINAPWRITEOFF("/v2/ap/finApWriteOff"),
    FINAPWRITEOFFBYINV("/v2/ap/ctFinApWriteOffByInv"),
    ARFINARBILLBATCHSAVE("/v2/ar/ar_finarbill/batchSave"),
    APFINAPBILLBATCHSAVE("/v2/ap/ap_finapbill/batchSave"),
    ARREVCFMBILLBATCHSAVE("/v2/ar/ar_revcfmbill/batchSave"),

    EXECUTEANTICLOSEPERIODBYNUMBER("/v2/ap/executeAntiClosePeriodByNumber"),
    APINVOKESCMUNVERIFY("/v2/pur/verify/unVerify"),
    APINVOKESCMVERIFY("/v2/pur/verify/verify"),
    UPDATECOOPSTATUS("/v2/ap/updateCoopStatus"),
    UPDATESRCBILLID("/v2/ap/ctUpdateSrcBillID"),
    DELINVBYSERIALNOS("/v2/ap/delBySerialNos"),
    //根据源系统id查询应付结算记录列表
    SETTLERECORDGETLIST("/v2/ap/ap_settlerecord/getListBySrcSysId"),
    AUTOSETTLERECORDGETLIST("/v2/ap/ap_settlerecord/getCTAutoSettleRecord")

    ;

    /**
     * This is the path returned by getValue. Callers must use getValue rather than name(), because
     * the constant names do not match the paths.
     */
    private final String url;

    /**
     * The size is 0 unless it is set through the two-argument constructor. It is stored and
     * exposed, but nothing inside the enum reads it.
     */
    private final int paramSplitSize;

    ApiUrlEnum(String url) {
        // Delegates with a split size of 0, so every single-argument constant ends up with
        // paramSplitSize 0.
        this(url,0);
    }

    ApiUrlEnum(String url, int paramSplitSize) {
        this.url = url;
        this.paramSplitSize = paramSplitSize;
    }
    public String getValue(){
        return this.url;
    }

    public int getParamSplitSize() {
        return paramSplitSize;
    }
}
