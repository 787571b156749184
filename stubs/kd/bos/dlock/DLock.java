/* Stand-in for the ERP platform: a named lock, held in-process; create gives a lock that even its holder cannot take twice, createReentrant one its holder can. */
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

/**
 * Locks live in a static map inside this JVM, so they only exclude threads of this process, not
 * other instances as the platform's distributed lock does.
 */
public class DLock {
    private static final Map<String, State> STATES = new HashMap<>();

    private static class State {
        Thread owner;
        int holds;
    }

    private final String key;
    private final boolean reentrant;
    private int myHolds;

    private DLock(String key, boolean reentrant) {
        this.key = key;
        this.reentrant = reentrant;
    }

    public static DLock create(String key) {
        return new DLock(key, false);
    }

    public static DLock createReentrant(String key) {
        return new DLock(key, true);
    }

    public DLock fastMode() {
        return this;
    }

    public void lock() {
        while (!tryLock(Long.MAX_VALUE)) {
            // waits until free
        }
    }

    /** Takes the lock, waiting at most waitMillis; false when another holder keeps it. */
    public boolean tryLock(long waitMillis) {
        long end = waitMillis == Long.MAX_VALUE ? Long.MAX_VALUE : System.currentTimeMillis() + waitMillis;
        synchronized (STATES) {
            State s = STATES.computeIfAbsent(key, k -> new State());
            while (true) {
                if (s.holds == 0 || (reentrant && s.owner == Thread.currentThread())) {
                    s.owner = Thread.currentThread();
                    s.holds++;
                    myHolds++;
                    return true;
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    STATES.wait(Math.min(left, 1000L));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
    }

    public void unlock() {
        synchronized (STATES) {
            State s = STATES.get(key);
            if (s == null || myHolds == 0) {
                return;
            }
            myHolds--;
            if (--s.holds == 0) {
                s.owner = null;
                STATES.remove(key);
            }
            STATES.notifyAll();
        }
    }
}
