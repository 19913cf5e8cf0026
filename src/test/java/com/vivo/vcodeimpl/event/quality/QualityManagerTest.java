package com.vivo.vcodeimpl.event.quality;

import static org.junit.Assert.assertEquals;

import com.vivo.vcode.bean.SingleEvent;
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
import java.util.Map;

/**
 * The module allows one call a second ("frq" 1) and reports its quality event at once.
 */
public class QualityManagerTest extends TrackerTestBase {

    @Test
    public void tooSoonAndOversizeEventsAreInTheNextReport() throws Exception {
        serveAndReportFirst();
        report(new HashMap<String, String>());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        char[] big = new char[20481];
        report(new HashMap<>(Collections.singletonMap("k", new String(big))));
        JSONObject discards = nextReportDiscards();
        assertEquals(1, discards.getLong("toof"));
        assertEquals(1, discards.getLong("e"));
    }

    @Test
    public void unknownDiscardCodeCountsNothing() throws Exception {
        serveAndReportFirst();
        QualityManager.getInstance().onDiscard(MODULE_ID, 9);
        JSONObject discards = nextReportDiscards();
        for (Iterator<String> it = discards.keys(); it.hasNext(); ) {
            assertEquals(0, discards.getLong(it.next()));
        }
    }

    /** The module's first event asks for the config. */
    private void serveAndReportFirst() {
        serveModuleConfig(MODULE_ID, "9", "\"frq\":1", "{\"eventId\":\"e1\"}",
                "{\"eventId\":\"" + QualityManager.EVENT_ID + "\",\"postType\":\"1\"}");
        report(new HashMap<String, String>());
    }

    private void report(Map<String, String> params) {
        tracker.onSingleEvent(new SingleEvent(MODULE_ID, "e1", System.currentTimeMillis(), 0, params));
        drain();
    }

    /**
     * Restarts on a later day than that of the counts held, and gives the discard counts of the
     * quality report the server then got.
     */
    private JSONObject nextReportDiscards() throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        // The wall clock can't be moved here: the counts are marked as of an earlier day instead.
        PrefsManager.get("vcode_quality").edit().putString("date", "20000101").commit();
        trackerConfig.init(1L, Build.VERSION_CODE, context);
        drain();
        JSONArray events = new JSONObject(uploads("/single/real").get(0)).getJSONArray("events");
        assertEquals(1, events.length());
        JSONObject event = events.getJSONObject(0);
        assertEquals(QualityManager.EVENT_ID, event.getString("eventId"));
        return new JSONObject(event.getJSONObject("params").getString("quality")).getJSONObject("d");
    }
}
