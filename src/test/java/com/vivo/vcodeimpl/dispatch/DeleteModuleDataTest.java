/*
 * Checks that setUserTag on a module id removes that module's stored rows from both the
 * single-event and the trace-event database. One event of each kind is recorded first, and both
 * are confirmed in their tables. The rows are then counted again after the call, with a drain
 * after each step so the queued work has run.
 */
package com.vivo.vcodeimpl.dispatch;

import static org.junit.Assert.assertEquals;

import com.vivo.vcode.bean.SingleEvent;
import com.vivo.vcode.bean.TraceEvent;
import com.vivo.vcodeimpl.TrackerTestBase;

import org.junit.Test;

import java.util.Collections;

public class DeleteModuleDataTest extends TrackerTestBase {

    /**
     * Counts through the base class's query helper, which returns each row as a string, so the
     * single COUNT(*) value is parsed back to an int.
     */
    private int rows(String dbName, String table) {
        return Integer.parseInt(query(dbName, "SELECT COUNT(*) FROM " + table).get(0));
    }

    @Test
    public void setUserTagEmptiesTheModulesSingleAndTraceTables() {
        // No config is served: the events are kept as delay events.
        tracker.onSingleEvent(new SingleEvent(MODULE_ID, "click", 1_000_000L, 0, null));
        tracker.onTraceEvent(new TraceEvent(MODULE_ID, "page", Collections.singletonMap("page", "home")));
        drain();
        assertEquals(1, rows("VCodeSingleEvent.db", "single_event_" + MODULE_ID));
        assertEquals(1, rows("VCodeTraceEvent.db", "trace_event_" + MODULE_ID));

        tracker.setUserTag(MODULE_ID);
        drain();
        assertEquals(0, rows("VCodeSingleEvent.db", "single_event_" + MODULE_ID));
        assertEquals(0, rows("VCodeTraceEvent.db", "trace_event_" + MODULE_ID));
    }
}
