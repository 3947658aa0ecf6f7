/*
 * Holds process-wide settings that Diagnosis.init and others write, plus small JSON file helpers.
 * Storage path, site id and device id are read and written under the class lock. Country id and
 * the ex-net-info flag are volatile, so every thread sees the latest value without locking.
 * getDeviceId builds its file path from the storage path, so init has to run before the first
 * probe.
 */
package com.alibaba.netspeed.network;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

class Utils {
    private static final String TAG = "ns-utils";
    private static String storagePath;
    private static String siteId;
    /**
     * Read by Log.report to pick the SLS target; null until setCountryId is called.
     */
    private static volatile String countryId;
    private static volatile boolean exNetInfoEnable = false;
    private static String deviceId;

    /** Files go under storagePath; siteId is the user's own site, or null. */
    static synchronized void init(String storagePath, String siteId) {
        Utils.storagePath = storagePath;
        Utils.siteId = siteId;
    }

    static synchronized String getStoragePath() {
        return storagePath;
    }

    static synchronized String getSiteId() {
        return siteId;
    }

    static String getCountryId() {
        return countryId;
    }

    static void setCountryId(String countryId) {
        Utils.countryId = countryId;
    }

    static boolean isExNetInfoEnable() {
        return exNetInfoEnable;
    }

    static void setExNetInfoEnable(boolean enable) {
        exNetInfoEnable = enable;
    }

    static String getAliyunUid() {
        return Crypto.getAliyunUid();
    }

    static String getIpaAppId() {
        return Crypto.getIpaAppId();
    }

    /** A random id, made once and kept in the storage folder. */
    static synchronized String getDeviceId() {
        // Cached after the first call, and the lock keeps two threads from making two different
        // ids. If the file can't be written, the id still lasts for this process and a new one is
        // made after a restart.
        if (deviceId == null) {
            String path = getStoragePath() + "/.device_id";
            JSONObject stored = readJsonObject(path);
            if (stored != null && !isEmpty(stored.optString("deviceId"))) {
                deviceId = stored.optString("deviceId");
            } else {
                deviceId = UUID.randomUUID().toString();
                try {
                    storeJsonObject(new JSONObject().put("deviceId", deviceId), path);
                } catch (JSONException e) {
                    Log.e(TAG, "device id not stored: " + e);
                }
            }
        }
        return deviceId;
    }

    static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    static void storeJsonObject(JSONObject obj, String path) {
        try {
            // Any existing file content is replaced, and a failed write is only logged.
            Files.write(new File(path).toPath(), obj.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, "store " + path + " failed: " + e);
        }
    }

    /** null when the file is missing or holds no JSON object. */
    static JSONObject readJsonObject(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        try {
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            Log.e(TAG, "read " + path + " failed: " + e);
            return null;
        }
    }

    static void deleteFile(String path) {
        // The delete result is ignored, so a missing file raises no error.
        new File(path).delete();
    }
}
