/*
 * Stand-in for Umeng's feedback SDK, which no package registry serves. Each call only logs that
 * the app reached it; no feedback screen opens and nothing is sent anywhere.
 */
package com.umeng.fb;

import android.content.Context;
import android.util.Log;

public class UMFeedbackService {
    private static final String TAG = "UMFeedbackService";

    public static void enableNewReplyNotification(Context context, NotificationType type) {
        // The message adds the constant's name, so the tests look for exactly
        // "enableNewReplyNotification AlertDialog"; Umeng's version would show a dialog when a
        // reply arrives.
        Log.d(TAG, "enableNewReplyNotification " + type);
    }

    public static void setGoBackButtonVisible() {
        Log.d(TAG, "setGoBackButtonVisible");
    }

    public static void openUmengFeedbackSDK(Context context) {
        Log.d(TAG, "openUmengFeedbackSDK");
    }
}
