/*
 * Checks how the served config's switches route single events. A plain entry stores the event, and
 * postType 1 uploads it at once to /single/real. postSwitch 0 with synSwitch 1 only hands it to
 * the binder service, and postSwitch 0 alone drops it. It also checks the params size limit,
 * counting one discard under code "e".
 */
package com.vivo.vcodeimpl.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vivo.vcode.bean.SingleEvent;
import com.vivo.vcodeimpl.TrackerTestBase;
import com.vivo.vcodetransfer.IEventTransfer;
import com.vivo.vcodetransfer.RecordingService;

import org.junit.Test;
import org.robolectric.shadows.ShadowServiceManager;

public class EventRouterReportTypeTest extends TrackerTestBase {

    /**
     * Every event here carries one param "k", so the length of the value sets the event's size.
     */
    private void report(String eventId, String value) {
        tracker.onSingleEvent(new SingleEvent(MODULE_ID, eventId, 1000L, 0L, params("k", value)));
    }

    @Test
    public void eventsAreDelayedSentAtOnceSyncedOnlyOrDroppedAndSizeLimited() throws Exception {
        RecordingService service = new RecordingService();
        ShadowServiceManager.addBinderService(IEventTransfer.VCODE_SERVICE, IEventTransfer.class, service);
        serveConfig(MODULE_ID, "1", "{\"eventId\":\"delay\"}", "{\"eventId\":\"now\",\"postType\":\"1\"}",
                "{\"eventId\":\"sync\",\"postSwitch\":\"0\",\"synSwitch\":\"1\"}",
                "{\"eventId\":\"drop\",\"postSwitch\":\"0\"}");
        // This first report asks for the config and is only stored; draining before the loop lets
        // the four ids meet the served config.
        report("delay", "v");
        drain();
        for (String eventId : new String[]{"delay", "now", "sync", "drop"}) {
            report(eventId, eventId);
        }
        // Params of up to 20480 bytes are kept, longer ones discarded with code 2.
        report("delay", "x".repeat(20479));
        report("delay", "x".repeat(20480));
        drain();

        // Three rows: the first report, the loop's "delay" and the 20479-character one; the
        // 20480-character one is not stored, and "now", "sync" and "drop" are not stored either.
        assertEquals("[delay, delay, delay]",
                query("VCodeSingleEvent.db", "SELECT event_id FROM single_event_" + MODULE_ID).toString());
        assertEquals(1, discards(MODULE_ID, "e"));
        assertEquals(1, uploads("/single/real").size());
        assertTrue(uploads("/single/real").get(0).contains("\"eventId\":\"now\""));
        assertEquals(1, service.calls.size());
        // Index 2 of a recorded call is the event id, after the method name and the module id.
        assertEquals("sync", service.calls.get(0).get(2));
    }
}
