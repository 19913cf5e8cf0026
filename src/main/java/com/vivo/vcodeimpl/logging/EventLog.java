package com.vivo.vcodeimpl.logging;

import com.vivo.vcode.tests.TestUtil;
import com.vivo.vcodecommon.logcat.LogUtil;

/**
 * Logs event content that may be sensitive, only while the sensitive-log test mode is on.
 */
public final class EventLog {

    private EventLog() {
    }

    public static void log(String tag, String msg) {
        // The mode is checked at each call, so switching it takes effect at once.
        if (TestUtil.isLogSensitiveTestMode()) {
            LogUtil.d(tag, msg);
        }
    }
}
