/*
 * Lists the date-field combinations a setting can take; each value joins field names with "+" and
 * carries a localized description. getEnum finds a constant by the text of any object, and
 * getValueSelectors turns the value into a comma list.
 */
package kd.fi.arapcommon.nextperiod.enums;

import kd.fi.arapcommon.enums.MultiLangEnumBridge;

public enum NextPeriodBillDateValueEnum {

    BOOK_DATE("bookdate", new MultiLangEnumBridge("记账日期", "NextPeriodBillDateValueEnum_0", "fi-arapcommon")),
    BOOK_BIZ_DATE("bookdate+bizdate", new MultiLangEnumBridge("记账日期+单据/确认日期", "NextPeriodBillDateValueEnum_1", "fi-arapcommon")),
    BOOK_BIZ_DUE_DATE("bookdate+bizdate+duedate", new MultiLangEnumBridge("记账日期+单据日期+到期日", "NextPeriodBillDateValueEnum_2", "fi-arapcommon")),
    ;

    private String value;

    private MultiLangEnumBridge bridge;

    NextPeriodBillDateValueEnum(String value, MultiLangEnumBridge bridge){
        this.value = value;
        this.bridge = bridge;
    }

    public String getDescription() {
        return bridge.loadKDString();
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Compares value.toString() with each value, so any object whose text matches is accepted;
     * null or unmatched input returns null.
     */
    public static NextPeriodBillDateValueEnum getEnum(Object value) {
        if (null != value) {
            for (NextPeriodBillDateValueEnum valueEnum : values()) {
                if (valueEnum.getValue().equals(value.toString())) {
                    return valueEnum;
                }
            }
        }
        return null;
    }

    /**
     * For example, "bookdate+bizdate+duedate" becomes "bookdate,bizdate,duedate"; a null value
     * gives an empty string.
     */
    public String getValueSelectors() {
        return this.value == null ? "" : this.value.replace("+", ",");
    }
}
