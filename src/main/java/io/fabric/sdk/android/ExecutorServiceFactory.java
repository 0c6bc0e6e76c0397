/*
 * A thread pool sized at one more thread than the processor count. Its threads are daemons named
 * with a running number, and they exit after one idle second.
 */
package io.fabric.sdk.android;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The executor that runs the kits' start-up work.
 */
public final class ExecutorServiceFactory extends ThreadPoolExecutor {

    private ExecutorServiceFactory(int threads) {
        // Core and maximum sizes match and the queue is unbounded, so extra tasks wait in line
        // rather than adding threads; for example, 4 processors give 5 threads.
        super(threads, threads, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "Fabric Thread #" + count.getAndIncrement());
                // Daemon threads do not keep the process alive on their own.
                thread.setDaemon(true);
                return thread;
            }
        });
        // Even core threads exit after the one-second keep-alive, so an idle pool holds no
        // threads.
        allowCoreThreadTimeOut(true);
    }

    public static ExecutorServiceFactory createDefault() {
        return new ExecutorServiceFactory(Runtime.getRuntime().availableProcessors() + 1);
    }
}
