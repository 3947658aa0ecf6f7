/*
 * Stand-in for the LY SDK host (not to be had here). Reading asset properties is the same work as
 * the analytics plug-in's, so it hands on to that.
 */
package com.ly.sdk;

import android.content.Context;

import com.tormerel.jtlyanalyticsV2.plgin.AliyunslsConstants;

import java.util.Map;

public class SDKTools {
    public static Map<String, String> getAssetPropConfig(Context context, String file) {
        return AliyunslsConstants.getAssetPropConfig(context, file);
    }
}
