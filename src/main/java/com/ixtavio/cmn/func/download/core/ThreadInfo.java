package com.ixtavio.cmn.func.download.core;

/** One range of a download: its inclusive start and end and how many bytes of it are saved. */
public final class ThreadInfo {
    private int threadId;
    private String url;
    private long startPos;
    private long endPos;
    /**
     * Volatile so a read from another thread sees the latest value set.
     */
    private volatile long downloadedLength;

    /** The whole file in one piece, for the single-thread download. */
    public ThreadInfo(String url) {
        this.url = url;
    }

    public ThreadInfo(int threadId, String url, long startPos, long endPos) {
        this.threadId = threadId;
        this.url = url;
        this.startPos = startPos;
        this.endPos = endPos;
    }

    /** A range read back from the pos file; finishedPos is where its saved bytes end. */
    public ThreadInfo(long requestStartPos, long finishedPos, long requestEndPos) {
        this.startPos = requestStartPos;
        this.endPos = requestEndPos;
        // The saved bytes come back as the difference: start 1000 and finished 1250 give 250.
        this.downloadedLength = finishedPos - requestStartPos;
    }

    public int getThreadId() {
        return threadId;
    }

    public long getStartPos() {
        return startPos;
    }

    public long getEndPos() {
        return endPos;
    }

    public long getDownloadedLength() {
        return downloadedLength;
    }

    public void setDownloadedLength(long downloadedLength) {
        this.downloadedLength = downloadedLength;
    }

    @Override
    public String toString() {
        return "ThreadInfo{threadId=" + threadId + ",url=" + url + ",startPos=" + startPos + ",endPos=" + endPos
                + ",downloadedLength=" + downloadedLength + "}";
    }
}
