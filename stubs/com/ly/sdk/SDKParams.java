/* Stand-in for the LY SDK host (not to be had here): the developer config, read as typed values. */
package com.ly.sdk;

import java.util.Map;

public class SDKParams {
    private final Map<String, String> configs;

    public SDKParams(Map<String, String> configs) {
        this.configs = configs;
    }

    /** 0 when the key is missing. */
    public int getInt(String key) {
        String value = configs.get(key);
        return value == null ? 0 : Integer.parseInt(value.trim());
    }
}
