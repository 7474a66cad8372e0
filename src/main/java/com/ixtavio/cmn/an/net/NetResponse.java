package com.ixtavio.cmn.an.net;

import java.io.InputStream;
import java.util.Map;

/** What NetTool.execute got back: status, headers (first value of each), length and body. */
public final class NetResponse {
    public final int code;
    public final Map<String, String> headers;
    /**
     * This is -1 when the server sent no usable Content-Length, as
     * HttpURLConnection.getContentLengthLong reports.
     */
    public final long contentLength;
    /**
     * For codes of 400 and above this is the error stream, which can be null; the caller reads it
     * before NetTool.shutdown.
     */
    public final InputStream inputStream;

    public NetResponse(int code, Map<String, String> headers, long contentLength, InputStream inputStream) {
        this.code = code;
        this.headers = headers;
        this.contentLength = contentLength;
        this.inputStream = inputStream;
    }

    @Override
    public String toString() {
        return "NetResponse{code=" + code + ",contentLength=" + contentLength + "}";
    }
}
