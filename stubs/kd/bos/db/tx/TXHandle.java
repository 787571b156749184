/* Stand-in for the ERP platform: a transaction handle; the handle that opened a transaction undoes its store writes
 * when it closes marked for rollback (raw SQL on the embedded database is not undone). */
package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.List;

import host.Store;

public class TXHandle implements AutoCloseable {
    private final TXHandle owner;
    private boolean rollback;
    private boolean closed;
    final List<CommitListener> listeners = new ArrayList<>();

    TXHandle(TXHandle owner) {
        this.owner = owner;
        if (owner == null) {
            Store.begin();
        }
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
        Store.end(rollback);
        for (CommitListener l : listeners) {
            if (!rollback) {
                l.onCommitted();
            }
            l.onEnded(rollback);
        }
    }
}
