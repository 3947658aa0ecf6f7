/*
 * startPing passes size to ping -s and count to -c. timeout is rounded up to whole seconds, at
 * least one, for -W. size is also copied into the result.
 */
package com.alibaba.netspeed.network;

import org.json.JSONObject;

/** count echo requests of size bytes, each waiting up to timeout ms. */
public class PingConfig extends DetectConfig {
    final int size;
    final int count;
    final int timeout;

    public PingConfig(String traceId, String host, int size, int count, int timeout, Callback callback, JSONObject context) {
        super(traceId, host, callback, context);
        this.size = size;
        this.count = count;
        this.timeout = timeout;
    }
}
