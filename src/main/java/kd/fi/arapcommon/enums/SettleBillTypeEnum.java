/*
 * The settlement bill types of the finance bills: four receivable kinds (standard, expense, other,
 * borrowing) and five payable kinds (purchase, fee, other, borrowing, purchase fee). getValue gives
 * the lower-case code that settlement records store as the bill type.
 */
package kd.fi.arapcommon.enums;

public enum SettleBillTypeEnum {

    STANDARD("standard"), // 标准应收单
    EXPENSE("expense"), // 费用应收单
    OTHERAR("otherar"), // 其他应收单
    ARBORROW("arborrow"), // 应收借款单
    PURCHASE("purchase"), // 采购应付单
    FEE("fee"), // 费用应付单
    OTHERAP("otherap"), // 其他应付单
    APBORROW("apborrow"), // 应付借款单
    PURFEEAP("purfeeap"); // 采购费用应付单

    private final String value;

    SettleBillTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
