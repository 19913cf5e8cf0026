package com.vivo.vcode.bean;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the SDK's SingleEvent bean (host code, not in this repo): one event with a start
 * time, a duration and string params.
 */
public class SingleEvent {
    private final String moduleId;
    private final String eventId;
    private final long startTime;
    private final long duration;
    private Map<String, String> params;
    private boolean needSync2AIE;

    public SingleEvent(String moduleId, String eventId, long startTime, long duration,
                       Map<String, String> params) {
        this.moduleId = moduleId;
        this.eventId = eventId;
        this.startTime = startTime;
        this.duration = duration;
        this.params = params == null ? null : new HashMap<>(params);
    }

    public String getModuleId() {
        return moduleId;
    }

    public String getEventId() {
        return eventId;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getDuration() {
        return duration;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params == null ? null : new HashMap<>(params);
    }

    /**
     * A copy of every param the event carries now, the ones the core added included; empty when
     * it has none.
     */
    public Map<String, String> getAllParams() {
        Map<String, String> all = new HashMap<>();
        if (params != null) {
            all.putAll(params);
        }
        return all;
    }

    public void setNeedSync2AIE(boolean needSync2AIE) {
        this.needSync2AIE = needSync2AIE;
    }
}
