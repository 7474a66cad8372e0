/*
 * Receives a download's request together with its current progress state.
 */
package com.ixtavio.cmn.func.download.core;

import com.ixtavio.cmn.func.download.DownloadRequest;

public interface TaskCallback {
    void notifyUpdate(DownloadRequest request, ProgressInfo progressInfo);
}
