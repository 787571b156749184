/*
 * One extension field carried from a bill onto its settlement records: billKey is the field on the
 * bill (header or entry), recordKey the field of the settlement record that receives it, the same
 * name unless configured otherwise.
 */
package kd.fi.arapcommon.service.ext;

import java.io.Serializable;

public class SettleRecordExtDataListKeyVO implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String billKey;
    private final String recordKey;

    public SettleRecordExtDataListKeyVO(String billKey, String recordKey) {
        this.billKey = billKey;
        this.recordKey = recordKey;
    }

    public String getBillKey() {
        return billKey;
    }

    public String getRecordKey() {
        return recordKey;
    }
}
