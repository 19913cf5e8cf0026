package com.vivo.vcodeimpl.singleevent;

import com.vivo.vcode.bean.SingleEvent;
import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.logcat.LogUtil;
import com.vivo.vcodeimpl.config.ConfigCenter;
import com.vivo.vcodeimpl.config.ConfigUtils;
import com.vivo.vcodeimpl.config.ModuleConfig;
import com.vivo.vcodeimpl.database.single.SingleEventStore;
import com.vivo.vcodeimpl.db.single.SingleDbEntity;
import com.vivo.vcodeimpl.desen.DesenManager;
import com.vivo.vcodeimpl.net.HttpUtils;
import com.vivo.vcodeimpl.util.GsonUtils;
import com.vivo.vcodeimpl.util.JsonMapUtils;
import com.vivo.vcodeimpl.util.ParamFilter;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Saves single events into {@link SingleEventStore} and posts them, with the module's common
 * params, to the module's single-event URLs.
 */
public final class UploadManager {
    private static final String TAG = RuleUtil.genTag(UploadManager.class);

    private UploadManager() {
    }

    private static class InstanceHolder {
        private static final UploadManager INSTANCE = new UploadManager();
    }

    public static UploadManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void initDb(String moduleId) {
        SingleEventStore.getInstance().initTable(moduleId);
    }

    public void saveDelayEvent(SingleEvent event) {
        // toEntity changes the event itself: its params are desensitised and replaced by the
        // filtered ones.
        SingleEventStore.getInstance().insertEntity(toEntity(event));
    }

    /**
     * Posts the event at once; if it cannot be sent it is stored and goes with the delay events.
     */
    public void reportImmediateEvent(SingleEvent event) {
        String moduleId = event.getModuleId();
        SingleDbEntity entity = toEntity(event);
        // The entity is built once, so a stored entity holds exactly what the post would have
        // sent. getModule runs only when canReport is true.
        if (ConfigUtils.canReport(moduleId)
                && post(moduleId, getModule(moduleId).getSingleRealUrl(), Collections.singletonList(entity))) {
            return;
        }
        LogUtil.w(TAG, "report immediate event failed, save it " + event.getEventId());
        SingleEventStore.getInstance().insertEntity(entity);
    }

    /**
     * Uploads one batch of the module's stored events, deletes them once the server took them and
     * lets the store trim its table when the upload failed.
     *
     * @param force not read: the stores call with false once pcq rows are waiting
     */
    public void uploadEvents(String moduleId, boolean force) {
        SingleEventStore store = SingleEventStore.getInstance();
        if (!ConfigUtils.canReport(moduleId)) {
            return;
        }
        // Only one batch is read. Rows beyond it wait for a later call.
        List<SingleDbEntity> entities = store.queryEntities(moduleId);
        if (entities == null || entities.isEmpty()) {
            return;
        }
        if (post(moduleId, getModule(moduleId).getSingleDelayUrl(), entities)) {
            // Deletes only the rows just sent, so rows inserted during the post stay for the next
            // batch.
            store.deleteBatch(moduleId, entities);
        } else {
            store.onUploadSingleFail(moduleId);
        }
    }

    public void deleteModuleData(String moduleId) {
        SingleEventStore.getInstance().deleteAll(moduleId);
    }

    private static ModuleConfig.Module getModule(String moduleId) {
        return ConfigCenter.getInstance().getModuleConfig(moduleId).getModule();
    }

    /**
     * Desensitises and filters the event's params, then keeps the event as JSON in the entity.
     */
    private static SingleDbEntity toEntity(SingleEvent event) {
        String moduleId = event.getModuleId();
        // Runs before filtering, so the filter sees desensitised values.
        DesenManager.getInstance().deSensitization(event);
        Map<String, String> filtered = ParamFilter.filterParams(moduleId, event.getEventId(), event.getParams());
        // A null result from the filter keeps the desensitised params as they are.
        if (filtered != null) {
            event.setParams(filtered);
        }
        // A HashMap, so the key order in the stored JSON is not fixed.
        Map<String, Object> json = new HashMap<>();
        json.put("eventId", event.getEventId());
        json.put("startTime", event.getStartTime());
        json.put("duration", event.getDuration());
        json.put("params", event.getParams());

        SingleDbEntity entity = new SingleDbEntity();
        entity.setModuleId(moduleId);
        entity.setEventId(event.getEventId());
        entity.setEventTime(event.getStartTime());
        entity.setEventJson(GsonUtils.toJson(json));
        // Counts the bytes of the params map only, not of the whole event JSON.
        entity.setDataSize(JsonMapUtils.getMapByteSize(event.getParams()));
        ModuleConfig.EventConfig eventConfig = ConfigCenter.getInstance().getEventConfig(moduleId, event.getEventId());
        // An event with no config gets net limit 0.
        entity.setNetLimitFlag(eventConfig == null ? 0 : eventConfig.getNetTypeCode());
        return entity;
    }

    /**
     * Posts the common params and the events as one JSON object; true when the server answered.
     */
    private static boolean post(String moduleId, String url, List<SingleDbEntity> entities) {
        try {
            // The common params form the top level, and "events" is put after them, so it replaces
            // any common param of that name.
            JSONObject body = new JSONObject(HttpUtils.getCommonParams(moduleId));
            JSONArray events = new JSONArray();
            for (SingleDbEntity entity : entities) {
                // Each stored row is parsed back. A row whose JSON cannot be parsed throws, and
                // the whole batch counts as failed.
                JSONObject event = new JSONObject(entity.getEventJson());
                // The request id comes from the entity, not the stored JSON. A null id leaves
                // "rid" out.
                event.put("rid", entity.getRequestId());
                events.put(event);
            }
            body.put("events", events);
            // HttpUtils.upload is true only when the server answers 200.
            return HttpUtils.upload(moduleId, url, body.toString().getBytes("UTF-8"), "application/json", false);
        } catch (Exception e) {
            LogUtil.e(TAG, "upload single events error " + e.getMessage());
            return false;
        }
    }
}
