/*
 * Maps each bill entity number to a parameter key, made by appending "_date", and to a display
 * name loaded through MultiLangEnumBridge under the resource id "NextPeriodBillDateEnum_" plus the
 * entity number. The static getEntityName(String) turns an entity number into its key and scans
 * the constants for a match. getEntityNum turns a key back into the entity number. The isDefined
 * flag is true unless a constant passes false.
 */
package kd.fi.arapcommon.nextperiod.enums;

import kd.fi.arapcommon.enums.MultiLangEnumBridge;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 未达账单据与对应的日期参数
 */
public enum NextPeriodBillDateEnum {

    /**
     * Each constant writes its entity number twice, once for the resource id and once as the value
     * the constructor suffixes, so the two must stay equal for getEntityName(String) and
     * getEntityNum to agree.
     */
    FINARBILL_DATE(new MultiLangEnumBridge("财务应收单", formatResourceId("ar_finarbill"), "fi-arapcommon"), "ar_finarbill"),
    ARBUSBILL_DATE(new MultiLangEnumBridge("暂估应收单", formatResourceId("ar_busbill"), "fi-arapcommon"), "ar_busbill"),
    REVCFMBILL_DATE(new MultiLangEnumBridge("收入确认单", formatResourceId("ar_revcfmbill"), "fi-arapcommon"), "ar_revcfmbill"),
    AR_LIQUIDATION_DATE(new MultiLangEnumBridge("未清项清理单", formatResourceId("ar_liquidation"), "fi-arapcommon"), "ar_liquidation", false),
    FINAPBILL_DATE(new MultiLangEnumBridge("财务应付单", formatResourceId("ap_finapbill"), "fi-arapcommon"), "ap_finapbill"),
    APBUSBILL_DATE(new MultiLangEnumBridge("暂估应付单", formatResourceId("ap_busbill"), "fi-arapcommon"), "ap_busbill"),
    APINVOICE_DATE(new MultiLangEnumBridge("收票单", formatResourceId("ap_invoice"), "fi-arapcommon"), "ap_invoice", false),
    AP_LIQUIDATION_DATE(new MultiLangEnumBridge("未清项清理单", formatResourceId("ap_liquidation"), "fi-arapcommon"), "ap_liquidation", false),
    ;

    private MultiLangEnumBridge bridge;
    private String value;
    /**
     * The initializer is always overwritten, because both constructors end by assigning the flag.
     */
    private boolean isDefined = true;
    private static final String suffix = "_date";

    private NextPeriodBillDateEnum(MultiLangEnumBridge bridge, String value) {
        this(bridge, value, true);
    }

    private NextPeriodBillDateEnum(MultiLangEnumBridge bridge, String value, boolean isDefined) {
        this.bridge = bridge;
        // Stores the key, not the raw number: "ar_finarbill" becomes "ar_finarbill_date".
        this.value = formatParamNumber(value);
        this.isDefined = isDefined;
    }

    public String getEntityName() {
        return bridge.loadKDString();
    }

    public String getValue() {
        return value;
    }

    public boolean isDefined() {
        return this.isDefined;
    }

    public static String formatResourceId(String entityNum) {
        return StringUtils.isEmpty(entityNum) ? null : "NextPeriodBillDateEnum_" + entityNum;
    }

    public static String formatParamNumber(String entityNum) {
        return StringUtils.isEmpty(entityNum) ? null : (entityNum + suffix);
    }

    public String getEntityNum() {
        // replace removes every "_date" occurrence, not only a trailing one; for the current
        // constants, "ap_invoice_date" gives back "ap_invoice".
        return value.replace(suffix, "");
    }

    public static String getEntityName(String entityNumber) {
        String name = null;
        // When StringUtils.isEmpty treats the input as empty, the key is null and equals never
        // matches, so null is returned; an unknown number also returns null.
        String value = formatParamNumber(entityNumber);
        for (NextPeriodBillDateEnum billDateEnum : values()) {
            if (billDateEnum.getValue().equals(value)) {
                name = billDateEnum.getEntityName();
                break;
            }
        }
        return name;
    }

}
