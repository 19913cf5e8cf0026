/*
 * Checks how the served module config decides the fate of reported single events: no config
 * request without network, events kept in the store until a config arrives, routing by postSwitch
 * and the event list, nothing uploaded when the served version differs from the module's own, and
 * a stored config surviving a second init. quality() reads counters from the module's entry in the
 * vcode_quality preferences. newRows() counts rows relative to the count taken before each test,
 * since the store keeps rows across test methods.
 */
package com.vivo.vcodeimpl.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vivo.vcodeimpl.Build;
import com.vivo.vcodeimpl.TrackerTestBase;
import com.vivo.vcodeimpl.database.single.SingleEventStore;
import com.vivo.vcodeimpl.db.single.SingleDbEntity;
import com.vivo.vcodeimpl.dispatch.ModuleIdManager;
import com.vivo.vcodeimpl.storage.prefs.PrefsManager;

import org.junit.Before;
import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

public class ConfigCenterTest extends TrackerTestBase {
    /**
     * The event the restart test expects to filter: it lists one param, and only p1 may stay in
     * the stored JSON.
     */
    private static final String ON = "{\"eventId\":\"e_on\",\"postSwitch\":\"1\",\"params\":[{\"name\":\"p1::\"}]}";
    private static final String OFF = "{\"eventId\":\"e_off\",\"postSwitch\":\"0\"}";

    // Rows of earlier methods stay in the store, which is kept by the process.
    private int rowsBefore;

    @Before
    public void countRows() {
        rowsBefore = SingleEventStore.getInstance().getCount(MODULE_ID);
    }

    @Test
    public void noRequestWithoutNetworkAndEventsKeptAsDelayUntilAConfigArrives() {
        // Offline: no config request is made, yet the event is still stored.
        serveConfig(MODULE_ID, ownVersion(), OFF);
        setNetwork(-1);
        report("e_off", null);
        assertEquals(0, server.getConfigRequestCount());
        assertEquals(1, newRows());

        // An empty config is served next, so the second report cannot be routed by a config; it
        // makes exactly one config request, counted once under ci.sd, and is stored as well.
        server.setConfig(MODULE_ID, "{}");
        setNetwork(ConnectivityManager.TYPE_WIFI);
        report("e_off", null);
        assertEquals(1, server.getConfigRequestCount());
        assertEquals(2, newRows());
        assertEquals(1, quality("ci", "sd"));
    }

    @Test
    public void routingFollowsTheConfig() {
        serveConfig(MODULE_ID, ownVersion(), ON, OFF);
        report("e_on", null);
        // The first report fetches the config, after which the ci.s counter is 1.
        assertEquals(1, quality("ci", "s"));
        report("e_off", null);
        report("e_missing", null);
        // Three reports add only one row; the other two are each counted once, under d.eic and
        // d.ecn.
        assertEquals(1, newRows());
        assertEquals(1, quality("d", "eic"));
        assertEquals(1, quality("d", "ecn"));
    }

    @Test
    public void forbiddenModuleReportsNothing() {
        // The served version "other" differs from ownVersion(), so both events stay in the store
        // and even a manual report uploads nothing.
        serveConfig(MODULE_ID, "other");
        report("e_any", null);
        report("e_any", null);
        tracker.manualReport();
        drain();
        assertEquals(2, newRows());
        assertTrue(uploads("/single/delay").isEmpty());
    }

    @Test
    public void storedConfigSurvivesARestart() throws Exception {
        serveConfig(MODULE_ID, ownVersion(), ON);
        report("e_on", null);
        // Serving an empty config before the second init means any filtering after it must come
        // from the stored config.
        server.setConfig(MODULE_ID, "{}");
        trackerConfig.init(1L, Build.VERSION_CODE, context);
        drain();
        Map<String, String> params = new HashMap<>();
        params.put("p1", "a");
        params.put("p2", "b");
        report("e_on", params);
        String rows = "";
        for (SingleDbEntity row : SingleEventStore.getInstance().queryEntities(MODULE_ID)) {
            rows += row.getEventJson();
        }
        // The rows' JSON is concatenated, so p2 must appear in no stored event while p1 must
        // appear in at least one.
        assertTrue(rows, rows.contains("\"p1\"") && !rows.contains("p2"));
    }

    private String ownVersion() {
        // The version code the module registered at init; serving it makes the config apply to the
        // module.
        return ModuleIdManager.getModuleInfo(MODULE_ID).getVersionCode();
    }

    private int newRows() {
        return SingleEventStore.getInstance().getCount(MODULE_ID) - rowsBefore;
    }

    /**
     * A missing group yields 0; a group without the named counter would make get(counter) return
     * null and getAsLong throw.
     */
    private long quality(String group, String counter) {
        String json = PrefsManager.get("vcode_quality").getString("m_" + MODULE_ID, "{}");
        JsonObject info = JsonParser.parseString(json).getAsJsonObject();
        return info.has(group) ? info.getAsJsonObject(group).get(counter).getAsLong() : 0;
    }
}
