/* Stand-in for the ERP platform: one row in the conversion link tracker: its table, its entity's head table, bill and row. */
package kd.bos.entity.botp.runtime;

import java.util.Objects;

public class BFRowId {
    private final Long tableId;
    private final Long mainTableId;
    private final Long billId;
    private final Long entryId;

    /** A row of table tableId in bill billId; a bill head row has the bill id as its entry id. */
    public BFRowId(Long tableId, Long mainTableId, Long billId, Long entryId) {
        this.tableId = tableId;
        this.mainTableId = mainTableId;
        this.billId = billId;
        this.entryId = entryId;
    }

    /** The head table of the row's entity, the same for all its rows. */
    public Long getMainTableId() {
        return mainTableId;
    }

    public Long getBillId() {
        return billId;
    }

    public Long getEntryId() {
        return entryId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BFRowId)) {
            return false;
        }
        BFRowId r = (BFRowId) o;
        return Objects.equals(tableId, r.tableId) && Objects.equals(billId, r.billId) && Objects.equals(entryId, r.entryId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableId, billId, entryId);
    }
}
