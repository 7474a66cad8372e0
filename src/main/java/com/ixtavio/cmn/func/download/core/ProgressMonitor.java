package com.ixtavio.cmn.func.download.core;

import com.ixtavio.cmn.an.io.file.FileTool;
import com.ixtavio.cmn.an.log.LogTool;
import com.ixtavio.cmn.func.download.single.DownloadRunnable;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Watches the range workers of a multi-thread download: it keeps the pos file in the format that
 * StateStoreHelper.readThreadInfos reads (int count, then start, finished position and end per
 * range) and reports the summed progress. stop() writes the file one last time.
 */
public final class ProgressMonitor implements Runnable {
    private static final long INTERVAL_MS = 100;

    private final File posFile;
    private final int count;
    private final List<DownloadRunnable> runnables;
    private final DownloadRunnable.DownloadCallback callback;
    private volatile boolean running;
    private Thread thread;

    public ProgressMonitor(File posFile, int count, List<DownloadRunnable> runnables,
                           DownloadRunnable.DownloadCallback callback) {
        this.posFile = posFile;
        this.count = count;
        this.runnables = runnables;
        this.callback = callback;
    }

    public synchronized void start() {
        running = true;
        thread = new Thread(this, "ProgressMonitor");
        thread.start();
    }

    public void stop() {
        Thread t;
        synchronized (this) {
            running = false;
            t = thread;
        }
        if (t != null && t != Thread.currentThread()) {
            t.interrupt();
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void run() {
        while (running) {
            long finished = savePositions();
            if (running) {
                callback.onDownloadProgress(finished);
            }
            try {
                Thread.sleep(INTERVAL_MS);
            } catch (InterruptedException e) {
                break;
            }
        }
        savePositions();
    }

    private long savePositions() {
        long finished = 0;
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(new FileOutputStream(posFile));
            out.writeInt(count);
            for (DownloadRunnable run : runnables) {
                long downloaded = run.getDownloadedBytes();
                finished += downloaded;
                out.writeLong(run.getStartOffset());
                out.writeLong(run.getStartOffset() + downloaded);
                out.writeLong(run.getEndOffset());
            }
        } catch (Exception e) {
            LogTool.d("ProgressMonitor", "savePositions", e);
        } finally {
            FileTool.close(out);
        }
        return finished;
    }
}
