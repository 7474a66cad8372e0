package com.ixtavio.cmn.func.download.single;

import com.ixtavio.cmn.func.download.core.DownloadException;

/** A download worker for one range of a file (or the whole file). */
public interface DownloadRunnable extends Runnable {
    void cancel();

    void pause();

    boolean isStarted();

    boolean isFinished();

    long getStartOffset();

    long getEndOffset();

    /**
     * Bytes of this range saved so far; ProgressMonitor adds them to the start offset to get the
     * finished position.
     */
    long getDownloadedBytes();

    interface DownloadCallback {
        void onDownloadCompleted();

        void onDownloadProgress(long finished);

        void onDownloadFailed(DownloadException e);
    }
}
