/* Stand-in for the ERP platform: in-process transactions over the run's store; commit listeners run when a transaction ends. */
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

public class TX {
    private static final Deque<TXHandle> OPEN = new ArrayDeque<>();

    /** Joins the open transaction, or opens one. */
    public static TXHandle required() {
        return OPEN.isEmpty() ? requiresNew() : new TXHandle(OPEN.peek());
    }

    public static TXHandle required(String tag) {
        return required();
    }

    public static TXHandle requiresNew() {
        TXHandle h = new TXHandle(null);
        OPEN.push(h);
        return h;
    }

    public static TXHandle requiresNew(String tag) {
        return requiresNew();
    }

    public static boolean inTX() {
        return !OPEN.isEmpty();
    }

    /** Runs the listener when the open transaction ends, or at once when none is open. */
    public static void addCommitListener(CommitListener listener) {
        if (OPEN.isEmpty()) {
            listener.onCommitted();
            listener.onEnded(false);
        } else {
            OPEN.peek().listeners.add(listener);
        }
    }

    static void end(TXHandle h) {
        OPEN.remove(h);
    }

    /** Forgets transactions a failed run left open. */
    public static void reset() {
        OPEN.clear();
    }
}
