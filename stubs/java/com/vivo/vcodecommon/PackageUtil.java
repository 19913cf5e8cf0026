package com.vivo.vcodecommon;

import android.content.Context;
import android.content.pm.PackageManager;

import com.vivo.vcodecommon.logcat.LogUtil;

/**
 * Stand-in for the shared helper library's PackageUtil (outside code, not in this repo).
 */
public final class PackageUtil {
    private static final String TAG = RuleUtil.genTag(PackageUtil.class);

    private PackageUtil() {
    }

    /**
     * The app's version code from its PackageInfo, or -1 when the package can't be read.
     */
    public static int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e(TAG, "getAppVersionCode error " + e);
            return -1;
        }
    }
}
