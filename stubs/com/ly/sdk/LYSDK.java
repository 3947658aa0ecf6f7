/*
 * Stand-in for the LY SDK host (the program that loads the channel plug-in; not to be had here).
 * It keeps the context the host sets, adds the plug-in's listeners and activity callbacks, hands
 * results on to every listener, authenticates a login result into a UToken (later, on the main
 * thread, as its server answers) and lets the host drive the activity callbacks.
 */
package com.ly.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ly.sdk.base.ILYSDKListener;
import com.ly.sdk.verify.UToken;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LYSDK {
    private static final String TAG = "LYSDK";
    private static final LYSDK INSTANCE = new LYSDK();
    private final List<ILYSDKListener> listeners = new CopyOnWriteArrayList<>();
    private final List<ActivityCallbackAdapter> activityCallbacks = new CopyOnWriteArrayList<>();
    private Activity context;
    private UToken uToken;

    public static LYSDK getInstance() {
        return INSTANCE;
    }

    public Activity getContext() {
        return context;
    }

    public void setContext(Activity context) {
        this.context = context;
    }

    public UToken getUToken() {
        return uToken;
    }

    public void setSDKListener(ILYSDKListener listener) {
        listeners.add(listener);
    }

    public void setActivityCallback(ActivityCallbackAdapter callback) {
        activityCallbacks.add(callback);
    }

    public void onResult(int code, String msg) {
        Log.i(TAG, "onResult " + code + " " + msg);
        for (ILYSDKListener listener : listeners) {
            listener.onResult(code, msg);
        }
    }

    /** Hands the channel's login data on, then authenticates its sid into a UToken. */
    public void onLoginResult(String data) {
        Log.i(TAG, "onLoginResult " + data);
        for (ILYSDKListener listener : listeners) {
            listener.onLoginResult(data);
        }
        final String sid;
        try {
            sid = new JSONObject(data).getString("sid");
        } catch (JSONException e) {
            Log.e(TAG, "login data without sid: " + data);
            return;
        }
        // The host verifies the login with its server, so the result comes later, on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            String sdkUserId = UUID.nameUUIDFromBytes(sid.getBytes(StandardCharsets.UTF_8)).toString();
            uToken = new UToken(sdkUserId, sid);
            Log.i(TAG, "onAuthResult " + uToken);
            for (ILYSDKListener listener : listeners) {
                listener.onAuthResult(uToken);
            }
        });
    }

    public void onLogout() {
        Log.i(TAG, "onLogout");
        uToken = null;
        for (ILYSDKListener listener : listeners) {
            listener.onLogout();
        }
    }

    public void onExit(int code) {
        Log.i(TAG, "onExit " + code);
        for (ILYSDKListener listener : listeners) {
            listener.onExit(code);
        }
    }

    /** The host's activity was asked to go back. */
    public void onBackPressed() {
        for (ActivityCallbackAdapter callback : activityCallbacks) {
            callback.onBackPressed();
        }
    }

    /** The host's activity is being destroyed. */
    public void onDestroy() {
        for (ActivityCallbackAdapter callback : activityCallbacks) {
            callback.onDestroy();
        }
    }
}
