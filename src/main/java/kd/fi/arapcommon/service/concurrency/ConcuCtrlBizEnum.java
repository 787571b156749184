/*
 * Lists the business operations under concurrency control, each with a localized display name and
 * the code that callers pass as the biz key.
 */
package kd.fi.arapcommon.service.concurrency;

import kd.fi.arapcommon.enums.MultiLangEnumBridge;

public enum ConcuCtrlBizEnum {
    SETTLE(new MultiLangEnumBridge("结算", "ConcuCtrlBizEnum_0", "fi-arapcommon"), "settle"),
    VERIFY(new MultiLangEnumBridge("核销", "ConcuCtrlBizEnum_1", "fi-arapcommon"), "verify"),
    WOFF(new MultiLangEnumBridge("冲回", "ConcuCtrlBizEnum_2", "fi-arapcommon"), "woff"),
    WRITEOFF(new MultiLangEnumBridge("冲销", "ConcuCtrlBizEnum_3", "fi-arapcommon"), "writeoff"),
    WRITEBACK(new MultiLangEnumBridge("反写", "ConcuCtrlBizEnum_4", "fi-arapcommon"), "writeback"),
    // 单据流转下期
    NextPeriod(new MultiLangEnumBridge("单据转下期", "ConcuCtrlBizEnum_5", "fi-arapcommon"), "nextPeriod");

    private MultiLangEnumBridge bridge;
    private String value;

    ConcuCtrlBizEnum(MultiLangEnumBridge bridge, String value) {
        this.bridge = bridge;
        this.value = value;
    }

    public String getName() {
        // The localized text is loaded on every call rather than stored in the enum.
        return bridge.loadKDString();
    }


    public String getValue() {
        return value;
    }



}
