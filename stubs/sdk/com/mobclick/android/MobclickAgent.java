/*
 * Stand-in for the analytics and feedback SDK's MobclickAgent, which no registry serves: the
 * analytics calls only log, and the feedback call opens the feedback form this app ships.
 */
package com.mobclick.android;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalnelix.phone.android.coupon.Feedback;

public class MobclickAgent {

    private static final String TAG = "MobclickAgent";

    private static UmengFeedbackListener feedbackListener = null;

    public static void onError(Context context) {
        Log.d(TAG, "onError " + context.getClass().getSimpleName());
    }

    public static void onResume(Context context) {
        Log.d(TAG, "onResume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.d(TAG, "onPause " + context.getClass().getSimpleName());
    }

    public static void onEvent(Context context, String event, String label, int count) {
        Log.d(TAG, "onEvent " + event + " " + label + " " + count);
    }

    public static void setFeedbackListener(UmengFeedbackListener listener) {
        feedbackListener = listener;
    }

    public static void openFeedbackActivity(Context context) {
        context.startActivity(new Intent(context, Feedback.class));
    }
}
