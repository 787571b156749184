/* Stand-in for the ERP platform: one row of the cross-tenant link tracker. */
package kd.bos.entity.ctbotp.runtime;

import kd.bos.entity.botp.runtime.BFRowId;

public class CtBFRow {
    private final BFRowId id;

    public CtBFRow(BFRowId id) {
        this.id = id;
    }

    public BFRowId getId() {
        return id;
    }
}
