package vcode.log;

import android.util.Log;

/**
 * Stand-in for the host's VLog logging class (outside code, not in this repo): writes to
 * android.util.Log.
 */
public final class VLog {

    private VLog() {
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
