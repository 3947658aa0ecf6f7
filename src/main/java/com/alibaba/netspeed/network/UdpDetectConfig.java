/*
 * startUdpDetect sends payload as UTF-8 bytes count times from one socket. A reply within timeout
 * ms counts, a timeout counts as a loss, and timeout 0 waits without limit.
 */
package com.alibaba.netspeed.network;

import org.json.JSONObject;

/** count sends of payload to host:port, each waiting up to timeout ms for a reply. */
public class UdpDetectConfig extends DetectConfig {
    final int port;
    final String payload;
    final int count;
    final int timeout;

    public UdpDetectConfig(String traceId, String host, int port, String payload, int count, int timeout, Callback callback, JSONObject context) {
        super(traceId, host, callback, context);
        this.port = port;
        this.payload = payload;
        this.count = count;
        this.timeout = timeout;
    }
}
