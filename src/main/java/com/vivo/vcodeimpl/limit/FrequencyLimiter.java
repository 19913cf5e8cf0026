package com.vivo.vcodeimpl.limit;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Lets each module through at most once per its minimum interval (ms), measured on the
 * elapsed-realtime clock from the last call let through.
 */
public final class FrequencyLimiter {

    private final Map<String, Long> mLastCallTimes = new HashMap<>();

    private FrequencyLimiter() {
    }

    private static class InstanceHolder {
        private static final FrequencyLimiter INSTANCE = new FrequencyLimiter();
    }

    public static FrequencyLimiter getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * @return the negative of the ms still to wait when the call comes too soon, otherwise 0
     */
    public long check(String moduleId, long minInterval) {
        // The elapsed-realtime clock keeps counting through sleep and is not moved by wall-clock
        // changes.
        long now = SystemClock.elapsedRealtime();
        synchronized (mLastCallTimes) {
            Long last = mLastCallTimes.get(moduleId);
            // A last time ahead of now (the clock was reset) does not hold the call back.
            if (last != null && now >= last && now - last < minInterval) {
                // For example, with minInterval 1000, last 5000 and now 5400, this gives -600.
                return now - last - minInterval;
            }
            // Only calls let through update the time, so calls held back do not lengthen the wait.
            mLastCallTimes.put(moduleId, now);
            return 0;
        }
    }
}
