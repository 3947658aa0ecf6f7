/*
 * Keeps one geo JSON object per code in a static concurrent map that every thread shares. A later
 * set with the same code replaces the earlier object, and an unknown code reads as null.
 */
package com.alibaba.netspeed.network;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class Channel {

    /** Keeps the IP (geo) info that the policy server hands out, by code. */
    static class ConnectivityManagerDelegate {
        private static final Map<String, JSONObject> ipInfo = new ConcurrentHashMap<>();

        static void setIpInfoWithCode(String code, JSONObject info) {
            ipInfo.put(code, info);
        }

        static JSONObject getIpInfoWithCode(String code) {
            return ipInfo.get(code);
        }
    }
}
