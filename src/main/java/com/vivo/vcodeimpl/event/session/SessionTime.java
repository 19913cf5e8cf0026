package com.vivo.vcodeimpl.event.session;

import com.google.gson.annotations.SerializedName;

/**
 * One end of a session: the wall-clock time and the uptime at that moment, both in ms; 0 means
 * not set.
 */
public class SessionTime {
    /**
     * The short JSON names are what is stored. Renaming them stops stored values from being read.
     */
    @SerializedName("c")
    private long currentTime;
    @SerializedName("u")
    private long upTime;

    public long getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(long currentTime) {
        this.currentTime = currentTime;
    }

    public long getUpTime() {
        return upTime;
    }

    public void setUpTime(long upTime) {
        this.upTime = upTime;
    }

    /**
     * The copy is independent of this object, so changing it leaves this one unchanged.
     */
    public SessionTime copy() {
        SessionTime sessionTime = new SessionTime();
        sessionTime.currentTime = currentTime;
        sessionTime.upTime = upTime;
        return sessionTime;
    }
}
