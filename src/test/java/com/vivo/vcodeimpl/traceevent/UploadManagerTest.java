/*
 * Checks a trace-event upload with pcq 2: two stored rows go out in one /path/delay body, newest
 * first, and the trace table is empty afterwards. The body carries the events' params, their
 * pierce params and a shared session id.
 */
package com.vivo.vcodeimpl.traceevent;

import static org.junit.Assert.assertEquals;

import com.vivo.vcode.bean.TraceEvent;
import com.vivo.vcodeimpl.TrackerTestBase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class UploadManagerTest extends TrackerTestBase {

    @Test
    public void traceEventsReachTheServerWithTheirParamsAndLeaveTheTable() throws Exception {
        serveModuleConfig(MODULE_ID, "1", "\"pcq\":2", "{\"eventId\":\"p1\"}");
        tracker.onTraceEvent(new TraceEvent(MODULE_ID, "p1", params("k", "v1")));
        drain();
        // The config has come: the second row reaches pcq and both go out.
        TraceEvent second = new TraceEvent(MODULE_ID, "p1", params("k", "v2"));
        // Pierce params are set apart from params and appear in the body under "pierceParams".
        second.setPierceParams(params("from", "v1"));
        tracker.onTraceEvent(second);
        drain();

        assertEquals(1, uploads("/path/delay").size());
        JSONObject body = new JSONObject(uploads("/path/delay").get(0));
        assertEquals(MODULE_ID, body.getString("mid"));
        JSONArray events = body.getJSONArray("events");
        assertEquals(2, events.length());
        JSONObject newest = events.getJSONObject(0);
        assertEquals("v2", newest.getJSONObject("params").getString("k"));
        assertEquals("v1", newest.getJSONObject("pierceParams").getString("from"));
        // Both events, recorded in the same run, carry the same sessionId.
        assertEquals(newest.getString("sessionId"), events.getJSONObject(1).getString("sessionId"));
        assertEquals("[0]", query("VCodeTraceEvent.db", "SELECT count(*) FROM trace_event_" + MODULE_ID).toString());
    }
}
