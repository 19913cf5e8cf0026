package com.vivo.vcodeimpl.event.session.duration;

import static org.junit.Assert.assertEquals;

import com.vivo.vcodeimpl.TrackerTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

public class DurationEventTest extends TrackerTestBase {
    /**
     * The duration event's id is the module id with "|duration" appended.
     */
    private static final String DURATION_ID = MODULE_ID + "|duration";

    /**
     * The duration event is the module's first event, so it is kept as a delay event until a
     * config arrives: it is read from the single table.
     */
    private List<String> durationEvents() {
        return query("VCodeSingleEvent.db", "SELECT event_json FROM single_event_" + MODULE_ID
                + " WHERE event_id = ?", DURATION_ID);
    }

    @Test
    public void sessionsWithinTheTimeoutMakeOneEventOfTheirSumAndARebootMakesNone() throws Exception {
        serveConfig(MODULE_ID, "1", "{\"eventId\":\"" + DURATION_ID + "\"}");
        trackerConfig.setActivityDurationAutoStat(true);
        // Pauses shorter than 1000 ms join the sessions on either side.
        trackerConfig.setSessionTimeoutMillis(1000);

        // Uptime at the pause below the begin: the device rebooted in between.
        tracker.onResume(context, 1_000_000L, 50_000L);
        // Uptime 1000 is below the begin's 50000, so no duration is kept.
        tracker.onPause(context, 1_005_000L, 1_000L);
        // 40 s is past the timeout, yet still no event.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(40));
        drain();
        assertEquals(0, durationEvents().size());

        tracker.onResume(context, 1_100_000L, 10_000L);
        tracker.onPause(context, 1_105_000L, 15_000L);
        // The 500 ms gap is under the 1000 ms timeout: one session.
        tracker.onResume(context, 1_105_500L, 15_500L);
        tracker.onPause(context, 1_108_000L, 18_000L);
        drain();
        // Before the timeout passes the last pause, nothing is written.
        assertEquals(0, durationEvents().size());
        // 2500 ms after the last pause is past the 1000 ms timeout: the session closes.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2500));
        drain();
        List<String> events = durationEvents();
        assertEquals(events.toString(), 1, events.size());
        JSONObject event = new JSONObject(events.get(0));
        // The start is the first resume, and the duration is 5000 + 2500 = 7500.
        assertEquals(1_100_000L, event.getLong("startTime"));
        assertEquals(7500L, event.getLong("duration"));
    }
}
