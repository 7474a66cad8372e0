package com.ixtavio.cmn.func.download;

import com.ixtavio.cmn.an.net.NetRequest;
import com.ixtavio.cmn.func.download.core.ProgressInfo;

/** One file to download: where it goes, how it is fetched and checked, and its progress. */
public final class DownloadRequest {
    /** Path of the target file; the tmp, pos and lock files sit beside it. */
    public String savePath;
    public NetRequest netRequest;
    public boolean allowMobileNetwork;
    /** 0: external storage (sd card), any other value: internal memory. */
    public int storageType;
    public boolean realtimeProgress;
    public String redirectUrl;
    /** SHA-1 of the whole file in hex; empty or null skips the check. */
    public String checksum;
    /**
     * Created with the request, so it is not null unless reassigned.
     */
    public ProgressInfo progressInfo = new ProgressInfo();

    @Override
    public String toString() {
        // Checks for a null netRequest, so printing a half-built request does not throw.
        return "DownloadRequest{savePath=" + savePath + ",url=" + (netRequest != null ? netRequest.url : null) + "}";
    }
}
