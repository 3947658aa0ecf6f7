/*
 * startTcpPing makes count connects one after another. Each failed or timed-out connect counts as
 * a loss, and timeout goes to Socket.connect in milliseconds.
 */
package com.alibaba.netspeed.network;

import org.json.JSONObject;

/** count timed connects to host:port, each waiting up to timeout ms. */
public class TcpPingConfig extends DetectConfig {
    final int port;
    final int count;
    final int timeout;

    public TcpPingConfig(String traceId, String host, int port, int count, int timeout, Callback callback, JSONObject context) {
        super(traceId, host, callback, context);
        this.port = port;
        this.count = count;
        this.timeout = timeout;
    }
}
