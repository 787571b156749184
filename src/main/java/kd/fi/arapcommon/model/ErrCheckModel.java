/*
 * Holds the field keys of an error-check entry as static, non-final strings: the bill, its journal
 * entry, source bill, check item, both business dates and both amounts. Any assignment changes
 * them for all readers.
 */
package kd.fi.arapcommon.model;

public class ErrCheckModel {

    public static String ENTRY_BILLNO = "billno";//业务单据
    public static String ENTRY_BILLID = "billid";//单据内码
    public static String ENTRY_JOURNALID = "journalid";//会计分录
    public static String ENTRY_SOURCEBILL = "sourcebill";//原始单据
    public static String ENTRY_CHECKITEM = "checkitem";//校验要点
    public static String ENTRY_BILLDATE = "billdate";//单据业务日期
    public static String ENTRY_JOURNALBIZDATE = "journalbizdate";//凭证分录业务日期
    public static String ENTRY_BILLAMT = "billamt";//单据金额
    public static String ENTRY_JOURNALAMT = "journalamt";//凭证金额

}
