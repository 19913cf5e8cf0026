package com.vivo.vcodecommon;

import android.os.Trace;

/**
 * Stand-in for the shared helper library's TraceUtil (outside code, not in this repo): marks
 * sections in the system trace with android.os.Trace.
 */
public final class TraceUtil {

    private TraceUtil() {
    }

    public static void begin(String tag, String sectionName) {
        Trace.beginSection(sectionName);
    }

    public static void end(String tag, String sectionName) {
        Trace.endSection();
    }
}
