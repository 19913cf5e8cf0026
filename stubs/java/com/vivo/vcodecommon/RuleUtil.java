package com.vivo.vcodecommon;

import android.text.TextUtils;

/**
 * Stand-in for the shared helper library's RuleUtil (outside code, not in this repo): log tags and
 * the module id rule.
 */
public final class RuleUtil {
    private static final String TAG_PREFIX = "VCode.";

    private RuleUtil() {
    }

    public static String genTag(Class<?> clazz) {
        return TAG_PREFIX + clazz.getSimpleName();
    }

    public static String genTag(String name) {
        return TAG_PREFIX + name;
    }

    /**
     * Legal ids are a type letter (A, F, K, N or S) followed by at least one character, such as
     * "S10001" or "K-----1", or a number above 0 written in digits only, such as "123".
     */
    public static boolean isLegalModuleId(String moduleId) {
        if (TextUtils.isEmpty(moduleId)) {
            return false;
        }
        if (moduleId.length() > 1 && "AFKNS".indexOf(moduleId.charAt(0)) >= 0) {
            return true;
        }
        return TextUtils.isDigitsOnly(moduleId) && StringUtil.parse2Int(moduleId, 0) > 0;
    }
}
