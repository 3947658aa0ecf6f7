/*
 * The URL is kept in the shared host field, which startHttpPing opens directly. A null header map
 * sends no extra headers.
 */
package com.alibaba.netspeed.network;

import java.util.Map;

import org.json.JSONObject;

/** A timed GET of url, with the given request headers when there are any. */
public class HttpConfig extends DetectConfig {
    final Map<String, String> headers;

    public HttpConfig(String traceId, String url, Map<String, String> headers, Callback callback, JSONObject context) {
        super(traceId, url, callback, context);
        this.headers = headers;
    }
}
