package com.vivo.vcodeimpl.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vivo.vcode.bean.SingleEvent;
import com.vivo.vcodeimpl.TrackerTestBase;

import org.junit.Test;


public class EventRouterTest extends TrackerTestBase {

    @Test
    public void manualReportAndExitSendWhatIsWaiting() {
        serveConfig(MODULE_ID, "1", "{\"eventId\":\"e1\"}");
        report("first");
        assertEquals(0, uploads("/single/delay").size());
        tracker.manualReport();
        drain();
        assertEquals(1, uploads("/single/delay").size());

        report("second");
        tracker.onExit();
        drain();
        assertEquals(2, uploads("/single/delay").size());
        assertTrue(uploads("/single/delay").get(1).contains("second"));
    }

    private void report(String value) {
        tracker.onSingleEvent(new SingleEvent(MODULE_ID, "e1", System.currentTimeMillis(), 0, params("k", value)));
        drain();
    }
}
