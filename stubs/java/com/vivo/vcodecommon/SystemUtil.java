package com.vivo.vcodecommon;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;

import com.vivo.vcodecommon.logcat.LogUtil;

import java.util.List;

/**
 * Stand-in for the shared helper library's SystemUtil (outside code, not in this repo): device and
 * build values from android.os.Build, system properties and system services.
 */
public final class SystemUtil {
    private static final String TAG = RuleUtil.genTag(SystemUtil.class);

    private SystemUtil() {
    }

    public static String getSystemProperties(String key, String defaultValue) {
        return SystemProperties.get(key, defaultValue);
    }

    public static String getAndroidVer() {
        return Build.VERSION.RELEASE;
    }

    public static String getModelName() {
        return Build.MODEL;
    }

    public static String getPDName() {
        return Build.PRODUCT;
    }

    /**
     * The device's sales region, "N" when none is set.
     */
    public static String getCountryCode() {
        return SystemProperties.get("vcode.country_code", "N");
    }

    /**
     * A device with a sales region set other than "N" is sold overseas.
     */
    public static boolean isOversea() {
        return !"N".equals(getCountryCode());
    }

    public static String getSoftwareVersion() {
        return SystemProperties.get("ro.build.version.incremental", "");
    }

    public static String getRomVersion() {
        return SystemProperties.get("vcode.rom_version", "");
    }

    public static String getCustomName() {
        return SystemProperties.get("vcode.custom_name", "unknown");
    }

    /**
     * The storage's unique id, "" when the device does not publish one.
     */
    public static String getUfsid() {
        return SystemProperties.get("vcode.ufsid", "");
    }

    /**
     * Milliseconds since boot, as text.
     */
    public static String getElapsedTime() {
        return String.valueOf(SystemClock.elapsedRealtime());
    }

    /**
     * The name of the running process whose pid is this one's, or null when it is not listed.
     */
    public static String getProcessName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return null;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return null;
        }
        int pid = Process.myPid();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.pid == pid) {
                return process.processName;
            }
        }
        return null;
    }

    /**
     * The device's IMEI, or null without a phone or without the permission to read it.
     */
    public static String getImei(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return null;
        }
        try {
            return tm.getImei();
        } catch (SecurityException e) {
            LogUtil.w(TAG, "getImei no permission " + e.getMessage());
            return null;
        }
    }
}
