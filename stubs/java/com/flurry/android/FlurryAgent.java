// Stand-in for the Flurry analytics SDK (com.flurry.android), an analytics service that can't be had here.
// It sends nothing.
package com.flurry.android;

import android.content.Context;

import java.util.Map;

/**
 * All three methods have empty bodies and keep no state.
 */
public class FlurryAgent {
    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
    }
}
