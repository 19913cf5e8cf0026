/*
 * Drives a failing upload under a config with pcq 4 and lcq 2 and checks which rows the failure
 * leaves, then checks that deleteBatch skips a null entry and still deletes the rest.
 */
package com.vivo.vcodeimpl.database.single;

import static org.junit.Assert.assertEquals;

import com.vivo.vcode.bean.SingleEvent;
import com.vivo.vcodeimpl.TrackerTestBase;

import org.junit.Test;

import java.util.Arrays;

public class SingleEventStoreTest extends TrackerTestBase {

    @Test
    public void aFailedUploadTrimsExpiredRowsThenTheOldestToLcq() {
        // Every upload fails, so rows can only leave the table by trimming.
        server.setFailUploads(true);
        // pcq 4: the fourth stored row starts an upload; lcq 2: at most two rows remain after it
        // fails.
        serveModuleConfig(MODULE_ID, "1", "\"pcq\":4,\"lcq\":2", "{\"eventId\":\"t\"}");
        long now = System.currentTimeMillis();
        tracker.onSingleEvent(new SingleEvent(MODULE_ID, "t", now - 3, 0L, null));
        drain();
        tracker.onSingleEvent(new SingleEvent(MODULE_ID, "t", now - 2, 0L, null));
        tracker.onSingleEvent(new SingleEvent(MODULE_ID, "t", now - 1, 0L, null));
        // 16 days old: the fourth row starts an upload, which fails.
        tracker.onSingleEvent(new SingleEvent(MODULE_ID, "t", now - 16 * 86400000L, 0L, null));
        drain();

        assertEquals(1, uploads("/single/delay").size());
        // Trace: rows at now-3, now-2, now-1 and 16 days ago; the expired row goes first, then the
        // oldest, now-3, leaving the two newest in id order.
        assertEquals("[" + (now - 2) + ", " + (now - 1) + "]",
                query("VCodeSingleEvent.db", "SELECT event_time FROM single_event_" + MODULE_ID + " ORDER BY _id").toString());

        // A null entry in a batch is skipped, and the rest of the batch is still deleted.
        SingleEventStore store = SingleEventStore.getInstance();
        // The batch holds the first row and null; afterwards one row is left, both in the table
        // and in the store's count.
        store.deleteBatch(MODULE_ID, Arrays.asList(store.queryEntities(MODULE_ID).get(0), null));
        assertEquals(1, query("VCodeSingleEvent.db", "SELECT _id FROM single_event_" + MODULE_ID).size());
        assertEquals(1, store.getCount(MODULE_ID));
    }
}
