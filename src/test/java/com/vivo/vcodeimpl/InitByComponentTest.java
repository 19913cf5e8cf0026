/*
 * Checks that initByComponent registers a module info with an S id exactly once, giving it a
 * config and a table in each event database, and that it refuses null, other ids and repeats.
 * Refused infos must change neither the id list nor the registered info, and must get no config or
 * table. tables() counts, over the three event databases, those that hold a table whose name ends
 * in the module id, through the base class's read-only query.
 */
package com.vivo.vcodeimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.vivo.vcode.bean.ModuleInfo;
import com.vivo.vcodeimpl.config.ConfigCenter;
import com.vivo.vcodeimpl.dispatch.ModuleIdManager;

import org.junit.Test;

import java.util.List;

/**
 * One method: the core's stores keep the database of the first test method of a class open.
 */
public class InitByComponentTest extends TrackerTestBase {
    private static final String SDK = "S30001";

    @Test
    public void legalSdkModuleIsRegisteredOnceOthersAreRefused() {
        ModuleInfo sdk = new ModuleInfo(SDK, 1, "com.example.sdk", "5", "1.0");
        trackerConfig.initByComponent(sdk);
        drain();
        assertSame(sdk, ModuleIdManager.getModuleInfo(SDK));
        assertNotNull(ConfigCenter.getInstance().getModuleConfig(SDK));
        // 3 means one matching table in each of the three databases that tables() scans.
        assertEquals(3, tables(SDK));

        // Snapshot of the registered ids, compared after the refused calls to show that none of
        // them added an id.
        List<String> registered = ModuleIdManager.getOtherModuleIds();
        // Each of the following infos differs from the accepted one in its id, an empty fourth
        // argument or a type of 2, or reuses SDK with new values; all must be refused.
        trackerConfig.initByComponent(null);
        trackerConfig.initByComponent(new ModuleInfo("X30002", 1, "com.example.sdk", "5", "1.0"));
        trackerConfig.initByComponent(new ModuleInfo("S30003", 1, "com.example.sdk", "", "1.0"));
        trackerConfig.initByComponent(new ModuleInfo("A30004", 1, "com.example.sdk", "5", "1.0"));
        trackerConfig.initByComponent(new ModuleInfo("S30005", 2, "com.example.sdk", "5", "1.0"));
        // Registering SDK again must not replace the first info, which the assertSame below
        // checks.
        trackerConfig.initByComponent(new ModuleInfo(SDK, 1, "com.example.sdk", "6", "1.1"));
        drain();
        assertEquals(registered, ModuleIdManager.getOtherModuleIds());
        assertSame(sdk, ModuleIdManager.getModuleInfo(SDK));
        for (String id : new String[] {"X30002", "S30003", "A30004", "S30005"}) {
            // A refused module gets neither a config nor any table.
            assertNull(id, ConfigCenter.getInstance().getModuleConfig(id));
            assertEquals(id, 0, tables(id));
        }
    }

    /** The number of the event databases that have a table of the module. */
    private int tables(String moduleId) {
        int count = 0;
        for (String db : new String[] {"VCodeSingleEvent.db", "VCodeTraceEvent.db", "VCodeFileEvent.db"}) {
            // LIKE with a leading % matches any table name ending in the id, such as
            // single_event_S30001.
            count += query(db, "SELECT name FROM sqlite_master WHERE type = 'table' AND name LIKE ?",
                    "%" + moduleId).size();
        }
        return count;
    }
}
