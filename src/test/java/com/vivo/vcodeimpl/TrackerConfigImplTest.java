package com.vivo.vcodeimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.vivo.vcodeimpl.dispatch.ModuleIdManager;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class TrackerConfigImplTest extends TrackerTestBase {

    @Test
    public void initRegistersTheAppModuleAndItsTables() {
        assertEquals(MODULE_ID, ModuleIdManager.getSelfModuleId());
        assertNotNull(ModuleIdManager.getModuleInfo(MODULE_ID));
        assertTrue(tables("VCodeSingleEvent.db").contains("single_event_" + MODULE_ID));
        assertTrue(tables("VCodeTraceEvent.db").toString(), tables("VCodeTraceEvent.db").stream().anyMatch(t -> t.contains(MODULE_ID)));
        assertTrue(tables("VCodeFileEvent.db").toString(), tables("VCodeFileEvent.db").stream().anyMatch(t -> t.contains(MODULE_ID)));
    }

    protected List<String> tables(String dbName) {
        List<String> names = new ArrayList<>();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath(dbName).getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        } finally {
            db.close();
        }
        return names;
    }
}
