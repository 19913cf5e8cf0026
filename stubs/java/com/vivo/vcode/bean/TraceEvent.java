package com.vivo.vcode.bean;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the SDK's TraceEvent bean (host code, not in this repo): a path event with its own
 * params and the pierce params carried over from the step before; its start time is the time it
 * was made.
 */
public class TraceEvent {
    private final String moduleId;
    private final String eventId;
    private final long startTime;
    private Map<String, String> params;
    private Map<String, String> pierceParams;

    public TraceEvent(String moduleId, String eventId, Map<String, String> params) {
        this.moduleId = moduleId;
        this.eventId = eventId;
        this.params = params == null ? null : new HashMap<>(params);
        this.startTime = System.currentTimeMillis();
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

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params == null ? null : new HashMap<>(params);
    }

    public Map<String, String> getPierceParams() {
        return pierceParams;
    }

    public void setPierceParams(Map<String, String> pierceParams) {
        this.pierceParams = pierceParams;
    }
}
