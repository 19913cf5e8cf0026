package com.vivo.vcodecommon.logcat;

import android.util.Log;

/**
 * Stand-in for the shared helper library's LogUtil (outside code, not in this repo): writes to
 * android.util.Log.
 */
public final class LogUtil {

    private LogUtil() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
