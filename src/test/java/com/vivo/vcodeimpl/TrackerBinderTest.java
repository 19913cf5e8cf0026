/*
 * Runs the tracker with the app's module set to a K module id and checks that its single events go
 * to the binder service registered as IEventTransfer.VCODE_SERVICE. RecordingService keeps each
 * call as a list of its name and arguments. Without that service the event is dropped: it is
 * neither stored nor sent to the collection server.
 */
package com.vivo.vcodeimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vivo.vcode.bean.SingleEvent;
import com.vivo.vcodeimpl.database.single.SingleEventStore;
import com.vivo.vcodetransfer.IEventTransfer;
import com.vivo.vcodetransfer.RecordingService;

import org.junit.Test;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/**
 * The app's own module is a K module here, so its events go to the "vcode" service.
 */
public class TrackerBinderTest extends TrackerTestBase {
    private static final String K_MODULE = "K10001";

    @Override
    protected void beforeInit() {
        // Overwrites the module id the base class put in the meta-data, so init reads K10001.
        context.getApplicationInfo().metaData.putString("vcode_module_id", K_MODULE);
    }

    @Test
    public void singleEventOfAKModuleReachesTheService() {
        RecordingService service = new RecordingService();
        // Registered only after init, so the test relies on the service being looked up when the
        // event is sent.
        ShadowServiceManager.addBinderService(IEventTransfer.VCODE_SERVICE, IEventTransfer.class, service);
        Map<String, String> params = Collections.singletonMap("k", "v");
        tracker.onSingleEvent(new SingleEvent(K_MODULE, "e1", 1000L, 250L, params));
        drain();
        // The event's module, id, both longs and the same params map, in that order, must be the
        // only call recorded.
        assertEquals(Collections.singletonList(Arrays.asList("singleEvent", K_MODULE, "e1", 1000L, 250L, params)),
                service.calls);
    }

    @Test
    public void withoutTheServiceNothingIsThrownNorStored() {
        tracker.onSingleEvent(new SingleEvent(K_MODULE, "e2", 1000L, 250L, params("k", "v")));
        drain();
        // No row and no request of any kind: the K module's event has no local fallback when the
        // service is missing.
        assertEquals(0, SingleEventStore.getInstance().getCount(K_MODULE));
        assertTrue(server.getRequests().isEmpty());
    }
}
