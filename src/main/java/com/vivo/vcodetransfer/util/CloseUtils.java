package com.vivo.vcodetransfer.util;

import java.io.Closeable;

public final class CloseUtils {

    private CloseUtils() {
    }

    /**
     * Closes c if it is not null; a failure to close is only logged.
     */
    public static void closeQuietly(String tag, Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Exception e) {
            // Only the exception's text is logged, with no stack trace.
            LogUtils.logError(tag, "close error " + e);
        }
    }
}
