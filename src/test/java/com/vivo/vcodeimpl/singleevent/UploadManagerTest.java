/*
 * Checks a single-event upload with pcq 2: once two rows are stored, both go in one /single/delay
 * body and the table empties. It also checks the params of each event in the body. Only the param
 * named in the config, "k", is kept. A "_vcode_common_status" entry is added, built from
 * mobileStatusList.
 */
package com.vivo.vcodeimpl.singleevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.vivo.vcode.bean.SingleEvent;
import com.vivo.vcodeimpl.TrackerTestBase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class UploadManagerTest extends TrackerTestBase {

    @Test
    public void singleEventsReachTheServerWithTheirParamsAndLeaveTheTable() throws Exception {
        serveModuleConfig(MODULE_ID, "1", "\"pcq\":2",
                "{\"eventId\":\"s1\",\"params\":[{\"name\":\"k::\"}],\"mobileStatusList\":[\"net\"]}");
        tracker.onSingleEvent(new SingleEvent(MODULE_ID, "s1", 1000L, 5L, params("k", "v1")));
        drain();
        // The config has come: the second row reaches pcq and both go out.
        tracker.onSingleEvent(new SingleEvent(MODULE_ID, "s1", 2000L, 5L, params("k", "v2", "junk", "x")));
        drain();

        assertEquals(1, uploads("/single/delay").size());
        JSONObject body = new JSONObject(uploads("/single/delay").get(0));
        assertEquals(MODULE_ID, body.getString("mid"));
        JSONArray events = body.getJSONArray("events");
        assertEquals(2, events.length());
        // Events are listed newest first, so index 0 is the second report.
        JSONObject newest = events.getJSONObject(0).getJSONObject("params");
        assertEquals("v2", newest.getString("k"));
        // The "net" entry of mobileStatusList shows up in the status map with the value "1".
        assertEquals("{\"net\":\"1\"}", newest.getString("_vcode_common_status"));
        assertFalse(newest.has("junk"));
        assertEquals("[0]", query("VCodeSingleEvent.db", "SELECT count(*) FROM single_event_" + MODULE_ID).toString());
    }
}
