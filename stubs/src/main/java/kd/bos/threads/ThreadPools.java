// Stand-in for the host platform's thread pools (kd.bos.threads.ThreadPools): tasks run on one small daemon pool;
// awaitIdle() lets the example and tests wait until every submitted task has finished.
package kd.bos.threads;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ThreadPools {

    private static final Log LOGGER = LogFactory.getLog(ThreadPools.class);

    private static final AtomicInteger THREAD_NO = new AtomicInteger();

    private static final ExecutorService POOL = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "kd-threadpool-" + THREAD_NO.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });

    private static final Queue<Future<?>> PENDING = new ConcurrentLinkedQueue<>();

    public static void executeOnce(String name, Runnable task) {
        PENDING.add(POOL.submit(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                LOGGER.error("ThreadPools task " + name + " failed", t);
            }
        }));
    }

    /**
     * Blocks until every task submitted so far, and every task those submit, has finished.
     */
    public static void awaitIdle() {
        Future<?> future;
        while ((future = PENDING.poll()) != null) {
            try {
                future.get();
            } catch (ExecutionException ignore) {
                // Failures are logged by the task wrapper.
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
