/*
 * Decodes the secret key into three static strings that the rest of the engine reads through
 * getters. Setter and getters share the class lock, so a reader never sees a mix of an old key and
 * a new one.
 */
package com.alibaba.netspeed.network;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The secret key is Base64 of a JSON object {"aliyunUid", "ipaAppId", "policyKey"}; it names the
 * account, the app and the policy to pull.
 */
class Crypto {
    private static final String TAG = "ns-crypto";
    private static String policyKey = "";
    private static String aliyunUid = "";
    private static String ipaAppId = "";

    /** A key that can't be read leaves all three empty, so no policy is pulled. */
    static synchronized void setSecretKey(String secretKey) {
        try {
            String json = new String(Base64.decode(secretKey, Base64.DEFAULT), StandardCharsets.UTF_8);
            JSONObject key = new JSONObject(json);
            aliyunUid = key.optString("aliyunUid");
            ipaAppId = key.optString("ipaAppId");
            // optString reads a missing field as empty, so a key that lacks one field still sets
            // the other two.
            policyKey = key.optString("policyKey");
        } catch (Exception e) {
            Log.e(TAG, "secret key not readable: " + e);
            // All three are cleared together, so a failed decode never leaves fields from an
            // earlier key in place.
            aliyunUid = ipaAppId = policyKey = "";
        }
    }

    static synchronized String getPolicyKey() {
        return policyKey;
    }

    static synchronized String getAliyunUid() {
        return aliyunUid;
    }

    static synchronized String getIpaAppId() {
        return ipaAppId;
    }
}
