/* Stand-in for the LY SDK host (not to be had here): its log, written to android.util.Log. */
package com.ly.sdk.log;

public class Log {
    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }
}
