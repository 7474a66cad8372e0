/*
 * Holds one download's state in volatile fields, so a value set on a download thread is seen by
 * whichever thread reads it next. The fields are set one at a time with no lock across them, so a
 * reader may see a mix of old and new values.
 */
package com.ixtavio.cmn.func.download.core;

/** The state of a download as TaskCallback.notifyUpdate reports it. */
public final class ProgressInfo {
    private volatile int status;
    private volatile int progress;
    private volatile long downloadedBytes;
    private volatile long contentLength;
    private volatile boolean acceptRanges;
    /**
     * Starts null; besides failures it may hold a pause or cancel, since those also travel as a
     * DownloadException.
     */
    private volatile DownloadException exception;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    public void setDownloadedBytes(long downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }

    public long getContentLength() {
        return contentLength;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    public void setAcceptRanges(boolean acceptRanges) {
        this.acceptRanges = acceptRanges;
    }

    public DownloadException getException() {
        return exception;
    }

    public void setException(DownloadException exception) {
        this.exception = exception;
    }
}
