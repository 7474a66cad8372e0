package com.ixtavio.cmn.an.log;

import android.util.Log;

/**
 * Log front for the SDK parts. d/w and debug/info/warn/error are both in use by the callers and
 * write through android.util.Log alike.
 */
public final class LogTool {
    private LogTool() {
    }

    /**
     * Every method passes the tag and message straight to android.util.Log. No level is filtered
     * here.
     */
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable e) {
        Log.d(tag, msg, e);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(String tag, String msg, Throwable e) {
        Log.d(tag, msg, e);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }
}
