/* Stand-in for the ERP platform: a transaction handle; a handle that opened a transaction puts the store back when it closes marked for rollback. */
package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class TXHandle implements AutoCloseable {
    private final TXHandle owner;
    private final Map<String, Map<Object, DynamicObject>> snapshot;
    private boolean rollback;
    private boolean closed;
    final List<CommitListener> listeners = new ArrayList<>();

    TXHandle(TXHandle owner) {
        this.owner = owner;
        this.snapshot = owner == null ? Store.snapshot() : null;
    }

    public void markRollback() {
        if (owner != null) {
            owner.markRollback();
        } else {
            rollback = true;
        }
    }

    public boolean isRollback() {
        return owner != null ? owner.isRollback() : rollback;
    }

    TXHandle transaction() {
        return owner == null ? this : owner;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (owner != null) {
            return;
        }
        TX.end(this);
        if (rollback) {
            Store.restore(snapshot);
        }
        for (CommitListener l : listeners) {
            if (!rollback) {
                l.onCommitted();
            }
            l.onEnded(rollback);
        }
    }
}
