/*
 * Thin static wrappers that send messages to android.util.Log: log at debug level, logError at
 * error level, and logThrowable at error level with the throwable's stack trace.
 */
package com.vivo.vcodetransfer.util;

import android.util.Log;

/**
 * Logging for the transfer classes, through android.util.Log.
 */
public final class LogUtils {

    private LogUtils() {
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void logThrowable(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
