/*
 * Checks the daily fuse: with wifiMax 0 the first upload trips it, a later event is held for the
 * rest of that day, and it goes once the local date has changed.
 */
package com.vivo.vcodeimpl.event.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vivo.vcodeimpl.TrackerTestBase;

import org.junit.After;
import org.junit.Test;

import java.util.TimeZone;

/**
 * The date is local time of System.currentTimeMillis, which Robolectric's clock does not move: the
 * next day comes by moving the zone 26 hours east.
 */
public class FuseManagerTest extends TrackerTestBase {
    /**
     * Captured before any test changes it, since TimeZone.setDefault acts on the whole JVM and
     * would otherwise leak into later tests.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Override
    protected void beforeInit() {
        // Starting twelve hours west leaves room for a 26-hour jump east to GMT+14, which moves
        // the local date forward at least one day whatever the instant.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-12:00"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void aModulePastItsDailyLimitSendsNothingUntilTheNextDay() {
        serveModuleConfig(MODULE_ID, "1", "\"wifiMax\":0", "{\"eventId\":\"e1\"}");
        reportAndFlush("first");
        assertEquals(1, uploads("/single/delay").size());
        // Even the first upload, with a limit of 0, already marks the tracker fused.
        assertTrue(trackerConfig.isFused());

        reportAndFlush("second");
        // Still one upload: the second event is held while fused.
        assertEquals(1, uploads("/single/delay").size());

        TimeZone.setDefault(TimeZone.getTimeZone("GMT+14:00"));
        tracker.manualReport();
        drain();
        // After the date change the held event goes out with the second upload.
        assertEquals(2, uploads("/single/delay").size());
        assertTrue(uploads("/single/delay").get(1).contains("second"));
    }

    private void reportAndFlush(String value) {
        report("e1", params("k", value));
        tracker.manualReport();
        drain();
    }
}
