/*
 * Opens the first connection for a download task and reports the body's length and range support
 * to a callback. run() checks the network type, then connect() sends the task's request and
 * follows 302 redirects until it gets 200 or 206. The Accept-Ranges header, looked up with
 * getHeaderValue(), decides whether ranges are supported. pause() and cancel() only write the
 * volatile state, which checkInterrupted() turns into a 103 or 104 DownloadException at fixed
 * points. run()'s catch shuts down the current network task and calls onError() only for codes
 * other than pause and cancel.
 */
package com.ixtavio.cmn.func.download.connect;

import android.content.Context;
import android.text.TextUtils;

import com.ixtavio.cmn.an.log.LogTool;
import com.ixtavio.cmn.an.net.NetRequest;
import com.ixtavio.cmn.an.net.NetResponse;
import com.ixtavio.cmn.an.net.NetTool;
import com.ixtavio.cmn.an.text.StringTool;
import com.ixtavio.cmn.func.download.DownloadRequest;
import com.ixtavio.cmn.func.download.core.DownloadException;
import com.ixtavio.cmn.func.download.network.NetworkHelper;

import java.util.Iterator;
import java.util.Map;

public final class ConnectRunnable implements Runnable {
    // 103: paused, 104: canceled, 106: failed
    private volatile int state;
    Thread thread;
    /**
     * Code of the latest network task; a new one is made for each redirect hop, so shutdown calls
     * always target the newest connection.
     */
    private long taskCode;
    private final DownloadRequest task;
    private Context context;
    private final ConnectCallback callback;

    public ConnectRunnable(Context context, DownloadRequest task, ConnectCallback callback) {
        this.context = context;
        this.task = task;
        this.callback = callback;
    }

    /**
     * Builds a bare GET to the redirect target that keeps none of the original request's headers,
     * body or timeouts; if the builder throws, the error is logged and null is returned.
     */
    private static NetRequest buildRequest(String url) {
        NetRequest.Builder builder = new NetRequest.Builder().setUrl(url).setHttpMethod("GET");
        NetRequest request = null;
        try {
            request = builder.build();
        } catch (Exception e) {
            LogTool.error("ConnectRunnable", "getNetRequest fail", e);
        }
        return request;
    }

    /**
     * Returns the final response only for 200 or 206. For example, 302, 302, 200 returns the third
     * response. A final 404 shuts down its task and throws 20006 with the code in the message.
     */
    private NetResponse connect(NetRequest request) throws DownloadException {
        NetResponse response;
        int code;
        // Follows 302 redirects with fresh GET requests until a non-302 code arrives; a chain of
        // more than 20 hops fails as a network error.
        int hops = 0;
        while (true) {
            taskCode = NetTool.createTaskCode();
            LogTool.debug("ConnectRunnable", "mTaskCode=" + taskCode + ",savePath=" + task.savePath);
            try {
                LogTool.debug("ConnectRunnable", "connect excute start " + task.savePath);
                response = NetTool.execute(context, taskCode, request);
                LogTool.debug("ConnectRunnable", "connect excute end ");
            } catch (Exception e) {
                // A pause or cancel made while the call was running is reported as 103 or 104
                // instead of as a network error.
                checkInterrupted();
                throw new DownloadException(20001, "network error", e);
            }
            if (null == response) {
                LogTool.debug("ConnectRunnable", "netResponse null");
                checkInterrupted();
                throw new DownloadException(20003, "no response");
            }
            code = response.code;
            LogTool.debug("ConnectRunnable", "netResponse.code=" + code);
            if (302 != code) {
                break;
            }
            if (++hops > 20) {
                throw new DownloadException(20001, "network error");
            }
            // Closes the 302 response's task before the next hop opens its own; the headers
            // already read stay usable.
            NetTool.shutdown(taskCode);
            String location = getHeaderValue(response.headers, "Location");
            if (TextUtils.isEmpty(location)) {
                // Code 106 is neither pause nor cancel, so run() reports it through onError().
                throw new DownloadException(106, "jump url is empty");
            }
            LogTool.debug("ConnectRunnable", "Location=" + location);
            request = buildRequest(location);
        }
        if (200 == code || 206 == code) {
            return response;
        } else {
            NetTool.shutdown(taskCode);
            throw new DownloadException(20006, "response code" + code);
        }
    }

    /**
     * Tries the exact key first; if that gives null or empty, it scans for the first key that
     * matches ignoring case. For example, "Location" finds a map key "location" in the scan. A
     * null or empty key, or null or empty headers, gives null.
     */
    private static String getHeaderValue(Map<String, String> headers, String key) {
        String headerValue = null;
        if (!TextUtils.isEmpty(key) && null != headers && !headers.isEmpty()) {
            headerValue = headers.get(key);
            if (TextUtils.isEmpty(headerValue)) {
                Iterator<String> keyIterator = headers.keySet().iterator();
                while (true) {
                    if (!keyIterator.hasNext()) {
                        break;
                    }
                    String next = keyIterator.next();
                    LogTool.debug("ConnectRunnable", "next=" + next);
                    if (key.equalsIgnoreCase(next)) {
                        headerValue = headers.get(next);
                        break;
                    }
                }
            } else {
                LogTool.debug("ConnectRunnable", "key match");
            }
        }
        return headerValue;
    }

    private boolean isPaused() {
        return state == 103;
    }

    private boolean isCanceled() {
        return state == 104;
    }

    /**
     * Turns a pending cancel or pause into an exception, so the caller unwinds through run()'s
     * catch without reporting an error.
     */
    private void checkInterrupted() throws DownloadException {
        if (isCanceled()) {
            throw new DownloadException(104, "Connection Canceled!");
        }
        if (isPaused()) {
            throw new DownloadException(103, "Connection Paused!");
        }
    }

    /**
     * Only records the request; a network call already running is not interrupted, and the request
     * is noticed at the next checkInterrupted().
     */
    public final void pause() {
        LogTool.debug("ConnectRunnable", "pause");
        state = 103;
    }

    /**
     * Like pause(): the flag is acted on only at the next checkInterrupted().
     */
    public final void cancel() {
        LogTool.debug("ConnectRunnable", "cancel");
        state = 104;
    }

    /**
     * onConnected() gets the still-open response with its task code, so the receiver owns that
     * connection; onError() gets failures other than pause and cancel.
     */
    public interface ConnectCallback {
        void onConnected(long taskCode, long contentLength, boolean supportRange, NetResponse response);

        void onError(DownloadException e);
    }

    /**
     * Checks for no network, or a mobile network the task does not allow, before connecting; each
     * of these fails with its own code.
     */
    @Override
    public final void run() {
        LogTool.debug("ConnectRunnable", "connect thread start");
        try {
            LogTool.debug("ConnectRunnable", "checkEnvironment()");
            // -1: no network, 0: mobile network
            int networkType = NetworkHelper.getInstance(context).getNetworkType();
            if (networkType == -1) {
                LogTool.debug("ConnectRunnable", "当前无网络");
                throw new DownloadException(20001, "network error");
            } else if (networkType == 0 && !task.allowMobileNetwork) {
                LogTool.debug("ConnectRunnable", "当前为移动网络但任务不支持移动网络下载");
                throw new DownloadException(20002, "not support mobile network");
            } else {
                thread = Thread.currentThread();
                checkInterrupted();
                NetResponse netResponse = connect(task.netRequest);
                // Clearing this makes RangeDownloadRunnable send its range requests to
                // task.netRequest.url, not to the host a redirect led to.
                task.redirectUrl = null;
                long fileLength = 0;
                if (null != netResponse) {
                    fileLength = netResponse.contentLength;
                }
                // A length of zero or below, such as an unknown length, fails with 20005; the
                // catch then shuts down the open response.
                if (fileLength <= 0) {
                    throw new DownloadException(20005, "file length error");
                }
                LogTool.debug("ConnectRunnable", "download contentLength=" + fileLength);
                Map<String, String> headers = netResponse.headers;
                String acceptRange = "";
                if (headers != null && headers.size() > 0) {
                    // Looked up in any letter case, as Location is; "none" means no range support.
                    acceptRange = getHeaderValue(headers, "Accept-Ranges");
                }
                LogTool.debug("ConnectRunnable", "download acceptRange=" + (acceptRange != null ? acceptRange : ""));
                checkInterrupted();
                // "bytes" gives range support; "none" in any letter case, an empty value or a
                // missing header gives none.
                if (!StringTool.isNullOrEmpty(acceptRange) && !"none".equalsIgnoreCase(acceptRange)) {
                    callback.onConnected(taskCode, fileLength, true, netResponse);
                } else {
                    callback.onConnected(taskCode, fileLength, false, netResponse);
                }
            }
        } catch (DownloadException e) {
            // Runs for every DownloadException, pause and cancel included, so no connection stays
            // open after a failed connect.
            NetTool.shutdown(taskCode);
            LogTool.debug("ConnectRunnable", "shutdown mTaskCode=" + taskCode + ",savePath=" + task.savePath);
            // Pause and cancel only record state; every other code sets 106 and notifies the
            // callback. The callback's lock is held throughout.
            switch (e.getErrorCode()) {
                case 104:
                    synchronized (callback) {
                        state = 104;
                    }
                    break;
                case 103:
                    synchronized (callback) {
                        state = 103;
                    }
                    break;
                default:
                    synchronized (callback) {
                        state = 106;
                        if (callback != null) {
                            callback.onError(e);
                        }
                    }
            }
        }
    }
}
