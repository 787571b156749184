/* Stand-in for the ERP platform: told when the outermost transaction ends. */
package kd.bos.db.tx;

public interface CommitListener {
    default void onCommitted() {
    }

    default void onEnded(boolean rollbacked) {
    }
}
