/*
 * Checks that with frq 1 a report within a second of the last is dropped and counted as a "toof"
 * discard, while reports a second apart are stored.
 */
package com.vivo.vcodeimpl.limit;

import static org.junit.Assert.assertEquals;

import com.vivo.vcode.bean.SingleEvent;
import com.vivo.vcodeimpl.TrackerTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

public class FrequencyLimiterTest extends TrackerTestBase {

    private void report() {
        tracker.onSingleEvent(new SingleEvent(MODULE_ID, "f", 1000L, 0L, params("k", "v")));
    }

    @Test
    public void aCallTooSoonAfterTheLastIsDroppedAsDiscard7() throws Exception {
        serveModuleConfig(MODULE_ID, "1", "\"frq\":1", "{\"eventId\":\"f\"}");
        report();
        drain();
        // frq 1: at most one call a second.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        report();
        report();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        report();
        drain();

        // Trace: of the four reports only the second of the pair at the one-second mark comes too
        // soon, leaving three rows.
        assertEquals("[3]", query("VCodeSingleEvent.db", "SELECT count(*) FROM single_event_" + MODULE_ID).toString());
        assertEquals(1, discards(MODULE_ID, "toof"));
    }
}
