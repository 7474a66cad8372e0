package com.ixtavio.cmn.an.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * One shared pool for the SDK's background work. Download workers block on the network, so the
 * pool grows with the work instead of queueing it.
 */
public final class ThreadPoolHelper {
    private static final ExecutorService POOL = Executors.newCachedThreadPool();

    private ThreadPoolHelper() {
    }

    public static void execute(Runnable runnable) {
        POOL.execute(runnable);
    }

    /**
     * The returned Future holds any exception the task throws, while execute lets it reach the
     * thread's uncaught handler.
     */
    public static Future<?> submit(Runnable runnable) {
        return POOL.submit(runnable);
    }
}
