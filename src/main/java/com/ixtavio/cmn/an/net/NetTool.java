/*
 * Opens one HttpURLConnection per task code and records it in a static concurrent map before any
 * setting or I/O, so shutdown can find it as soon as execute has opened it. execute applies the
 * method, timeouts, headers, an optional body and the HTTPS settings, waits for the status, and
 * returns the body stream without closing it. The connection stays in the map until shutdown
 * removes and disconnects it.
 */
package com.ixtavio.cmn.an.net;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;

/**
 * Runs requests over HttpURLConnection, each under a task code, and keeps the connection open
 * until shutdown(taskCode) so that the caller can read the body meanwhile.
 */
public final class NetTool {
    /**
     * Codes start at 1 and rise by one per call, across all threads.
     */
    private static final AtomicLong TASK_CODES = new AtomicLong();
    private static final Map<Long, HttpURLConnection> CONNECTIONS = new ConcurrentHashMap<>();

    private NetTool() {
    }

    public static long createTaskCode() {
        return TASK_CODES.incrementAndGet();
    }

    public static NetResponse execute(Context context, long taskCode, NetRequest request) throws IOException {
        URL url = new URL(request.url);
        HttpURLConnection conn = (HttpURLConnection) (request.proxy != null
                ? url.openConnection(request.proxy) : url.openConnection());
        // The connection is stored before the request goes out, so if execute throws, it stays in
        // CONNECTIONS until shutdown. Reusing a task code replaces the earlier entry.
        CONNECTIONS.put(taskCode, conn);
        if (conn instanceof HttpsURLConnection) {
            if (request.sslSocketFactory != null) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(request.sslSocketFactory);
            }
            if (request.hostnameVerifier != null) {
                ((HttpsURLConnection) conn).setHostnameVerifier(request.hostnameVerifier);
            }
        }
        conn.setRequestMethod(request.httpMethod);
        conn.setConnectTimeout(request.connectTimeout);
        conn.setReadTimeout(request.readTimeout);
        if (request.headers != null) {
            for (Map.Entry<String, String> header : request.headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        if (request.data != null) {
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(request.data);
            }
        }
        int code = conn.getResponseCode();
        // The case-insensitive order lets "content-length" and "Content-Length" find the same
        // entry. The status line comes with a null key, which this TreeMap cannot hold, so the
        // check below skips it.
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, List<String>> field : conn.getHeaderFields().entrySet()) {
            if (field.getKey() != null && !field.getValue().isEmpty()) {
                headers.put(field.getKey(), field.getValue().get(0));
            }
        }
        // The stream is chosen by code: below 400 it is the input stream, otherwise the error
        // stream.
        return new NetResponse(code, headers, conn.getContentLengthLong(),
                code < 400 ? conn.getInputStream() : conn.getErrorStream());
    }

    /** Closes the task's connection, if it still has one. */
    public static void shutdown(long taskCode) {
        // remove gives null for an unknown task or one already shut down, so a second call does
        // nothing.
        HttpURLConnection conn = CONNECTIONS.remove(taskCode);
        if (conn != null) {
            conn.disconnect();
        }
    }
}
