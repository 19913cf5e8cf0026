package com.vivo.vcodeimpl.config;

import android.content.Context;
import android.os.Bundle;
import android.os.StatFs;
import android.text.TextUtils;

import com.vivo.vcode.bean.ModuleInfo;
import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.logcat.LogUtil;
import com.vivo.vcodeimpl.config.ModuleConfig.EventConfig;
import com.vivo.vcodeimpl.dispatch.TaskExecutor;
import com.vivo.vcodeimpl.event.quality.QualityManager;
import com.vivo.vcodeimpl.json.JsonHelper;
import com.vivo.vcodeimpl.net.HttpUtils;
import com.vivo.vcodeimpl.net.RequestConfigDto;
import com.vivo.vcodeimpl.util.CommonParamsUtils;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds each registered module's config. A module starts with its stored config (the last one the
 * server sent), or with the defaults until the server has sent one. Configs are asked for at
 * {@code <vcode_server_url meta-data>/config}, at most once an hour per module, on the task thread.
 */
public final class ConfigCenter {
    private static final String TAG = RuleUtil.genTag(ConfigCenter.class);
    private static final String KEY_SERVER_URL = "vcode_server_url";
    /**
     * One hour: 60 * 60 * 1000 = 3,600,000 ms.
     */
    private static final long REQUEST_INTERVAL_MILLIS = 60 * 60 * 1000L;
    /**
     * 300 * 1024 * 1024 = 314,572,800 bytes.
     */
    private static final long MIN_FREE_BYTES = 300L * 1024 * 1024;

    /**
     * Written by initConfig and by requestConfig on the task thread, and read from callers'
     * threads, so all three are concurrent.
     */
    private final Map<String, ModuleConfig> mConfigs = new ConcurrentHashMap<>();
    // Modules holding a config that came from the server, now or in an earlier run.
    private final Set<String> mUpdatedModules = ConcurrentHashMap.newKeySet();
    private final Map<String, Long> mRequestTimes = new ConcurrentHashMap<>();
    /**
     * Set by init. requestConfig and isStorageSufficient read it, so init must run before either.
     */
    private Context mContext;
    private boolean mLoadStored;

    private static class InstanceHolder {
        private static final ConfigCenter INSTANCE = new ConfigCenter();
    }

    public static ConfigCenter getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private ConfigCenter() {
    }

    /**
     * @param loadStored whether initConfig starts a module from its stored config
     */
    public void init(Context context, boolean loadStored) {
        mContext = context;
        mLoadStored = loadStored;
        // A second init makes every module start over. Its config is loaded again by initConfig,
        // and it may ask the server again at once.
        mConfigs.clear();
        mUpdatedModules.clear();
        mRequestTimes.clear();
    }

    /**
     * Gives the module its stored config, or the default one; a module that has a config keeps it.
     */
    public void initConfig(ModuleInfo moduleInfo) {
        String moduleId = moduleInfo.getModuleId();
        // A config that is already held, even one just taken from the server, is never replaced by
        // the stored or default one.
        if (mConfigs.containsKey(moduleId)) {
            return;
        }
        ModuleConfig config = null;
        if (mLoadStored) {
            // Stored names are encrypted as the server's are, so the stored JSON is read as cloud
            // JSON.
            config = ConfigUtils.jsonToModuleConfig(EventConfigStore.load(moduleId), true);
        }
        if (config != null) {
            // A config read from storage counts as updated, so hasUpdatedConfig is true from the
            // start of the run.
            mUpdatedModules.add(moduleId);
            LogUtil.d(TAG, "initConfig stored config " + moduleId);
        } else {
            config = new ModuleConfig(moduleId);
            LogUtil.d(TAG, "initConfig default config " + moduleId);
        }
        mConfigs.put(moduleId, config);
    }

    public ModuleConfig getModuleConfig(String moduleId) {
        // ConcurrentHashMap throws on a null key, so null is answered here. hasUpdatedConfig does
        // the same.
        if (moduleId == null) {
            return null;
        }
        return mConfigs.get(moduleId);
    }

    public EventConfig getEventConfig(String moduleId, String eventId) {
        ModuleConfig config = getModuleConfig(moduleId);
        // Null when the module has no config or no events. The first event with a matching id
        // wins.
        if (config == null || config.getEventConfigs() == null) {
            return null;
        }
        for (EventConfig eventConfig : config.getEventConfigs()) {
            if (TextUtils.equals(eventConfig.getEventId(), eventId)) {
                return eventConfig;
            }
        }
        return null;
    }

    public boolean hasUpdatedConfig(String moduleId) {
        return moduleId != null && mUpdatedModules.contains(moduleId);
    }

    /**
     * Asks the server for the module's config on the task thread, unless ConfigUtils forbids it or
     * the module was asked for it less than an hour ago (whatever the answer was). Events reported
     * before the answer arrives see the config held now.
     */
    public void syncConfigFromServer(final ModuleInfo moduleInfo) {
        if (moduleInfo == null || !ConfigUtils.canRequestConfig(moduleInfo.getModuleId())) {
            return;
        }
        String moduleId = moduleInfo.getModuleId();
        long now = System.currentTimeMillis();
        // The check and the put share one lock, so two calls at once send one request. The time is
        // taken before the request, so a failed request also waits an hour. For example, a request
        // at 10:00 blocks calls until 11:00. A clock set back also blocks until it passes last + 1
        // hour again.
        synchronized (mRequestTimes) {
            Long last = mRequestTimes.get(moduleId);
            if (last != null && now - last < REQUEST_INTERVAL_MILLIS) {
                return;
            }
            mRequestTimes.put(moduleId, now);
        }
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                requestConfig(moduleInfo);
            }
        });
    }

    private void requestConfig(ModuleInfo moduleInfo) {
        String moduleId = moduleInfo.getModuleId();
        // Without the meta-data, nothing is requested and no quality result is given, and this
        // module's hour is still used up.
        Bundle metaData = mContext.getApplicationInfo().metaData;
        String serverUrl = metaData == null ? null : metaData.getString(KEY_SERVER_URL);
        if (TextUtils.isEmpty(serverUrl)) {
            LogUtil.w(TAG, "no " + KEY_SERVER_URL + " meta-data, can not request config");
            return;
        }
        RequestConfigDto dto = new RequestConfigDto();
        CommonParamsUtils.fillRequestConfig(dto);
        dto.setMid(moduleId);
        dto.setMvs(moduleInfo.getVersionCode());
        String body = new JsonHelper<>(RequestConfigDto.class).build().toJson(dto);
        String response = HttpUtils.post(serverUrl + "/config", body.getBytes(StandardCharsets.UTF_8),
                "application/json");
        if (response == null) {
            // HttpUtils gives null for every kind of failure, so it counts as "other"
            LogUtil.w(TAG, "request config failed " + moduleId);
            QualityManager.getInstance().onConfigResult(moduleId, 6);
            return;
        }
        ModuleConfig config;
        try {
            config = ConfigUtils.jsonToModuleConfig(new JSONObject(response), true);
        } catch (JSONException e) {
            LogUtil.e(TAG, "parse config error " + moduleId, e);
            // 4 is a response that is not JSON.
            QualityManager.getInstance().onConfigResult(moduleId, 4);
            return;
        }
        // An answer that is not for this module is refused, just like no config at all (3).
        if (config == null || !moduleId.equals(config.getModuleId())) {
            LogUtil.w(TAG, "no config for " + moduleId + " in response");
            QualityManager.getInstance().onConfigResult(moduleId, 3);
            return;
        }
        // The config is stored before it goes in memory, so the next run starts from it.
        EventConfigStore.save(config);
        mConfigs.put(moduleId, config);
        mUpdatedModules.add(moduleId);
        QualityManager.getInstance().onConfigResult(moduleId, 0);
        LogUtil.i(TAG, "config updated " + moduleId);
    }

    /**
     * False when less than 300M is left for the app's files (the files folder's StatFs).
     */
    public boolean isStorageSufficient() {
        // StatFs reads the file system that holds the files folder.
        return new StatFs(mContext.getFilesDir().getPath()).getAvailableBytes() >= MIN_FREE_BYTES;
    }
}
