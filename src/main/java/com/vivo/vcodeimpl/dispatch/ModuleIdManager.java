/*
 * Static registry of the modules this process tracks: ModuleInfo by id, plus one list of built-in
 * ids (three fixed ones) and one of all other ids. init loads the process's own module from its
 * meta-data. Only in the engine process does it also load the no-network module list, the three
 * built-in modules and a compat id table from an asset JSON file. EventRouter reads these lists to
 * create configs, databases and scheduled tasks. getReportType maps a module id to a numeric
 * report type using, in order, the loaded module type, the id's first letter, the compat table and
 * a numeric parse.
 */
package com.vivo.vcodeimpl.dispatch;

import android.content.Context;
import android.text.TextUtils;

import com.vivo.vcode.bean.ModuleInfo;
import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.StringUtil;
import com.vivo.vcodecommon.io.IoUtil;
import com.vivo.vcodecommon.logcat.LogUtil;
import com.vivo.vcodecommon.module.ModuleUtil;
import com.vivo.vcodeimpl.TrackerConfigImpl;
import com.vivo.vcodeimpl.bean.FilterList;
import com.vivo.vcodeimpl.util.GsonUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Desc: 统一管理moduleId及每个moduleId对应的moduleInfo
 */
public class ModuleIdManager {
    private static final String TAG = RuleUtil.genTag("ModuleIdManager");
    /**
     * Set only by loadSelfModuleId, and only when the meta-data gives a legal id. If it stays
     * null, loadAllModules registers nothing else.
     */
    private static ModuleInfo selfModuleInfo;
    /**
     * Keyed by module id, so a later addModule with the same id replaces the stored info.
     */
    private static Map<String, ModuleInfo> moduleInfos = new ConcurrentHashMap<>();
    private static List<String> otherModuleIds = new ArrayList<>(1);
    private static List<String> builtInModuleIds = new ArrayList<>(3);
    // AIEngine兼容的logSystem的id类型数据
    private static FilterList compatModuleIds;
    private static final Object lock = new Object();

    public static void init() {
        loadAllModules();
        loadCompatModuleIds();
        LogUtil.d(TAG, "ModuleIdManager init");
    }

    public static void addModule(ModuleInfo moduleInfo) {
        if (moduleInfo == null) return;
        LogUtil.d(TAG, " addModule " + moduleInfo);
        String moduleId = moduleInfo.getModuleId();
        if (!RuleUtil.isLegalModuleId(moduleId)) {
            LogUtil.d(TAG, "add module, illegal moduleId " + moduleId);
            return;
        }
        // isBuiltInModuleId picks the list, and each id is added to it at most once. A duplicate
        // only replaces the map entry.
        synchronized (lock) {
            if (isBuiltInModuleId(moduleId)) {
                if (!builtInModuleIds.contains(moduleId)) {
                    builtInModuleIds.add(moduleId);
                }
            } else {
                if (!otherModuleIds.contains(moduleId)) {
                    otherModuleIds.add(moduleId);
                }
            }
        }
        moduleInfos.put(moduleId, moduleInfo);
    }

    public static List<String> getOtherModuleIds() {
        synchronized (lock) {
            // Returns a read-only copy, so callers iterating it are unaffected by later addModule
            // calls.
            return Collections.unmodifiableList(new ArrayList<>(otherModuleIds));
        }
    }

    public static String getSelfModuleId() {
        if (selfModuleInfo == null) return null;
        return selfModuleInfo.getModuleId();
    }

    /**
     * Falls back to the first non-built-in id when the process has no module of its own, and
     * returns null when neither exists.
     */
    public static String getCurrentModuleId() {
        if (selfModuleInfo != null) {
            return selfModuleInfo.getModuleId();
        }
        if (otherModuleIds.size() > 0) {
            return otherModuleIds.get(0);
        }
        return null;
    }

    public static ModuleInfo getModuleInfo(String moduleId) {
        if (moduleId == null) {
            return null;
        }
        return moduleInfos.get(moduleId);
    }

    /**
     * 1.加载自有模块id
     * 2.AIEngine进程中加载无网模块id及内置模块id
     */
    private static void loadAllModules() {
        Context context = TrackerConfigImpl.getInstance().getContext();
        // 1.加载自有模块id
        loadSelfModuleId();
        // 2.加载无网模块id及内置模块id
        if (selfModuleInfo != null) {
            // Outside the engine process only the self module is registered.
            boolean isAiEngine = "com.vivo.aiengine".equals(context.getPackageName());
            if (!isAiEngine) {
                return;
            }
            List<ModuleInfo> moduleList = ModuleUtil.loadNoNetModuleList(context);
            if (moduleList == null || moduleList.size() == 0) {
                // do nothing
            } else {
                for (ModuleInfo moduleInfo : moduleList) {
                    if (moduleInfo != null) {
                        LogUtil.d(TAG, "moduleInfo = " + moduleInfo);
                        addModule(moduleInfo);
                    }
                }
            }
            // The three built-in modules are added after the no-network list, and addModule skips
            // any null result.
            addModule(ModuleUtil.getFWInitModuleInfo());
            addModule(ModuleUtil.getNTInitModuleInfo());
            addModule(ModuleUtil.getKNInitModuleInfo());
        }
    }

    private static void loadSelfModuleId() {
        LogUtil.d(TAG, "loadSelfModuleId");
        Context context = TrackerConfigImpl.getInstance().getContext();
        ModuleInfo moduleInfo = ModuleUtil.getMyModuleInfo(context);
        LogUtil.d(TAG, "moduleInfo = " + moduleInfo);
        // A missing or illegal id leaves selfModuleInfo null.
        if (moduleInfo == null || !RuleUtil.isLegalModuleId(moduleInfo.getModuleId())) {
            LogUtil.i(TAG, "has no module meta-data!!!");
            return;
        }
        selfModuleInfo = moduleInfo;
        addModule(moduleInfo);
        LogUtil.d(TAG, "load self module success! " + moduleInfo);
    }

    /**
     * Only these three exact ids count as built-in, so another id with the same first letter does
     * not.
     */
    public static boolean isBuiltInModuleId(String moduleId) {
        return "F-----1".equals(moduleId)
                || "K-----1".equals(moduleId)
                || "N-----1".equals(moduleId);
    }

    public static List<String> getBuiltInModuleIds() {
        return builtInModuleIds;
    }

    /**
     * Types 3, 4 and 5 select the F, N and K built-in ids, and any other type gives null.
     */
    public static ModuleInfo getBuiltInModuleInfo(int type) {
        switch (type) {
            case 3:
                return moduleInfos.get("F-----1");
            case 4:
                return moduleInfos.get("N-----1");
            case 5:
                return moduleInfos.get("K-----1");

        }
        return null;
    }

    public static String getBuiltInModuleIdPrefix(int reportType) {
        // Maps a report type to an id prefix, matching the letter branch of getReportType: for
        // example, 1 gives K, and a legal id starting with K gives 1. Unmapped types give
        // "unknown".
        switch (reportType) {
            case 1:
                return "K";
            case 2:
                return "N";
            case 3:
                return "F";
            case 4:
                return "A";
            case 5:
                return "S";
        }
        return "unknown";
    }

    public static int getReportType(String moduleId) {
        // 优先根据已加载模块的类型判断上报类型
        ModuleInfo info = getModuleInfo(moduleId);
        // A loaded module's type takes precedence over its id letters: for example, type 5 yields
        // 1, the same result as an id starting with K.
        if (info != null) {
            // 模块类型 3:FW, 4:NT, 5:KN 分别对应上报类型 3, 2, 1
            switch (info.getType()) {
                case 3:
                    return 3;
                case 4:
                    return 2;
                case 5:
                    return 1;
            }
        }
        // 根据moduleId首字母判断
        if (RuleUtil.isLegalModuleId(moduleId)) {
            char typeId = moduleId.charAt(0);
            if (typeId == 'A') {
                return 4;
            } else if (typeId == 'F') {
                return 3;
            } else if (typeId == 'K') {
                return 1;
            } else if (typeId == 'N') {
                return 2;
            } else if (typeId == 'S') {
                return 5;
            }

            int reportType = getCompatReportType(moduleId);
            // The table returns 0 when it has no match, so the code moves on to the numeric check.
            if (reportType != 0) {
                return reportType;

            }
            if (StringUtil.parse2Int(moduleId, 0) != 0) {
                // 可解析为非0整数的moduleId归为App类型
                return 4;
            }
        }
        LogUtil.e(TAG, StringUtil.concat("invalid module id: ", moduleId));
        return 0;
    }


    private static int getCompatReportType(String moduleId) {
        // 从AIEngine兼容的logSystem id数据中查找上报类型
        if (compatModuleIds == null) {
            return 0;
        }
        return compatModuleIds.matchLevel(moduleId);
    }

    /**
     * 读取AIEngine兼容logSystem的数据文件，用于转数字类型的id
     */
    private static void loadCompatModuleIds() {
        // 只有AIEngine进程才读取该资源
        boolean isAiEngine = "com.vivo.aiengine".equalsIgnoreCase(TrackerConfigImpl.getInstance().getContext().getPackageName());
        if (!isAiEngine) {
            return;
        }
        String jsonStr = readAssetFile("logsystemids.json");
        // readAssetFile returns null on a read error, and isEmpty covers both null and empty text.
        if (TextUtils.isEmpty(jsonStr)) {
            return;
        }
        try {
            compatModuleIds = GsonUtils.fromJson(jsonStr, FilterList.class);
            LogUtil.i(TAG, "compat moduleIds = " + compatModuleIds);
        } catch (Exception e) {
            LogUtil.e(TAG, "parse compat modules id error " + e);
        }
    }

    /**
     * 读取assets目录下的资源文件内容。
     */
    private static String readAssetFile(String fileName) {
        InputStream inputStream = null;
        BufferedReader bufferedReader = null;
        try {
            inputStream = TrackerConfigImpl.getInstance().getContext().getAssets().open(fileName);
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            StringBuilder builder = new StringBuilder();
            while ((line = bufferedReader.readLine()) != null) {
                // Every line gets a trailing newline and the last one is removed afterwards, so
                // lines a and b come back as a, newline, b, with the original line terminators
                // replaced by newlines.
                builder.append(line).append("\n");
            }
            if (builder.length() != 0) {
                // 去掉最后一个\n
                builder.deleteCharAt(builder.length() - 1);
            }
            return builder.toString();
        } catch (IOException e) {
            LogUtil.e(TAG, "load assets file error " + e);
        } finally {
            IoUtil.closeQuietly(inputStream);
            IoUtil.closeQuietly(bufferedReader);
        }
        // Reached only after an IOException, in which case callers get null.
        return null;
    }
}
