package com.vivo.vcode.tests;

import android.os.SystemProperties;

/**
 * Stand-in for the SDK's TestUtil (host code, not in this repo): whether logs may show sensitive
 * details, switched on for testing with the system property "debug.vcode.log_sensitive".
 */
public final class TestUtil {

    private TestUtil() {
    }

    public static boolean isLogSensitiveTestMode() {
        return SystemProperties.getBoolean("debug.vcode.log_sensitive", false);
    }
}
