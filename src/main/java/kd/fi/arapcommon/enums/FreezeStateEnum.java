/*
 * Freeze states of a bill and of its entries, as stored in the freezestate and e_freezestate
 * fields and in the businessop field of the freeze log: not frozen, partly frozen (some entries
 * only) and frozen. getValue gives the stored code, getName its caption.
 */
package kd.fi.arapcommon.enums;

public enum FreezeStateEnum {

    UNFREEZE("unfreeze", new MultiLangEnumBridge("未冻结", "FreezeStateEnum_0", "fi-arapcommon")),
    PARTFREEZE("partfreeze", new MultiLangEnumBridge("部分冻结", "FreezeStateEnum_1", "fi-arapcommon")),
    ALLFREEZE("allfreeze", new MultiLangEnumBridge("全部冻结", "FreezeStateEnum_2", "fi-arapcommon"));

    private final String value;
    private final MultiLangEnumBridge bridge;

    FreezeStateEnum(String value, MultiLangEnumBridge bridge) {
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
