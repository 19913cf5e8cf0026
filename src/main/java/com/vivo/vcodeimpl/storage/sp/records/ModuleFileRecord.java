/*
 * One long in the "vcode_module_file" prefs file, read as 0 when absent and written with apply()
 * through PrefsManager, which records the file so that it is flushed when the process is killed.
 */
package com.vivo.vcodeimpl.storage.sp.records;

import com.vivo.vcodeimpl.storage.prefs.PrefsManager;

/**
 * When the data-event file folder was last cleaned (ms, 0 if never).
 */
public final class ModuleFileRecord {

    private static final String NAME = "vcode_module_file";
    private static final String KEY_LAST_CLEAN_TIME = "last_clean_time";

    private ModuleFileRecord() {
    }

    public static long getLastCleanTime() {
        return PrefsManager.get(NAME).getLong(KEY_LAST_CLEAN_TIME, 0L);
    }

    public static void saveLastCleanTime(long time) {
        PrefsManager.get(NAME).edit().putLong(KEY_LAST_CLEAN_TIME, time).apply();
    }
}
