/*
 * Checks the state init leaves behind: the module id from the app's meta-data becomes the self
 * module id, has a registered info, and has a table named single_event_, trace_event_ or
 * file_event_ plus the id in each of the three event databases.
 */
package com.vivo.vcodeimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.vivo.vcodeimpl.dispatch.ModuleIdManager;

import org.junit.Test;

public class TrackerConfigImplTest extends TrackerTestBase {

    @Test
    public void initRegistersTheAppModuleAndItsTables() {
        assertEquals(MODULE_ID, ModuleIdManager.getSelfModuleId());
        assertNotNull(ModuleIdManager.getModuleInfo(MODULE_ID));
        assertTrue(hasTable("VCodeSingleEvent.db", "single_event_" + MODULE_ID));
        assertTrue(hasTable("VCodeTraceEvent.db", "trace_event_" + MODULE_ID));
        assertTrue(hasTable("VCodeFileEvent.db", "file_event_" + MODULE_ID));
    }

    /**
     * Exact name match in sqlite_master; an empty result means the table is missing.
     */
    private boolean hasTable(String dbName, String table) {
        return !query(dbName, "SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", table).isEmpty();
    }
}
