package com.vivo.vcodeimpl.killprocess;

import static org.junit.Assert.assertEquals;

import com.vivo.vcodecommon.cache.CacheImpl;
import com.vivo.vcodecommon.cache.CacheUtil;
import com.vivo.vcodeimpl.Build;
import com.vivo.vcodeimpl.TrackerConfigImpl;
import com.vivo.vcodeimpl.TrackerImpl;
import com.vivo.vcodeimpl.TrackerTestBase;
import com.vivo.vcodeimpl.event.session.duration.DurationRecordList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

public class KillProcessManagerTest extends TrackerTestBase {

    @Test
    public void durationsSurviveAProcessKillAndRestart() throws Exception {
        String durationId = MODULE_ID + "|duration";
        serveConfig(MODULE_ID, "1", "{\"eventId\":\"" + durationId + "\"}");
        trackerConfig.setActivityDurationAutoStat(true);
        tracker.onResume(context, 1_000_000L, 10_000L);
        tracker.onPause(context, 1_005_000L, 15_000L);
        tracker.onKillProcess();

        // The session is on disk at once, not only after the batched write.
        DurationRecordList saved = new CacheImpl<>(DurationRecordList.class,
                CacheUtil.getFile(context, "dur")).read();
        assertEquals(5000L, saved.getDurations().get(0).getDuration());

        trackerConfig = create(TrackerConfigImpl.class, context);
        tracker = create(TrackerImpl.class);
        trackerConfig.init(1L, Build.VERSION_CODE, context);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        drain();
        List<String> events = query("VCodeSingleEvent.db", "SELECT event_json FROM single_event_" + MODULE_ID
                + " WHERE event_id = ?", durationId);
        assertEquals(events.toString(), 1, events.size());
        assertEquals(5000L, new JSONObject(events.get(0)).getLong("duration"));
    }
}
