package com.vivo.vcodeimpl.example;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.vivo.vcode.bean.DataEvent;
import com.vivo.vcode.bean.ModuleInfo;
import com.vivo.vcode.bean.SingleEvent;
import com.vivo.vcode.bean.TraceEvent;
import com.vivo.vcodeimpl.TrackerTestBase;
import com.vivo.vcodetransfer.IEventTransfer;
import com.vivo.vcodetransfer.RecordingService;

import org.junit.Test;
import org.robolectric.shadows.ShadowServiceManager;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import collectserver.CollectionServer;

/**
 * The host SDK's part, run by the README's start command (not a test: it prints and asserts
 * nothing). The base class gives the app its module id and the server address in its meta-data,
 * makes TrackerConfigImpl and TrackerImpl through their private constructors and calls init.
 */
public class HostExample extends TrackerTestBase {
    private static final String SDK_MODULE_ID = "S20001";
    /**
     * The params list names the parameters "click" may carry; "shared" has its sync switch on.
     */
    private static final String EVENTS = "{\"eventId\":\"click\",\"params\":[{\"name\":\"button::\"}]},"
            + "{\"eventId\":\"page\"},{\"eventId\":\"log\"},{\"eventId\":\"shared\",\"synSwitch\":\"1\"}";

    @Override
    protected void beforeInit() {
        // The ids the device-id service of this device gives (the stand-in's settings).
        MdidSdkHelper.supported = true;
        MdidSdkHelper.oaid = "example-oaid";
        MdidSdkHelper.vaid = "example-vaid";
        MdidSdkHelper.aaid = "example-aaid";
    }

    @Test
    public void run() {
        // The "vcode" binder service of the app that uploads for others (the host's part).
        RecordingService service = new RecordingService();
        ShadowServiceManager.addBinderService(IEventTransfer.VCODE_SERVICE, IEventTransfer.class, service);
        serveConfig(MODULE_ID, "1", EVENTS);
        // The SDK module is served the same version string "100" that its ModuleInfo gives.
        serveConfig(SDK_MODULE_ID, "100", EVENTS);
        // The second module is registered in this process before any of its events.
        trackerConfig.initByComponent(new ModuleInfo(SDK_MODULE_ID, 1, context.getPackageName(), "100", "1.0"));
        System.out.println("registered the SDK module " + SDK_MODULE_ID);

        for (String moduleId : new String[]{MODULE_ID, SDK_MODULE_ID}) {
            // The first event of a module asks the server for its config; it is kept until then.
            tracker.onSingleEvent(new SingleEvent(moduleId, "click", System.currentTimeMillis(), 0,
                    Collections.singletonMap("button", "ok")));
            drain();
            tracker.onTraceEvent(new TraceEvent(moduleId, "page", Collections.singletonMap("page", "home")));
            tracker.onDataEvent(new DataEvent(moduleId, "log", "log.txt",
                    "example log".getBytes(StandardCharsets.UTF_8)));
            drain();
        }
        // An event whose config turns its sync switch on also goes to the binder service.
        tracker.onSingleEvent(new SingleEvent(MODULE_ID, "shared", System.currentTimeMillis(), 0,
                Collections.singletonMap("screen", "main")));
        drain();
        // manualReport sends the delay events; onExit then sends whatever is still waiting.
        tracker.manualReport();
        drain();
        tracker.onExit();
        drain();

        System.out.println("the server received:");
        for (CollectionServer.Request request : server.getRequests()) {
            String body = new String(request.getBody(), StandardCharsets.UTF_8);
            // The query is null for a path without one, so no "?" is printed then.
            System.out.println("  " + request.getPath() + (request.getQuery() == null ? "" : "?" + request.getQuery())
                    + " " + body);
        }
        // Config requests are counted apart from the uploads listed above.
        System.out.println("config requests: " + server.getConfigRequestCount());
        System.out.println("the \"vcode\" binder service received: " + service.calls);
        System.out.println("left in the tables:");
        for (String db : new String[]{"VCodeSingleEvent.db", "VCodeTraceEvent.db", "VCodeFileEvent.db"}) {
            // The Android and SQLite bookkeeping tables are left out, so only event tables are
            // listed.
            for (String table : query(db, "SELECT name FROM sqlite_master WHERE type = 'table'"
                    + " AND name NOT IN ('android_metadata', 'sqlite_sequence')")) {
                System.out.println("  " + db + " " + table + ": "
                        + query(db, "SELECT COUNT(*) FROM " + table).get(0) + " rows");
            }
        }
    }
}
