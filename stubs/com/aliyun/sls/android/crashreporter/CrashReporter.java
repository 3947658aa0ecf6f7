/* Stand-in for the SLS Android SDK (see SLSAndroid): custom records go out through SLSAndroid.send. */
package com.aliyun.sls.android.crashreporter;

import com.aliyun.sls.android.core.SLSAndroid;

public class CrashReporter {
    public static void reportCustomLog(String type, String log) {
        SLSAndroid.send(type, log);
    }
}
