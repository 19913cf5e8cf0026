/*
 * Serializable holder for the list of duration records under the key "durs".
 */
package com.vivo.vcodeimpl.event.session.duration;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * 应用内时长统计的Java Bean
 */
public class DurationRecordList {
    @SerializedName("durs")
    private final ArrayList<DurationRecord> durations;

    public DurationRecordList() {
        durations = new ArrayList<>();
    }

    /**
     * Only handing out the reference is synchronized; DurationEvent guards changes to the list
     * with its own lock.
     */
    public synchronized ArrayList<DurationRecord> getDurations() {
        return durations;
    }
}
