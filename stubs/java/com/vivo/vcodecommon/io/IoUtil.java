package com.vivo.vcodecommon.io;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stand-in for the shared helper library's IoUtil (outside code, not in this repo).
 */
public final class IoUtil {

    private IoUtil() {
    }

    /**
     * Closes it if not null, ignoring a failure to close.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
            // nothing left to do with a stream that fails to close
        }
    }
}
