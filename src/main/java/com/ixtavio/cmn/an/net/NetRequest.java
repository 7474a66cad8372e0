/*
 * A request's settings held in final fields, filled by Builder and read field by field by
 * NetTool.execute. Builder starts at GET with connect and read timeouts of 30000 ms, and
 * everything else null. build copies the Builder's current values, so one Builder can make several
 * requests. The headers map and the data array are kept by reference, so changing them after build
 * changes the request.
 */
package com.ixtavio.cmn.an.net;

import java.net.Proxy;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

/** One HTTP request for NetTool.execute; made through its Builder. */
public final class NetRequest {
    public final String url;
    public final String httpMethod;
    public final Map<String, String> headers;
    /**
     * When this is not null, execute turns on output and writes it before reading the status; null
     * sends no body.
     */
    public final byte[] data;
    /**
     * Used only on HTTPS connections and only when set; null keeps the connection's default.
     */
    public final SSLSocketFactory sslSocketFactory;
    /**
     * Null makes execute call url.openConnection() without a proxy argument.
     */
    public final Proxy proxy;
    public final HostnameVerifier hostnameVerifier;
    /**
     * Milliseconds, passed to HttpURLConnection as they are, where 0 means wait with no limit.
     */
    public final int connectTimeout;
    public final int readTimeout;

    private NetRequest(Builder builder) {
        url = builder.url;
        httpMethod = builder.httpMethod;
        headers = builder.headers;
        data = builder.data;
        sslSocketFactory = builder.sslSocketFactory;
        proxy = builder.proxy;
        hostnameVerifier = builder.hostnameVerifier;
        connectTimeout = builder.connectTimeout;
        readTimeout = builder.readTimeout;
    }

    public static final class Builder {
        private String url;
        private String httpMethod = "GET";
        private Map<String, String> headers;
        private byte[] data;
        private SSLSocketFactory sslSocketFactory;
        private Proxy proxy;
        private HostnameVerifier hostnameVerifier;
        private int connectTimeout = 30000;
        private int readTimeout = 30000;

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setHttpMethod(String httpMethod) {
            this.httpMethod = httpMethod;
            return this;
        }

        public Builder setHeaders(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public Builder setData(byte[] data) {
            this.data = data;
            return this;
        }

        public Builder setSslSocketFactory(SSLSocketFactory sslSocketFactory) {
            this.sslSocketFactory = sslSocketFactory;
            return this;
        }

        public Builder setProxy(Proxy proxy) {
            this.proxy = proxy;
            return this;
        }

        public Builder setHostnameVerifier(HostnameVerifier hostnameVerifier) {
            this.hostnameVerifier = hostnameVerifier;
            return this;
        }

        public Builder setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Builder setReadTimeout(int readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }

        public NetRequest build() {
            return new NetRequest(this);
        }
    }
}
