/*
 * readSysProperty runs five independent checks in a fixed order. Each match adds one to a count
 * and reports its text through found, so every matching sign is reported instead of stopping at
 * the first. The qemu flag is read through the reflective getProperty, which uses
 * AliyunslsConstants.getClass. The Build fields are turned from null into empty strings before
 * matching.
 */
package com.tormerel.jtlyanalyticsV2.plgin.emulatorcheck;

import android.content.Context;
import android.os.Build;

import com.tormerel.jtlyanalyticsV2.plgin.AliyunslsConstants;

import java.lang.reflect.Method;

/**
 * Looks for well-known emulator signs in the system properties and in Build.
 */
public class EmulatorCheckUtil {
    /**
     * Built eagerly and holds no state, so one instance serves every caller.
     */
    private static final EmulatorCheckUtil INSTANCE = new EmulatorCheckUtil();

    private EmulatorCheckUtil() {
    }

    public static EmulatorCheckUtil getSingleInstance() {
        return INSTANCE;
    }

    /**
     * Reports each sign found to the callback and returns whether there was any.
     */
    public boolean readSysProperty(Context context, EmulatorCheckCallback callback) {
        int signs = 0;
        if ("1".equals(getProperty("ro.kernel.qemu"))) {
            signs += found(callback, "ro.kernel.qemu = 1");
        }
        // Hardware and fingerprint are lowercased so their checks ignore case. Model keeps its
        // case and must match its substrings exactly. The manufacturer check uses
        // equalsIgnoreCase, which is false for null.
        String hardware = Build.HARDWARE == null ? "" : Build.HARDWARE.toLowerCase();
        if (hardware.contains("goldfish") || hardware.contains("ranchu") || hardware.contains("vbox")) {
            signs += found(callback, "hardware = " + Build.HARDWARE);
        }
        String fingerprint = Build.FINGERPRINT == null ? "" : Build.FINGERPRINT.toLowerCase();
        if (fingerprint.startsWith("generic") || fingerprint.contains("vbox")) {
            signs += found(callback, "fingerprint = " + Build.FINGERPRINT);
        }
        String model = Build.MODEL == null ? "" : Build.MODEL;
        if (model.contains("google_sdk") || model.contains("Emulator") || model.contains("Android SDK built for")) {
            signs += found(callback, "model = " + Build.MODEL);
        }
        if ("Genymotion".equalsIgnoreCase(Build.MANUFACTURER)) {
            signs += found(callback, "manufacturer = " + Build.MANUFACTURER);
        }
        return signs > 0;
    }

    private static int found(EmulatorCheckCallback callback, String sign) {
        // Returns 1 whether or not there is a callback, so a null callback still gets a correct
        // boolean.
        if (callback != null) {
            callback.findEmulator(sign);
        }
        return 1;
    }

    /** android.os.SystemProperties is not public API, so it is reached by reflection; "" when it can't be. */
    private static String getProperty(String key) {
        Class<?> systemProperties = AliyunslsConstants.getClass("android.os.SystemProperties");
        if (systemProperties == null) {
            return "";
        }
        try {
            Method get = systemProperties.getMethod("get", String.class);
            // String.valueOf turns a null return into "null", which never equals "1".
            return String.valueOf(get.invoke(null, key));
        } catch (ReflectiveOperationException e) {
            return "";
        }
    }
}
