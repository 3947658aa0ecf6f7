/*
 * Holds only the record type beyond the shared fields. startDns treats "AAAA" in any case as IPv6
 * and every other type as IPv4.
 */
package com.alibaba.netspeed.network;

import org.json.JSONObject;

/**
 * A lookup of domain's A or AAAA addresses. The system resolver answers, so no name server is
 * kept, and its own timeout applies.
 */
public class DnsConfig extends DetectConfig {
    final String type;

    public DnsConfig(String traceId, String nameServer, String domain, String type, int timeout, Callback callback, JSONObject context) {
        super(traceId, domain, callback, context);
        this.type = type;
    }
}
