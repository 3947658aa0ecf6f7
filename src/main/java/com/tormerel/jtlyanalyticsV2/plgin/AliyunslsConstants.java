/*
 * Two static helpers. One looks up a class and returns null when it is absent instead of throwing.
 * The other copies every entry of an asset properties file into a plain string map.
 */
package com.tormerel.jtlyanalyticsV2.plgin;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class AliyunslsConstants {

    /**
     * Returns null when the class is not on the class path.
     */
    public static Class<?> getClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Reads a properties file from the assets. A missing or unreadable file gives an empty map.
     */
    public static Map<String, String> getAssetPropConfig(Context context, String assetsPropertiesFile) {
        Map<String, String> configs = new HashMap<>();
        // try-with-resources closes the stream even when load fails. The copy loop runs only after
        // a full load, so a failure part way through leaves the map empty.
        try (InputStream in = context.getAssets().open(assetsPropertiesFile)) {
            Properties properties = new Properties();
            properties.load(in);
            // stringPropertyNames skips keys and values that aren't Strings. A key repeated in the
            // file keeps its last value.
            for (String key : properties.stringPropertyNames()) {
                configs.put(key, properties.getProperty(key));
            }
        } catch (IOException e) {
            Log.e("egmc", "read assets " + assetsPropertiesFile + " failed: " + e.getMessage());
        }
        return configs;
    }
}
