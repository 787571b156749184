/*
 * Lists the payables-side invoice receipt services: collection with or without a source bill,
 * invoice assignment, detail-row deletion, adjustment, attachment sync and parsing the JSON
 * returned by the invoice cloud. Each constant pairs a MultiLangEnumBridge with a fixed code. The
 * bridge holds the Chinese default text, its resource key and the fi-arapcommon project. Callers
 * show getName to users and store or compare getValue.
 */
package kd.fi.arapcommon.enums;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public enum ApInvoiceServiceEnum {

    //收票无源采集
    NOSRCCOLLECT(new MultiLangEnumBridge("收票无源采集", "ApInvoiceServiceEnum_0", "fi-arapcommon"), "nosrccollect"),
    //应付有源采集
    FINAPCOLLECT(new MultiLangEnumBridge("应付有源采集", "ApInvoiceServiceEnum_1", "fi-arapcommon"), "finapcollect"),
    //付款申请有源采集
    PAYAPPLYCOLLECT(new MultiLangEnumBridge("付款申请有源采集", "ApInvoiceServiceEnum_5", "fi-arapcommon"), "payapplycollect"),
    //换票申请有源采集
    REPLACEINVCOLLECT(new MultiLangEnumBridge("换票申请有源采集", "ApInvoiceServiceEnum_14", "fi-arapcommon"), "replaceinvcollect"),

    //指定发票数据校验及f7打开
    ASSGININVOICE(new MultiLangEnumBridge("指定发票数据校验及f7打开", "ApInvoiceServiceEnum_2", "fi-arapcommon"), "assgininvoice"),
    //收票调差
    INVOCIEADJUST(new MultiLangEnumBridge("收票调差", "ApInvoiceServiceEnum_3", "fi-arapcommon"), "invocieadjust"),
    //附件同步
    SYNATTACHMENT(new MultiLangEnumBridge("附件同步", "ApInvoiceServiceEnum_4", "fi-arapcommon"), "synattachment"),

    //发票云返回JSON解析
    CLOUDJSONRESOLVE(new MultiLangEnumBridge("发票云返回JSON解析", "ApInvoiceServiceEnum_6", "fi-arapcommon"), "cloudjsonresolve"),
    //付款申请单删除发票明细
    APPLYDELETEINVROW(new MultiLangEnumBridge("付款申请单删除发票明细", "ApInvoiceServiceEnum_7", "fi-arapcommon"), "applydeleteinvrow"),
    //付款申请单指定发票
    APPLYASSIGNINVOICE(new MultiLangEnumBridge("付款申请单指定发票", "ApInvoiceServiceEnum_8", "fi-arapcommon"), "applyassigninvoice"),
    //财务应付单删除发票明细
    FINAPDELETEINVROW(new MultiLangEnumBridge("财务应付单删除发票明细", "ApInvoiceServiceEnum_9", "fi-arapcommon"), "finapdeleteinvrow"),
    //换票申请单删除发票明细
    REPLACEDELETEINVROW(new MultiLangEnumBridge("换票申请单删除发票明细", "ApInvoiceServiceEnum_15", "fi-arapcommon"), "replacedeleteinvrow"),
    //应付指定发票
    FINAPASSIGNINVOICE(new MultiLangEnumBridge("应付指定发票", "ApInvoiceServiceEnum_10", "fi-arapcommon"), "finapassigninvoice"),
    //发票指定应付
    INVOICEASSIGNFINAP(new MultiLangEnumBridge("发票指定应付", "ApInvoiceServiceEnum_11", "fi-arapcommon"), "invoiceassignfinap"),
    //发票勾稽应付
    INVOICEARTICULATEFINAP(new MultiLangEnumBridge("发票勾稽应付", "ApInvoiceServiceEnum_12", "fi-arapcommon"), "invoicearticulatefinap"),
    //协同收票
    COORDINATIONINVOICE(new MultiLangEnumBridge("协同收票", "ApInvoiceServiceEnum_13", "fi-arapcommon"), "coordinationinvoice");

    /**
     * The display text is looked up through this bridge on every getName call rather than kept as
     * a string.
     */
    private final MultiLangEnumBridge bridge;

    /**
     * A language-independent code that equals the constant name in lower case; for example,
     * FINAPCOLLECT has "finapcollect".
     */
    private final String value;

    ApInvoiceServiceEnum(MultiLangEnumBridge bridge, String value) {
        this.bridge = bridge;
        this.value = value;
    }

    /**
     * The result comes from the loaded language resources, so compare constants by getValue or
     * identity, never by this text.
     */
    public String getName() {
        return bridge.loadKDString();
    }

    public String getValue() {
        return value;
    }
}
