/*
 * Holds the per-hop figures that startMtr passes to the system ping. maxTtl bounds the hop loop,
 * maxTimes is each hop's -c count, and timeout is rounded up to whole seconds for -W.
 */
package com.alibaba.netspeed.network;

import org.json.JSONObject;

/**
 * The route to host, one hop per TTL up to maxTtl, maxTimes echo requests a hop, each waiting up
 * to timeout ms. The system ping follows one path, so maxPaths is not kept.
 */
public class MtrConfig extends DetectConfig {
    final int maxTtl;
    final int maxTimes;
    final int timeout;

    public MtrConfig(String traceId, String host, int maxTtl, int maxPaths, int maxTimes, int timeout, Callback callback, JSONObject context) {
        super(traceId, host, callback, context);
        this.maxTtl = maxTtl;
        this.maxTimes = maxTimes;
        this.timeout = timeout;
    }
}
