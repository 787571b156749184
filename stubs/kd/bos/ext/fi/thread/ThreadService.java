/* Stand-in for the ERP platform: the finance thread pools. A submitted task runs at once on the calling thread (with its
 * request context and transaction); the future holds its result or its exception. */
package kd.bos.ext.fi.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class ThreadService {
    public static <T> Future<T> submit(Callable<T> task, TaskType type) {
        FutureTask<T> future = new FutureTask<>(task);
        future.run();
        return future;
    }
}
