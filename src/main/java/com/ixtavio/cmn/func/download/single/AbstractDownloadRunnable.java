/*
 * Base for a worker that downloads one part of a task, described by a ThreadInfo. run() records
 * the thread, checks for pause or cancel, marks the part started, calls the subclass's download(),
 * then marks it complete and tells the listener. Two flags are kept apart: controlState holds
 * pause or cancel requests from other threads and is read by checkControl(), which subclasses call
 * between steps; state holds the outcome read by isStarted() and isFinished(). Every outcome
 * change and listener call happens while holding the listener's lock.
 */
package com.ixtavio.cmn.func.download.single;

import android.content.Context;

import com.ixtavio.cmn.an.log.LogTool;
import com.ixtavio.cmn.an.net.NetResponse;
import com.ixtavio.cmn.func.download.DownloadRequest;
import com.ixtavio.cmn.func.download.core.DownloadException;
import com.ixtavio.cmn.func.download.core.ThreadInfo;

public abstract class AbstractDownloadRunnable implements DownloadRunnable {
    // 102: downloading, 103: paused, 104: canceled, 105: complete, 106: failed
    volatile int state;
    Thread thread;
    NetResponse response;
    final DownloadCallback listener;
    final ThreadInfo rangeInfo;
    /**
     * Holds pause and cancel requests; these take effect only when checkControl() runs.
     */
    private volatile int controlState = 0;
    final DownloadRequest task;
    long taskCode;
    protected Context context;
    protected long endPos;
    protected long startPos;
    protected int threadId;

    public AbstractDownloadRunnable(NetResponse response, Context context, DownloadRequest task,
                                    ThreadInfo rangeInfo, DownloadCallback listener) {
        this.context = context;
        this.task = task;
        this.response = response;
        this.rangeInfo = rangeInfo;
        this.listener = listener;
        endPos = rangeInfo.getEndPos();
        // Resumes after the bytes already saved. For example, a part starting at 1000 with 300
        // bytes downloaded starts at 1300; endPos is the part's inclusive last byte.
        startPos = rangeInfo.getStartPos() + rangeInfo.getDownloadedLength();
        threadId = rangeInfo.getThreadId();
    }

    @Override
    public final void cancel() {
        // The worker stops only at its next checkControl().
        controlState = 104;
    }

    @Override
    public final void pause() {
        LogTool.info("DownloadRunnbleImpl", "DownloadRunnbleImpl start pause time=" + System.currentTimeMillis());
        controlState = 103;
    }

    @Override
    public final boolean isStarted() {
        return state == 102;
    }

    @Override
    public final boolean isFinished() {
        return state == 105;
    }

    protected abstract void download();

    /**
     * Subclasses call this between steps; the exception unwinds download() back to run()'s catch.
     */
    final void checkControl() throws DownloadException {
        if (controlState == 104) {
            throw new DownloadException(104, "Download canceled!");
        }
        if (controlState == 103) {
            throw new DownloadException(103, "Download paused!");
        }
    }

    @Override
    public void run() {
        LogTool.debug("DownloadRunnbleImpl", "download thread start" + task.savePath);
        thread = Thread.currentThread();
        try {
            // A pause or cancel made before the start ends the run without ever entering state
            // 102.
            checkControl();
            state = 102;
            download();
            // The listener lock is held so that the complete state and the callback happen
            // together.
            synchronized (listener) {
                state = 105;
                listener.onDownloadCompleted();
            }
        } catch (DownloadException e) {
            LogTool.debug("DownloadRunnbleImpl", "handleDownloadException getErrorCode=" + e.getErrorCode() + " getErrorMessage" + e.getErrorMessage());
            // Pause and cancel only record state without any callback; every other code marks the
            // part failed and notifies the listener.
            switch (e.getErrorCode()) {
                case 103:
                    synchronized (listener) {
                        state = 103;
                        break;
                    }
                case 104:
                    synchronized (listener) {
                        state = 104;
                        break;
                    }
                default:
                    synchronized (listener) {
                        state = 106;
                        listener.onDownloadFailed(e);
                        break;
                    }
            }
        } catch (Exception e) {
            // Any other exception, such as a runtime error in download(), is reported as 40002
            // with the cause attached.
            synchronized (listener) {
                state = 106;
                listener.onDownloadFailed(new DownloadException(40002, "unknown error", e));
            }
        }
    }
}
