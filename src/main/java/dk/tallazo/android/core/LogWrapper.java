/*
 * Gates android.util.Log calls on whether the app is built debuggable: initLogger must run once
 * with a Context, and until then every log call is dropped apart from a warning. In debuggable
 * builds StrictMode's default policies are also switched on.
 */
package dk.tallazo.android.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * LogWrapper. A Wrapper class for Logging.
 */
public class LogWrapper {
    private static final String LOG_TAG = LogWrapper.class.getSimpleName();

    /**
     * Null means not yet initialized, which doLog treats as off.
     */
    protected static Boolean bolDoLog = null;

    public static void initLogger(Context ctx) {
        // Set first so an exception during the lookup leaves logging off rather than null.
        bolDoLog = false;
        Log.i(LOG_TAG, "Instantiating logger");
        try {
            int appFlags = ctx.getApplicationInfo().flags;
            bolDoLog = (appFlags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? true : false;
            Log.i(LOG_TAG, "bolDoLog: [" + bolDoLog + "]");

        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception finding doLog in metadata", e);
        }

        if(bolDoLog){
            try {
                // Reflection lets platforms without StrictMode fall into the catch and skip it.
                Class<?> sMode = Class.forName("android.os.StrictMode");
                sMode.getMethod("enableDefaults").invoke(null);
            } catch (Exception e) {
                Log.i(LOG_TAG, "... not supported. Skipping");
            }

        }
    }

    public static void d(String tag, String msg) {
        if (doLog()) {
            Log.d(tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (doLog()) {
            Log.d(tag, msg, tr);
        }
    }

    public static void i(String tag, String msg) {
        if (doLog()) {
            Log.i(tag, msg);
        }
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (doLog()) {
            Log.i(tag, msg, tr);
        }
    }

    public static void e(String tag, String msg) {
        if (doLog()) {
            Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (doLog()) {
            Log.e(tag, msg, tr);
        }
    }

    public static void w(String tag, String msg) {
        if (doLog()) {
            Log.w(tag, msg);
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (doLog()) {
            Log.w(tag, msg, tr);
        }
    }

    protected static boolean doLog() {
        boolean result = true;
        // This warning goes to Log directly, on every call made before initLogger.
        if (bolDoLog == null) {
            Log.w(LOG_TAG, "Logger was not initialized. Please call initLogger method before using LogWrapper");
            result = false;
        } else {
            result = bolDoLog.booleanValue();
        }
        return result;
    }
}
