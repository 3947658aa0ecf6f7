/*
 * Holds the SDK version string that every probe result carries as sdkVer.
 */
package com.alibaba.netspeed.network;

public class Version {
    private static final String VERSION = "1.0.0";

    public static String getVersion() {
        return VERSION;
    }
}
