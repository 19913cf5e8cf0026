/*
 * Checks the timed uploads by moving Robolectric's system clock and draining after each step. The
 * first event is held under the default delay, so it goes at minute 3. Once the served config sets
 * postDelay to 600, the next event waits for the periodic upload instead.
 */
package com.vivo.vcodeimpl.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vivo.vcodeimpl.TrackerTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

public class TaskSchedulerTest extends TrackerTestBase {

    @Test
    public void delayAndPeriodUploadsFireWhenTheClockPassesThem() {
        serveModuleConfig(MODULE_ID, "1", "\"postDelay\":600", "{\"eventId\":\"e1\"}");
        // Before the config arrived: the default postDelay of 3 minutes.
        report("e1", params("k", "first"));
        passMinutes(2);
        assertEquals(0, uploads("/single/delay").size());
        passMinutes(1);
        assertEquals(1, uploads("/single/delay").size());

        // postDelay is 600 minutes now: the period upload, 60 minutes after init, comes first.
        report("e1", params("k", "second"));
        // Trace: 2 + 1 + 56 puts the clock at minute 59, one short of the period at 60, so only
        // the following minute brings the second upload.
        passMinutes(56);
        assertEquals(1, uploads("/single/delay").size());
        passMinutes(1);
        assertEquals(2, uploads("/single/delay").size());
        assertTrue(uploads("/single/delay").get(1).contains("second"));
    }

    /**
     * Drains right after advancing so that tasks due by the new time run before the caller
     * asserts.
     */
    private static void passMinutes(long minutes) {
        ShadowSystemClock.advanceBy(Duration.ofMinutes(minutes));
        drain();
    }
}
