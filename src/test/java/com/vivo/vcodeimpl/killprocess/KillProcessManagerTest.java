package com.vivo.vcodeimpl.killprocess;

import static org.junit.Assert.assertEquals;

import com.vivo.vcodecommon.cache.CacheImpl;
import com.vivo.vcodecommon.cache.CacheUtil;
import com.vivo.vcodeimpl.TrackerTestBase;
import com.vivo.vcodeimpl.event.session.duration.DurationRecordList;

import org.junit.Test;

public class KillProcessManagerTest extends TrackerTestBase {

    @Test
    public void aProcessKillWritesTheDurationsToDisk() throws Exception {
        trackerConfig.setActivityDurationAutoStat(true);
        tracker.onResume(context, 1_000_000L, 10_000L);
        tracker.onPause(context, 1_005_000L, 15_000L);
        // No drain follows: the write must be done before onKillProcess returns.
        tracker.onKillProcess();

        // The session is on disk at once, not only after the batched write, for the next process
        // to read back.
        DurationRecordList saved = new CacheImpl<>(DurationRecordList.class,
                CacheUtil.getFile(context, "dur")).read();
        // 1_005_000 - 1_000_000 = 5000 ms, the same as the uptimes' 15_000 - 10_000.
        assertEquals(5000L, saved.getDurations().get(0).getDuration());
    }
}
