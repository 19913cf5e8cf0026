/*
 * Checks that a stored event whose config sets synSwitch 1 is also forwarded to the "vcode" binder
 * service, registered as a RecordingService. The first report comes before the config and is only
 * stored. The second, after the drain, is both stored and forwarded, so the table ends with two
 * rows and the service with one call.
 */
package com.vivo.vcodeimpl.dispatch;

import static org.junit.Assert.assertEquals;

import com.vivo.vcode.bean.SingleEvent;
import com.vivo.vcodeimpl.TrackerTestBase;
import com.vivo.vcodetransfer.IEventTransfer;
import com.vivo.vcodetransfer.RecordingService;

import org.junit.Test;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class EventRouterSyncTest extends TrackerTestBase {

    @Test
    public void aDelayEventWithSynSwitchOnIsStoredAndSyncedToTheService() {
        RecordingService service = new RecordingService();
        ShadowServiceManager.addBinderService(IEventTransfer.VCODE_SERVICE, IEventTransfer.class, service);
        serveConfig(MODULE_ID, "1", "{\"eventId\":\"syn\",\"synSwitch\":\"1\"}");
        // The first event asks for the config and, before it has come, is only stored.
        tracker.onSingleEvent(new SingleEvent(MODULE_ID, "syn", 1000L, 10L, params("k", "v")));
        drain();
        tracker.onSingleEvent(new SingleEvent(MODULE_ID, "syn", 2000L, 30L, params("k", "v")));
        drain();

        assertEquals("[syn, syn]", query("VCodeSingleEvent.db", "SELECT event_id FROM single_event_" + MODULE_ID).toString());
        assertEquals(1, service.calls.size());
        List<Object> call = service.calls.get(0);
        // The call lists the method name, the module id, the event id and the event's two longs as
        // given (2000 and 30), then the params map at index 5.
        assertEquals(Arrays.asList("singleEvent", MODULE_ID, "syn", 2000L, 30L), call.subList(0, 5));
        assertEquals("v", ((Map) call.get(5)).get("k"));
    }
}
