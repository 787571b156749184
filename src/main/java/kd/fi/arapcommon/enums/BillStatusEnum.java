/*
 * The three bill statuses a bill passes through before it is audited: saved (A), submitted (B)
 * and audited (C). getValue gives the code stored in the billstatus field, getName its caption.
 */
package kd.fi.arapcommon.enums;

public enum BillStatusEnum {

    SAVE("A", new MultiLangEnumBridge("暂存", "BillStatusEnum_0", "fi-arapcommon")),
    SUBMIT("B", new MultiLangEnumBridge("已提交", "BillStatusEnum_1", "fi-arapcommon")),
    AUDIT("C", new MultiLangEnumBridge("已审核", "BillStatusEnum_2", "fi-arapcommon"));

    private final String value;
    private final MultiLangEnumBridge bridge;

    BillStatusEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }
}
