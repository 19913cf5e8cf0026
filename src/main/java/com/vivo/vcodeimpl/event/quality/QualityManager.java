package com.vivo.vcodeimpl.event.quality;

import android.content.SharedPreferences;

import com.vivo.vcode.bean.SingleEvent;
import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.logcat.LogUtil;
import com.vivo.vcodecommon.net.NetworkUtils;
import com.vivo.vcodeimpl.TrackerConfigImpl;
import com.vivo.vcodeimpl.TrackerImpl;
import com.vivo.vcodeimpl.date.AnotherDayListener;
import com.vivo.vcodeimpl.date.DateSyncManager;
import com.vivo.vcodeimpl.event.quality.bean.QualityEventInfo;
import com.vivo.vcodeimpl.storage.prefs.PrefsManager;
import com.vivo.vcodeimpl.util.GsonUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts what happens to each module's events into one QualityEventInfo per module and day, kept
 * in SharedPreferences. Each day's counts are reported once as a single event of the module
 * (event id {@link #EVENT_ID}, the counts as JSON in the param "quality"): when the day changes,
 * or at init when the stored counts are of an earlier day. Counting then starts afresh.
 */
public final class QualityManager implements AnotherDayListener {

    private static final String TAG = RuleUtil.genTag(QualityManager.class);

    public static final String EVENT_ID = "vcode_quality";
    private static final String PARAM_QUALITY = "quality";

    private static final String PREFS_NAME = "vcode_quality";
    private static final String KEY_DATE = "date";
    /**
     * Each module is stored under this prefix plus its id, for example "m_123" for module "123".
     */
    private static final String KEY_MODULE = "m_";

    private final Object mLock = new Object();
    /**
     * This map is guarded by mLock. init and reportAll replace it whole instead of changing it.
     */
    private Map<String, QualityEventInfo> mInfos = new HashMap<>();

    private QualityManager() {
    }

    private static class InstanceHolder {
        private static final QualityManager INSTANCE = new QualityManager();
    }

    public static QualityManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Loads the stored counts, which replace those held in memory.
     */
    public void init() {
        DateSyncManager.getInstance().addAnotherDayListener(this);
        SharedPreferences prefs = PrefsManager.get(PREFS_NAME);
        Map<String, QualityEventInfo> stored = new HashMap<>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            // The date key and values that are not strings are skipped here.
            if (entry.getKey().startsWith(KEY_MODULE) && entry.getValue() instanceof String) {
                stored.put(entry.getKey().substring(KEY_MODULE.length()),
                        GsonUtils.fromJson((String) entry.getValue(), QualityEventInfo.class));
            }
        }
        synchronized (mLock) {
            // The loaded counts replace the memory map whole, so counts made before init are
            // dropped.
            mInfos = stored;
        }
        String currentDate = DateSyncManager.getInstance().getCurrentDate();
        // A first run has no stored date, so "" never matches. Whatever is stored is then
        // reported, and the date is written.
        if (!currentDate.equals(prefs.getString(KEY_DATE, ""))) {
            reportAll(currentDate);
        }
        LogUtil.d(TAG, "QualityManager init, modules: " + stored.size());
    }

    @Override
    public void onAnotherDay(String currentDate) {
        reportAll(currentDate);
    }

    public void onEventTrigger(String moduleId) {
        synchronized (mLock) {
            // A new info object joins mInfos only through saveLocked, so an unknown code leaves no
            // empty entry behind.
            QualityEventInfo info = getInfoLocked(moduleId);
            info.incrementSessionCount();
            // Every change is written at once, and apply writes to disk asynchronously.
            saveLocked(moduleId, info);
        }
    }

    public void onDiscard(String moduleId, int code) {
        onDiscard(moduleId, code, 1);
    }

    /**
     * A code DiscardInfo does not know counts nothing.
     */
    public void onDiscard(String moduleId, int code, long count) {
        synchronized (mLock) {
            QualityEventInfo info = getInfoLocked(moduleId);
            // When increment returns false nothing changed, so nothing is saved.
            if (info.getDiscardInfo().increment(code, count)) {
                saveLocked(moduleId, info);
            } else {
                LogUtil.w(TAG, "unknown discard code " + code);
            }
        }
    }

    public void onParamFailed(String moduleId, int code, long count) {
        synchronized (mLock) {
            QualityEventInfo info = getInfoLocked(moduleId);
            if (info.getParamFailureInfo().increment(code, count)) {
                saveLocked(moduleId, info);
            } else {
                LogUtil.w(TAG, "unknown param failure code " + code);
            }
        }
    }

    /**
     * Counts a config request's result, a ConfigFailureInfo code (0 is success).
     */
    public void onConfigResult(String moduleId, int code) {
        synchronized (mLock) {
            QualityEventInfo info = getInfoLocked(moduleId);
            // The result of increment is not checked. An unknown code counts nothing, but the info
            // is still saved.
            info.getConfigFailureInfo().increment(code, 1);
            saveLocked(moduleId, info);
        }
    }

    /**
     * Counts an upload's bytes into the usage of the network it went over (files as file traffic,
     * events as upload traffic) and, when it failed, an upload failure of unknown cause.
     */
    public void onUpload(String moduleId, long bytes, boolean success, boolean isFile) {
        // The network is checked outside the lock, so the type counted is the one seen when
        // onUpload runs.
        boolean wifi = NetworkUtils.isWifi(TrackerConfigImpl.getInstance().getContext());
        synchronized (mLock) {
            QualityEventInfo info = getInfoLocked(moduleId);
            (wifi ? info.getWifiUsage() : info.getMobileUsage()).increment(isFile ? 4 : 0, bytes);
            if (!success) {
                info.getUploadFailureInfo().increment(5, 1);
            }
            saveLocked(moduleId, info);
        }
    }

    /**
     * The module's counts, or new ones that saveLocked adds.
     */
    private QualityEventInfo getInfoLocked(String moduleId) {
        QualityEventInfo info = mInfos.get(moduleId);
        if (info == null) {
            info = new QualityEventInfo();
            info.setModuleId(moduleId);
            // The start time is the wall-clock time of the module's first count of the day.
            info.setStartTime(System.currentTimeMillis());
        }
        return info;
    }

    private void saveLocked(String moduleId, QualityEventInfo info) {
        mInfos.put(moduleId, info);
        PrefsManager.get(PREFS_NAME).edit().putString(KEY_MODULE + moduleId, GsonUtils.toJson(info)).apply();
    }

    /**
     * Takes every module's counts, stores the new day with none, and reports what was taken; the
     * reports go out of the lock, as reporting counts a trigger of its own.
     */
    private void reportAll(String currentDate) {
        Map<String, QualityEventInfo> infos;
        synchronized (mLock) {
            infos = mInfos;
            mInfos = new HashMap<>();
            // SharedPreferences applies clear before the other edits in the same editor whatever
            // the call order, so the new date survives the clear.
            PrefsManager.get(PREFS_NAME).edit().clear().putString(KEY_DATE, currentDate).apply();
        }
        for (Map.Entry<String, QualityEventInfo> entry : infos.entrySet()) {
            LogUtil.i(TAG, "report quality of " + entry.getKey());
            HashMap<String, String> params = new HashMap<>(1);
            params.put(PARAM_QUALITY, GsonUtils.toJson(entry.getValue()));
            // Each report is itself a trigger, so it counts into the new day's fresh info.
            TrackerImpl.getInstance().onSingleEvent(
                    new SingleEvent(entry.getKey(), EVENT_ID, System.currentTimeMillis(), 0, params));
        }
    }
}
