/*
 * Represents one span of use: begin and end SessionTime values plus an accumulated duration,
 * serialized by Gson. One record can sum several begin-end pairs when DurationEvent reopens it.
 */
package com.vivo.vcodeimpl.event.session.duration;

import com.google.gson.annotations.SerializedName;
import com.vivo.vcodeimpl.event.session.SessionTime;

/**
 * 应用内的一次时长统计操作
 */
public class DurationRecord {
    @SerializedName("dur")
    private long duration;
    @SerializedName("b")
    private final SessionTime beginSession;
    @SerializedName("e")
    private final SessionTime endSession;

    public DurationRecord() {
        beginSession = new SessionTime();
        endSession = new SessionTime();
    }

    private DurationRecord(long duration, SessionTime beginSession, SessionTime endSession) {
        this.duration = duration;
        this.beginSession = beginSession;
        this.endSession = endSession;
    }

    /**
     * Builds a new record with the same duration and the result of copy() on each SessionTime;
     * DurationEvent uses it to keep an open record across clearing the list.
     */
    public DurationRecord copy() {
        return new DurationRecord(duration, beginSession.copy(), endSession.copy());
    }

    public SessionTime getBeginSession() {
        return beginSession;
    }

    public SessionTime getEndSession() {
        return endSession;
    }

    /**
     * 添加一次统计时长
     *
     * @param duration 累计增加的时长
     */
    public void addDuration(long duration) {
        // Zero or negative amounts are ignored, so the total never drops.
        if (duration > 0) {
            this.duration += duration;
        }
    }

    public long getDuration() {
        return duration;
    }
}
