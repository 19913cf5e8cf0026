package com.vivo.vcodecommon.module;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.vivo.vcode.bean.ModuleInfo;
import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.logcat.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the shared helper library's ModuleUtil (outside code, not in this repo): modules
 * named in apps' manifest meta-data ("vcode_module_id", "vcode_module_type", default type 1) and
 * the three built-in modules.
 */
public final class ModuleUtil {
    private static final String TAG = RuleUtil.genTag(ModuleUtil.class);
    private static final String KEY_MODULE_ID = "vcode_module_id";
    private static final String KEY_MODULE_TYPE = "vcode_module_type";
    private static final int TYPE_DEFAULT = 1;
    private static final int TYPE_NO_NET = 2;

    /**
     * The host app's package, kept from the last call that is given a context; the built-in
     * modules belong to it.
     */
    private static String sPackageName;

    private ModuleUtil() {
    }

    public static String getMyModuleId(Context context) {
        sPackageName = context.getPackageName();
        return getModuleId(context.getApplicationInfo().metaData);
    }

    /**
     * The app's own module, or null when its meta-data names none.
     */
    public static ModuleInfo getMyModuleInfo(Context context) {
        sPackageName = context.getPackageName();
        return buildModuleInfo(context.getPackageManager(), context.getApplicationInfo());
    }

    /**
     * The modules of installed apps whose meta-data gives them the no-net type (2).
     */
    public static List<ModuleInfo> loadNoNetModuleList(Context context) {
        sPackageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        List<ModuleInfo> modules = new ArrayList<>();
        for (ApplicationInfo app : pm.getInstalledApplications(PackageManager.GET_META_DATA)) {
            if (app.metaData == null || app.metaData.getInt(KEY_MODULE_TYPE, TYPE_DEFAULT) != TYPE_NO_NET) {
                continue;
            }
            ModuleInfo info = buildModuleInfo(pm, app);
            if (info != null) {
                modules.add(info);
            }
        }
        return modules;
    }

    public static ModuleInfo getFWInitModuleInfo() {
        return new ModuleInfo("F-----1", 3, sPackageName, "1", "1");
    }

    public static ModuleInfo getNTInitModuleInfo() {
        return new ModuleInfo("N-----1", 4, sPackageName, "1", "1");
    }

    public static ModuleInfo getKNInitModuleInfo() {
        return new ModuleInfo("K-----1", 5, sPackageName, "1", "1");
    }

    /**
     * The meta-data value as text; a number written in the manifest comes back as an Integer.
     */
    private static String getModuleId(Bundle metaData) {
        if (metaData == null) {
            return null;
        }
        Object id = metaData.get(KEY_MODULE_ID);
        return id == null ? null : String.valueOf(id);
    }

    private static ModuleInfo buildModuleInfo(PackageManager pm, ApplicationInfo app) {
        String moduleId = getModuleId(app.metaData);
        if (moduleId == null) {
            return null;
        }
        int type = app.metaData.getInt(KEY_MODULE_TYPE, TYPE_DEFAULT);
        String versionCode = null;
        String versionName = null;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(app.packageName, 0);
            versionCode = String.valueOf(packageInfo.versionCode);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e(TAG, "package info of " + app.packageName + " not found");
        }
        return new ModuleInfo(moduleId, type, app.packageName, versionCode, versionName);
    }
}
