/*
 * Static pass-through to the platform TX factory, handing out joined or new transaction handles,
 * optionally tagged, as AsyncTxService uses them.
 */
package kd.fi.arapcommon.tx;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/**
 * 模拟事务
 *
 */
public class TXMocker {
    public static TXHandle required() {
        return TX.required();
    }

    public static TXHandle requiresNew() {
        return TX.requiresNew();
    }

    public static TXHandle requiresNew(String tag) {
        return TX.requiresNew(tag);
    }

    public static TXHandle required(String tag) {
        return TX.required(tag);
    }
}
