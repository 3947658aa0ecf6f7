/*
 * Base of every probe config. Each subclass adds the figures its probe needs, and Diagnosis.detect
 * copies these shared fields into each result after the probe has run.
 */
package com.alibaba.netspeed.network;

import org.json.JSONObject;

/**
 * What every probe shares: the host, how to resolve it, where the result goes and the fields that
 * tag it.
 */
public class DetectConfig {
    /**
     * prefer picks the address family in Diagnosis.resolve. The PREFER_ modes fall back to the
     * first address of any family, while the ONLY_ modes fail when that family is missing.
     */
    public static final int PREFER_V4 = 0;
    public static final int PREFER_V6 = 1;
    public static final int ONLY_V4 = 2;
    public static final int ONLY_V6 = 3;

    /** Gets each probe's result, besides the SLS report. */
    public interface Callback {
        void onComplete(JSONObject result);
    }

    /**
     * prefer, src and taskId are public, so a caller sets them after construction and before the
     * start… call. A null src or taskId is left out of the result.
     */
    public int prefer = PREFER_V4;
    public String src;
    public String taskId;
    final String traceId;
    final String host;
    final Callback callback;
    final JSONObject context;
    boolean multiplePortsDetect;

    DetectConfig(String traceId, String host, Callback callback, JSONObject context) {
        this.traceId = traceId;
        this.host = host;
        this.callback = callback;
        this.context = context;
    }

    public void setMultiplePortsDetect(boolean multiplePortsDetect) {
        this.multiplePortsDetect = multiplePortsDetect;
    }
}
