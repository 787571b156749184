/* Stand-in for the ERP platform: the shared thread pools; a task given to run once runs at once on the calling thread,
 * with its request context. */
package kd.bos.threads;

public class ThreadPools {
    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        task.run();
    }
}
