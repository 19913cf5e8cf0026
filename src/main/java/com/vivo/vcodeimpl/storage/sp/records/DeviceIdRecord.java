/*
 * Two strings kept in the "vcode_device" prefs file through PrefsManager: the getters give "" when
 * nothing was saved, and the setters write with apply(), so the file is among those flushed by
 * PrefsManager.onKillProcess.
 */
package com.vivo.vcodeimpl.storage.sp.records;

import com.vivo.vcodeimpl.storage.prefs.PrefsManager;

/**
 * The device id and ufsid kept once read, so later runs need not read them again.
 */
public final class DeviceIdRecord {

    private static final String NAME = "vcode_device";
    private static final String KEY_DEVICE_ID = "did";
    private static final String KEY_UFSID = "ufsid";

    private DeviceIdRecord() {
    }

    public static String getDeviceId() {
        return PrefsManager.get(NAME).getString(KEY_DEVICE_ID, "");
    }

    /**
     * Saving null removes the key in SharedPreferences, after which getDeviceId gives "" again.
     */
    public static void saveDeviceId(String deviceId) {
        PrefsManager.get(NAME).edit().putString(KEY_DEVICE_ID, deviceId).apply();
    }

    public static String getUfsid() {
        return PrefsManager.get(NAME).getString(KEY_UFSID, "");
    }

    public static void saveUfsid(String ufsid) {
        PrefsManager.get(NAME).edit().putString(KEY_UFSID, ufsid).apply();
    }
}
