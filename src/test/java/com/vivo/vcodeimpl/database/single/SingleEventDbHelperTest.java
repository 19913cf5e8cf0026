/*
 * Builds a version 3 single-event database by hand before init, holding one cached row, and checks
 * that after the upgrade that init runs, the old row goes out in the one delayed upload a manual
 * report makes.
 */
package com.vivo.vcodeimpl.database.single;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.vivo.vcodeimpl.TrackerTestBase;

import org.junit.Test;

public class SingleEventDbHelperTest extends TrackerTestBase {

    /** A version 3 database, before the deleted column, that still holds one cached event. */
    @Override
    protected void beforeInit() {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("VCodeSingleEvent.db"), null);
        // Columns as of version 3; the upgrade must keep this table's rows readable for upload.
        db.execSQL("CREATE TABLE single_event_" + MODULE_ID + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_json TEXT,"
                + " no TEXT, ms TEXT, event_id TEXT, net_limit INTEGER, event_time LONG, size LONG, rid TEXT)");
        db.execSQL("INSERT INTO single_event_" + MODULE_ID + " (event_json, event_id, net_limit, event_time, size)"
                + " VALUES ('{\"eventId\":\"old\"}', 'old', 0, 1, 0)");
        // A stored version below the helper's current one makes SQLiteOpenHelper run the upgrade
        // when init opens the database.
        db.setVersion(3);
        db.close();
    }

    @Test
    public void eventsCachedBeforeTheUpgradeAreStillUploaded() {
        serveConfig(MODULE_ID, "1", "{\"eventId\":\"t\"}");
        report("t", null);
        tracker.manualReport();
        drain();

        // Exactly one delayed upload, and it carries the pre-upgrade event.
        assertEquals(1, uploads("/single/delay").size());
        assertTrue(uploads("/single/delay").get(0).contains("\"eventId\":\"old\""));
    }
}
