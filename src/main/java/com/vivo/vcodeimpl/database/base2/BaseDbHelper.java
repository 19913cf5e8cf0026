/*
 * Base for SQLite helpers whose subclasses supply the file name, version, per-module table naming
 * and column set. The helpers build, inspect, count and drop those tables through sqlite_master.
 * upgradeToVersion2 relies on tableName("") being the shared prefix of every module table.
 */
package com.vivo.vcodeimpl.database.base2;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.vivo.vcodecommon.io.IoUtil;
import com.vivo.vcodeimpl.TrackerConfigImpl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper base for the event databases: one table per module, named by {@link #tableName}, with
 * an "_id" key followed by the {@link #columns}.
 */
public abstract class BaseDbHelper extends SQLiteOpenHelper {

    protected BaseDbHelper(String name, int version) {
        // A null CursorFactory gives default cursors. The context comes from TrackerConfigImpl, so
        // it must be set before any helper is built.
        super(TrackerConfigImpl.getInstance().getContext(), name, null, version);
    }

    protected abstract String tableName(String moduleId);

    protected abstract LinkedHashMap<String, String> columns();

    protected boolean tableExists(SQLiteDatabase db, String tableName) {
        Cursor cursor = null;
        try {
            // The table name is a bound argument. The result is true only when sqlite_master has a
            // matching row.
            cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?",
                    new String[]{tableName});
            return cursor != null && cursor.moveToFirst();
        } finally {
            // Runs even when the query throws, so the cursor is never left open.
            IoUtil.closeQuietly(cursor);
        }
    }

    protected void createTable(SQLiteDatabase db, String tableName) {
        // IF NOT EXISTS makes a repeat call on an existing table a no-op. With columns {event_id:
        // TEXT, time: INTEGER}, the statement reads "CREATE TABLE IF NOT EXISTS t (_id INTEGER
        // PRIMARY KEY AUTOINCREMENT, event_id TEXT, time INTEGER)", in LinkedHashMap insertion
        // order.
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName)
                .append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Map.Entry<String, String> column : columns().entrySet()) {
            sql.append(", ").append(column.getKey()).append(' ').append(column.getValue());
        }
        db.execSQL(sql.append(')').toString());
    }

    protected int countRows(SQLiteDatabase db, String tableName) {
        // queryNumEntries returns a long, narrowed here to int.
        return (int) DatabaseUtils.queryNumEntries(db, tableName);
    }

    protected List<String> tablesWithPrefix(SQLiteDatabase db, String prefix) {
        List<String> names = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
            while (cursor != null && cursor.moveToNext()) {
                String name = cursor.getString(0);
                // Matching is a case-sensitive Java startsWith, not SQL LIKE, so "_" in the prefix
                // is literal.
                if (name.startsWith(prefix)) {
                    names.add(name);
                }
            }
        } finally {
            IoUtil.closeQuietly(cursor);
        }
        return names;
    }

    protected void addColumn(SQLiteDatabase db, String tableName, String column, String type) {
        db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + column + " " + type);
    }

    protected void dropTable(SQLiteDatabase db, String tableName) {
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
    }

    /**
     * Tables of version 1 are dropped; the store creates them again with the current columns.
     */
    protected void upgradeToVersion2(SQLiteDatabase db) {
        // With tableName(id) built as prefix + id, an empty id yields the bare prefix, so every
        // module's table is matched and dropped.
        for (String name : tablesWithPrefix(db, tableName(""))) {
            dropTable(db, name);
        }
    }
}
