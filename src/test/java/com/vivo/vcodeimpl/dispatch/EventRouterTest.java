/*
 * Checks that stored events wait until manualReport or onExit sends them to /single/delay, each
 * trigger producing one upload.
 */
package com.vivo.vcodeimpl.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vivo.vcodeimpl.TrackerTestBase;

import org.junit.Test;


public class EventRouterTest extends TrackerTestBase {

    @Test
    public void manualReportAndExitSendWhatIsWaiting() {
        serveConfig(MODULE_ID, "1", "{\"eventId\":\"e1\"}");
        report("e1", params("k", "first"));
        // Nothing is uploaded before a trigger.
        assertEquals(0, uploads("/single/delay").size());
        tracker.manualReport();
        drain();
        assertEquals(1, uploads("/single/delay").size());

        report("e1", params("k", "second"));
        tracker.onExit();
        drain();
        assertEquals(2, uploads("/single/delay").size());
        // The second upload carries the event reported after the first one was sent.
        assertTrue(uploads("/single/delay").get(1).contains("second"));
    }
}
