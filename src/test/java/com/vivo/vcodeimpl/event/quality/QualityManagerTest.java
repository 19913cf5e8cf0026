package com.vivo.vcodeimpl.event.quality;

import static org.junit.Assert.assertEquals;

import com.vivo.vcodeimpl.Build;
import com.vivo.vcodeimpl.TrackerTestBase;
import com.vivo.vcodeimpl.storage.prefs.PrefsManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public class QualityManagerTest extends TrackerTestBase {

    @Test
    public void tooSoonAndOversizeEventsAreInTheNextReport() throws Exception {
        // One call a second ("frq" 1); the quality event is reported at once.
        serveModuleConfig(MODULE_ID, "9", "\"frq\":1", "{\"eventId\":\"e1\"}",
                "{\"eventId\":\"" + QualityManager.EVENT_ID + "\",\"postType\":\"1\"}");
        report("e1", new HashMap<String, String>());
        // The second call in the same second is dropped as too soon ("toof").
        report("e1", new HashMap<String, String>());
        // Two seconds pass so the oversize event is not also too soon.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        // 20481 NUL characters are 20481 UTF-8 bytes, one past the 20480 limit: counted under "e".
        report("e1", new HashMap<>(Collections.singletonMap("k", new String(new char[20481]))));
        tracker.manualReport();
        drain();

        // A restart on a later day: the wall clock can't be moved here, so the counts are marked
        // as of an earlier day instead.
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        // An earlier stored date makes the restart treat the counts as a finished day and report
        // them.
        PrefsManager.get("vcode_quality").edit().putString("date", "20000101").commit();
        // Init runs again as in a restart; the counts are read back and sent as the one real-time
        // event.
        trackerConfig.init(1L, Build.VERSION_CODE, context);
        drain();
        JSONArray events = new JSONObject(uploads("/single/real").get(0)).getJSONArray("events");
        assertEquals(1, events.length());
        JSONObject event = events.getJSONObject(0);
        assertEquals(QualityManager.EVENT_ID, event.getString("eventId"));
        JSONObject quality = new JSONObject(event.getJSONObject("params").getString("quality"));
        assertEquals(1, quality.getJSONObject("d").getLong("toof"));
        assertEquals(1, quality.getJSONObject("d").getLong("e"));
        // The Wi-Fi upload traffic is the body of the one event upload before it.
        assertEquals(uploads("/single/delay").get(0).getBytes("UTF-8").length,
                quality.getJSONObject("uw").getLong("u"));
    }

    @Test
    public void unknownDiscardCodeCountsNothing() throws Exception {
        // 9 is no known discard code, so it adds to no count.
        QualityManager.getInstance().onEventTrigger(MODULE_ID);
        QualityManager.getInstance().onDiscard(MODULE_ID, 9);
        // Stores what is held for the module.
        QualityManager.getInstance().onEventTrigger(MODULE_ID);
        // Every count under "d" stays 0.
        JSONObject discards = new JSONObject(PrefsManager.get("vcode_quality").getString("m_" + MODULE_ID, null))
                .getJSONObject("d");
        for (Iterator<String> it = discards.keys(); it.hasNext(); ) {
            assertEquals(0, discards.getLong(it.next()));
        }
    }
}
