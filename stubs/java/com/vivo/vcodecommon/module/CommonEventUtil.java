package com.vivo.vcodecommon.module;

/**
 * Stand-in for the shared helper library's CommonEventUtil (outside code, not in this repo): ids of
 * the events every module reports.
 */
public final class CommonEventUtil {

    private CommonEventUtil() {
    }

    /**
     * The id of the module's usage-duration event, e.g. "S10001|duration".
     */
    public static String getDurationEventId(String moduleId) {
        return moduleId + "|duration";
    }
}
