/*
 * Keeps a per-module, per-day fuse flag that blocks a module's uploads, and a separate flag that
 * blocks only its file uploads. init registers for day-change callbacks and loads both flags for
 * the other module ids from PreferenceStores. A stored flag counts only if its saved date equals
 * today's date from DateSyncManager. countTraffic adds upload bytes to daily counters and trips a
 * fuse once a counter passes its configured limit. Setting a flag updates the in-memory map and
 * persists it with the date, and onAnotherDay clears both flags. The maps are created in init, so
 * init must run before any query.
 */
package com.vivo.vcodeimpl.event.alert;

import android.support.annotation.Keep;
import android.text.TextUtils;

import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.logcat.LogUtil;
import com.vivo.vcodecommon.net.NetworkUtils;
import com.vivo.vcodeimpl.TrackerConfigImpl;
import com.vivo.vcodeimpl.config.ConfigUtils;
import com.vivo.vcodeimpl.date.AnotherDayListener;
import com.vivo.vcodeimpl.date.DateSyncManager;
import com.vivo.vcodeimpl.dispatch.ModuleIdManager;
import com.vivo.vcodeimpl.storage.preference.PreferenceStores;
import com.vivo.vcodeimpl.util.JsonMapUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Keep
public class FuseManager implements AnotherDayListener {

    private static final String TAG = RuleUtil.genTag(FuseManager.class);
    /**
     * Maps a module id to whether all its uploads are fused today. A missing key reads as false.
     */
    private Map<String, Boolean> mIsFusingMap;
    /**
     * Maps a module id to whether its file uploads are fused today. A fully fused module is also
     * file-fused.
     */
    private Map<String, Boolean> mIsFileFusingMap;

    private static class InstanceHolder {
        private static final FuseManager INSTANCE = new FuseManager();
    }

    public static FuseManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private FuseManager() {
    }

    public void init() {
        DateSyncManager.getInstance().addAnotherDayListener(this);
        mIsFusingMap = new ConcurrentHashMap<>();
        mIsFileFusingMap = new ConcurrentHashMap<>();
        List<String> moduleIds = ModuleIdManager.getOtherModuleIds();
        if (moduleIds == null || moduleIds.isEmpty()) {
            return;
        }
        for (String moduleId : moduleIds) {
            if (RuleUtil.isLegalModuleId(moduleId)) {
                boolean isFuse = isFusingInternal(moduleId);
                mIsFusingMap.put(moduleId, isFuse);
                // A full fuse implies a file fuse, so the file flag is set to true without reading
                // its stored date.
                if (isFuse) {
                    mIsFileFusingMap.put(moduleId, true);
                } else {
                    mIsFileFusingMap.put(moduleId, isFileFusingInternal(moduleId));
                }
            }
        }
        LogUtil.d(TAG, "FuseManager init end");
    }

    /**
     * Checks the current module. An id that RuleUtil rejects is treated as fused, so it is
     * blocked.
     */
    public boolean isFusing() {
        String moduleId = ModuleIdManager.getCurrentModuleId();
        if (!RuleUtil.isLegalModuleId(moduleId)) {
            return true;
        }
        return isFusing(moduleId);
    }

    /**
     * For any module other than this one's own, a fuse on the own module also blocks it: the
     * result is true if either one is fused.
     */
    public boolean isFusing(String moduleId) {
        String selfModuleId = ModuleIdManager.getSelfModuleId();
        if (selfModuleId != null && !selfModuleId.equals(moduleId)) {
            return JsonMapUtils.getOrDefault(mIsFusingMap, selfModuleId, false)
                    || JsonMapUtils.getOrDefault(mIsFusingMap, moduleId, false);
        }
        return JsonMapUtils.getOrDefault(mIsFusingMap, moduleId, false);
    }

    /**
     * True when the module is fully fused or only its files are fused.
     */
    public boolean isFileFusing(String moduleId) {
        return isFusing(moduleId)
                || JsonMapUtils.getOrDefault(mIsFileFusingMap, moduleId, false);
    }

    /**
     * A stored fuse date counts only when it is today's date. An older date means the fuse has
     * lapsed.
     */
    private boolean isFusingInternal(String moduleId) {
        String fuseDate = PreferenceStores.fuseStore.getFuseDate(moduleId);
        if (!TextUtils.isEmpty(fuseDate)) {
            return fuseDate.equals(DateSyncManager.getInstance().getCurrentDate());
        }
        return false;
    }

    private boolean isFileFusingInternal(String moduleId) {
        String fileFuseDate = PreferenceStores.fuseStore.getFileFuseDate(moduleId);
        if (!TextUtils.isEmpty(fileFuseDate)) {
            return fileFuseDate.equals(DateSyncManager.getInstance().getCurrentDate());
        }
        return false;
    }

    /**
     * Writes only when the state changes. The saved date lets init restore the flag on the same
     * day.
     */
    private void setFusingInternal(String moduleId, boolean isFuse) {
        if (JsonMapUtils.getOrDefault(mIsFusingMap, moduleId, false) != isFuse) {
            LogUtil.i(TAG, "set fuse state: " + isFuse);

            mIsFusingMap.put(moduleId, isFuse);
            String currentDate = DateSyncManager.getInstance().getCurrentDate();
            PreferenceStores.fuseStore.saveFuseState(moduleId, currentDate, isFuse);
        }
    }

    private void setFileFusingInternal(String moduleId, boolean isFuse) {
        if (JsonMapUtils.getOrDefault(mIsFileFusingMap, moduleId, false) != isFuse) {
            LogUtil.i(TAG, "set file fuse state: " + isFuse);

            mIsFileFusingMap.put(moduleId, isFuse);
            String currentDate = DateSyncManager.getInstance().getCurrentDate();
            PreferenceStores.fuseStore.saveFileFuseState(moduleId, currentDate, isFuse);
        }
    }

    /**
     * Checks the stored date rather than the map, so a fuse already saved for today only logs a
     * message.
     */
    public void startFusing(String moduleId) {
        if (!isFusingInternal(moduleId)) {
            setFusingInternal(moduleId, true);
            LogUtil.w(TAG, "start fusing " + moduleId);
        } else {
            LogUtil.w(TAG, moduleId + " fusing has triggered");
        }
    }

    public void startFileFusing(String moduleId) {
        if (!isFileFusingInternal(moduleId)) {
            setFileFusingInternal(moduleId, true);
            LogUtil.w(TAG, "start file fusing " + moduleId);
        } else {
            LogUtil.w(TAG, moduleId + " file fusing has triggered");
        }
    }

    /**
     * Counts an upload's body into the module's bytes of the day, kept apart for events and files,
     * Wi-Fi and other networks, sent and failed. Passing the day's limit for its kind fuses the
     * module, or for files only its files.
     */
    public synchronized void countTraffic(String moduleId, long bytes, boolean success, boolean isFile) {
        boolean wifi = NetworkUtils.isWifi(TrackerConfigImpl.getInstance().getContext());
        // Key example for module "m": a failed file upload on mobile uses "m_file_mobile_fail",
        // and a successful event upload on Wi-Fi uses "m_event_wifi".
        String key = moduleId + (isFile ? "_file" : "_event") + (wifi ? "_wifi" : "_mobile")
                + (success ? "" : "_fail");
        long maxBytes;
        // The limit depends only on the network and the outcome. Files and events are counted
        // apart but checked against the same limit.
        if (success) {
            maxBytes = wifi ? ConfigUtils.getWifiMaxBytes(moduleId) : ConfigUtils.getMobileMaxBytes(moduleId);
        } else {
            maxBytes = wifi ? ConfigUtils.getWifiMaxFailBytes(moduleId) : ConfigUtils.getMobileMaxFailBytes(moduleId);
        }
        String currentDate = DateSyncManager.getInstance().getCurrentDate();
        // Read, add and save run under this method's lock, so two calls in this process can't both
        // add to the same old total. Example: with a limit of 1000 and 900 stored, a 150-byte
        // upload saves 1050 and trips the fuse.
        long total = PreferenceStores.fuseStore.getTraffic(key, currentDate) + bytes;
        PreferenceStores.fuseStore.saveTraffic(key, currentDate, total);
        // The check is strictly greater, so a total exactly at the limit does not fuse.
        if (total > maxBytes) {
            LogUtil.w(TAG, key + " traffic " + total + " over " + maxBytes);
            if (isFile) {
                startFileFusing(moduleId);
            } else {
                startFusing(moduleId);
            }
        }
    }

    @Override
    public void onAnotherDay(String currentDate) {
        LogUtil.i(TAG, "stop fusing on " + currentDate);
        List<String> moduleIds = ModuleIdManager.getOtherModuleIds();
        if (moduleIds == null || moduleIds.isEmpty()) {
            return;
        }
        for (String moduleId : moduleIds) {
            setFusingInternal(moduleId, false);
            setFileFusingInternal(moduleId, false);
        }
    }
}
