/*
 * A startable, pausable, cancellable download; its listener hears completion and status changes
 * with a success flag.
 */
package com.ixtavio.cmn.func.download.task;

import com.ixtavio.cmn.func.download.DownloadRequest;

public interface DownloadTask {
    void start();

    void pause();

    void cancel();

    DownloadRequest getTaskInfo();

    interface StatusListener {
        void onComplete(DownloadRequest request);

        void onStatusChanged(DownloadRequest request, boolean isSuccess);
    }
}
