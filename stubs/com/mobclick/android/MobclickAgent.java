/*
 * Stand-in for Umeng's analytics SDK, which no package registry serves. Each call only logs that
 * the app reached it; nothing is counted or sent anywhere.
 */
package com.mobclick.android;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    /**
     * Umeng's update checks for a newer app version; this stub only logs "update", which the
     * activity test waits for.
     */
    public static void update(Context context) {
        Log.d(TAG, "update");
    }

    /**
     * Umeng's onError sets up crash reporting; this stub just logs.
     */
    public static void onError(Context context) {
        Log.d(TAG, "onError");
    }

    public static void updateOnlineConfig(Context context) {
        Log.d(TAG, "updateOnlineConfig");
    }

    public static void onResume(Context context) {
        Log.d(TAG, "onResume");
    }

    public static void onPause(Context context) {
        Log.d(TAG, "onPause");
    }
}
