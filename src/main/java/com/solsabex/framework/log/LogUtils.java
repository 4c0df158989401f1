/*
 * Thin static wrappers over android.util.Log, with a shared default tag for the one-argument log
 * and a check of the app's debuggable flag.
 */
package com.solsabex.framework.log;

import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.solsabex.framework.utils.BaseApp;

/**
 * App logging over android.util.Log: log at debug level, info, verbose and e at error level.
 */
public class LogUtils {

    private static final String DEFAULT_TAG = "solsabex";

    /**
     * True when the installed app is a debuggable build.
     */
    public static boolean isDebug() {
        BaseApp app = BaseApp.getAppContext();
        // Gives false before BaseApp has a context, so early callers see a release build.
        return app != null && (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void log(String msg) {
        // String.valueOf writes a null message as the text "null" instead of passing null to Log.
        Log.d(DEFAULT_TAG, String.valueOf(msg));
    }

    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void verbose(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, Throwable throwable) {
        Log.e(tag, String.valueOf(throwable), throwable);
    }
}
