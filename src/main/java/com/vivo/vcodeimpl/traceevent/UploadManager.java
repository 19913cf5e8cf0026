package com.vivo.vcodeimpl.traceevent;

import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.logcat.LogUtil;
import com.vivo.vcodeimpl.config.ConfigCenter;
import com.vivo.vcodeimpl.config.ConfigUtils;
import com.vivo.vcodeimpl.config.ModuleConfig;
import com.vivo.vcodeimpl.net.HttpUtils;
import com.vivo.vcodeimpl.trace.db.TraceEventStore;
import com.vivo.vcodeimpl.trace.entity.TraceEntity;
import com.vivo.vcodeimpl.util.CommonParamsUtils;
import com.vivo.vcodeimpl.util.GsonUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Saves trace events into {@link TraceEventStore} and posts them, with the module's common
 * params, to the module's path URLs. The events of a module carry one session id until the module
 * is released.
 */
public final class UploadManager {
    private static final String TAG = RuleUtil.genTag(UploadManager.class);

    /**
     * A plain HashMap, guarded by the synchronized prepare and onRelease.
     */
    private final Map<String, String> sessionIds = new HashMap<>();

    private UploadManager() {
    }

    private static class InstanceHolder {
        private static final UploadManager INSTANCE = new UploadManager();
    }

    public static UploadManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void initDb(String moduleId) {
        TraceEventStore.getInstance().initTable(moduleId);
    }

    public void saveDelayEvent(TraceEntity entity) {
        // Prepared before the insert, so stored rows carry the session id and net limit.
        prepare(entity);
        TraceEventStore.getInstance().insertEntity(entity);
    }

    /**
     * Posts the event at once; if it cannot be sent it is stored and goes with the delay events.
     */
    public void reportImmediateEvent(TraceEntity entity) {
        // Prepared before the post so the fallback insert stores the same session id as the failed
        // post.
        prepare(entity);
        String moduleId = entity.getModuleId();
        if (ConfigUtils.canReport(moduleId)
                && post(moduleId, getModule(moduleId).getPathRealUrl(), Collections.singletonList(entity))) {
            return;
        }
        LogUtil.w(TAG, "report immediate trace failed, save it " + entity.getEventId());
        TraceEventStore.getInstance().insertEntity(entity);
    }

    /**
     * Uploads one batch of the module's stored events, deletes them once the server took them and
     * lets the store trim its table when the upload failed.
     *
     * @param force not read: the stores call with false once pcq rows are waiting
     */
    public void uploadEvents(String moduleId, boolean force) {
        TraceEventStore store = TraceEventStore.getInstance();
        if (!ConfigUtils.canReport(moduleId)) {
            return;
        }
        // Only one batch is read. Rows beyond it wait for a later call.
        List<TraceEntity> entities = store.queryEntities(moduleId);
        if (entities == null || entities.isEmpty()) {
            return;
        }
        if (post(moduleId, getModule(moduleId).getPathDelayUrl(), entities)) {
            // Deletes only the rows just sent. Rows inserted meanwhile stay.
            store.deleteBatch(moduleId, entities);
        } else {
            store.onUploadTraceFail(moduleId);
        }
    }

    public void deleteModuleData(String moduleId) {
        TraceEventStore.getInstance().deleteAll(moduleId);
    }

    /**
     * Ends the module's session: its next trace event starts a new one.
     */
    public synchronized void onRelease(String moduleId) {
        // Rows already stored keep the old session id. Only new events get the next one.
        sessionIds.remove(moduleId);
    }

    private synchronized void prepare(TraceEntity entity) {
        String moduleId = entity.getModuleId();
        String sessionId = sessionIds.get(moduleId);
        if (sessionId == null) {
            // One id per module until onRelease. Every event prepared in between shares it.
            sessionId = CommonParamsUtils.generateUuid();
            sessionIds.put(moduleId, sessionId);
        }
        entity.setSessionId(sessionId);
        ModuleConfig.EventConfig eventConfig = ConfigCenter.getInstance().getEventConfig(moduleId, entity.getEventId());
        // An event with no config gets net limit 0.
        entity.setNetLimit(eventConfig == null ? 0 : eventConfig.getNetTypeCode());
    }

    private static ModuleConfig.Module getModule(String moduleId) {
        return ConfigCenter.getInstance().getModuleConfig(moduleId).getModule();
    }

    /**
     * Posts the common params and the events as one JSON object; true when the server answered.
     */
    private static boolean post(String moduleId, String url, List<TraceEntity> entities) {
        try {
            JSONObject body = new JSONObject(HttpUtils.getCommonParams(moduleId));
            JSONArray events = new JSONArray();
            for (TraceEntity entity : entities) {
                // The whole entity goes through GsonUtils.toJson, unlike single events, which send
                // their stored JSON plus "rid".
                events.put(new JSONObject(GsonUtils.toJson(entity)));
            }
            // Put after the common params, so it replaces any common param named "events".
            body.put("events", events);
            return HttpUtils.upload(moduleId, url, body.toString().getBytes("UTF-8"), "application/json", false);
        } catch (Exception e) {
            LogUtil.e(TAG, "upload trace events error " + e.getMessage());
            return false;
        }
    }
}
