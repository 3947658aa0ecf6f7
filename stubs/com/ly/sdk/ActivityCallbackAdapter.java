/* Stand-in for the LY SDK host (not to be had here): the host activity's callbacks, each empty until overridden. */
package com.ly.sdk;

import android.content.Intent;
import android.content.res.Configuration;

public class ActivityCallbackAdapter {
    public void onCreate() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onNewIntent(Intent newIntent) {
    }

    public void onStop() {
    }

    public void onRestart() {
    }

    public void onBackPressed() {
    }

    public void onStart() {
    }

    public void onConfigurationChanged(Configuration config) {
    }

    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
