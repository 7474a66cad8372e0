/*
 * Runs a reporting loop on its own thread. start() sets running and starts a thread named after
 * the class, and run() calls report() about every 100 ms until running clears or the sleep is
 * interrupted. It then calls onStopped() once before ending, and subclasses such as
 * ProgressMonitor override both hooks.
 */
package com.ixtavio.cmn.func.download.core;

import com.ixtavio.cmn.func.download.single.DownloadRunnable;

/**
 * Reports the single-thread worker's saved bytes to the callback until stopped; stop() returns
 * once the last report is done, so none comes after the task's end.
 */
public class ThreadRunner implements Runnable {
    private static final long INTERVAL_MS = 100;

    private final DownloadRunnable runnable;
    final DownloadRunnable.DownloadCallback callback;
    /**
     * Volatile so the loop sees stop's write without taking the lock.
     */
    volatile boolean running;
    private Thread thread;

    public ThreadRunner(DownloadRunnable runnable, DownloadRunnable.DownloadCallback callback) {
        this.runnable = runnable;
        this.callback = callback;
    }

    public synchronized void start() {
        running = true;
        thread = new Thread(this, getClass().getSimpleName());
        thread.start();
    }

    public void stop() {
        Thread t;
        synchronized (this) {
            running = false;
            t = thread;
        }
        // When stop() runs on the loop thread itself, the join is skipped, since that thread would
        // wait on itself forever.
        if (t != null && t != Thread.currentThread()) {
            t.interrupt();
            try {
                t.join();
            } catch (InterruptedException e) {
                // join clears the interrupt flag when it throws; setting it again lets the caller
                // still see the interrupt.
                Thread.currentThread().interrupt();
            }
        }
    }

    void report() {
        callback.onDownloadProgress(runnable.getDownloadedBytes());
    }

    void onStopped() {
    }

    @Override
    public final void run() {
        while (running) {
            report();
            try {
                Thread.sleep(INTERVAL_MS);
            } catch (InterruptedException e) {
                break;
            }
        }
        onStopped();
    }
}
