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
public final class ProgressMonitor extends ThreadRunner {
    private final File posFile;
    private final int count;
    private final List<DownloadRunnable> runnables;

    public ProgressMonitor(File posFile, int count, List<DownloadRunnable> runnables,
                           DownloadRunnable.DownloadCallback callback) {
        super(null, callback);
        this.posFile = posFile;
        this.count = count;
        this.runnables = runnables;
    }

    @Override
    void report() {
        // The pos file is rewritten on every report, so saved positions are at most one interval
        // old.
        long finished = savePositions();
        // stop() clears running before the last pass, so a pass already under way saves positions
        // but reports no progress.
        if (running) {
            callback.onDownloadProgress(finished);
        }
    }

    @Override
    void onStopped() {
        savePositions();
    }

    private long savePositions() {
        long finished = 0;
        DataOutputStream out = null;
        try {
            // The file is truncated and rewritten whole each time; a failure midway leaves it
            // short and is only logged.
            out = new DataOutputStream(new FileOutputStream(posFile));
            // count is written as given; the reader expects that many triples to follow.
            out.writeInt(count);
            for (DownloadRunnable run : runnables) {
                long downloaded = run.getDownloadedBytes();
                finished += downloaded;
                out.writeLong(run.getStartOffset());
                // For start 1000 with 250 bytes saved this writes 1000, 1250 and then the end.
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
