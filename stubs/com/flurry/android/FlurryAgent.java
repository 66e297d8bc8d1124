// Stand-in for the Flurry analytics SDK (com.flurry.android, not served here): FlurryAgent.
// Records and sends nothing.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {
    private FlurryAgent() {
    }

    public static void onStartSession(Context context) {
    }

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }

    public static void onPageView() {
    }

    public static void logEvent(String eventId) {
    }

    public static void onError(String errorId, String message, String errorClass) {
    }

    public static void setCaptureUncaughtExceptions(boolean capture) {
    }

    public static void setUserId(String userId) {
    }
}
