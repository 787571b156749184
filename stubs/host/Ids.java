/* Stand-in for the ERP platform: the one id generator of a run (new objects, DB.genLongId, genGlobalLongId). */
package host;

import java.util.concurrent.atomic.AtomicLong;

public final class Ids {
    private static final long FIRST = 1000001L;
    private static final AtomicLong NEXT = new AtomicLong(FIRST);

    private Ids() {
    }

    public static long next() {
        return NEXT.getAndIncrement();
    }

    public static void reset() {
        NEXT.set(FIRST);
    }
}
