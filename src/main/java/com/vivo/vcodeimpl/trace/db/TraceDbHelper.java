/*
 * Defines the SQLite schema and version handling for trace event storage. There is one table per
 * module, named trace_event_ plus the module id, with the columns listed by columns(). Version 4
 * is current, and onUpgrade applies each missing step in order, adding the rid and deleted columns
 * to every existing trace_event_ table it finds by prefix. The database getters turn an
 * SQLException into a logged null, so callers must check for null before use.
 */
package com.vivo.vcodeimpl.trace.db;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.StringUtil;
import com.vivo.vcodecommon.logcat.LogUtil;
import com.vivo.vcodeimpl.database.base2.BaseDbHelper;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * db helper
 */
final class TraceDbHelper extends BaseDbHelper {
    private static final String TAG = RuleUtil.genTag(TraceDbHelper.class);

    TraceDbHelper() {
        // The version number 4 must stay in step with the last upgrade branch in onUpgrade.
        super("VCodeTraceEvent.db", 4);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        LogUtil.d(TAG, "Creating new TraceDB");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtil.i(TAG, StringUtil.concat("onUpgrade oldVersion :", oldVersion, ", newVersion: " + newVersion));
        // The checks are independent rather than else-if, so an old database passes through every
        // later step; for example, oldVersion 2 skips the first branch and then gets both rid and
        // deleted.
        if (oldVersion < 2) {
            upgradeToVersion2(db);
        }
        if (oldVersion < 3) {
            addRidColumn(db);
        }
        if (oldVersion < 4) {
            addDeletedColumn(db);
        }
    }

    private void addRidColumn(SQLiteDatabase db) {
        LogUtil.d(TAG, "upgradeToVersion3");
        List<String> tables = tablesWithPrefix(db, "trace_event_");
        // With no trace tables yet, there is nothing to alter.
        if (tables == null || 0 == tables.size()) {
            return;
        }
        for (String tn : tables) {
            addColumn(db, tn, "rid", "TEXT");
        }
    }

    private void addDeletedColumn(SQLiteDatabase db) {
        LogUtil.d(TAG, "upgradeToVersion4");
        List<String> tables = tablesWithPrefix(db, "trace_event_");
        if (tables == null || 0 == tables.size()) {
            return;
        }
        for (String tn : tables) {
            // The default 0 gives existing rows the not-deleted value that
            // TraceEventStore.queryRows filters on.
            addColumn(db, tn, "deleted", "INTEGER DEFAULT 0");
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Downgrade discards all stored trace rows by dropping each table with the prefix instead
        // of migrating them.
        List<String> tables = tablesWithPrefix(db, "trace_event_");
        if (tables == null || 0 == tables.size()) {
            return;
        }
        for (String tn : tables) {
            dropTable(db, tn);
        }
        onCreate(db);
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        // Returning null instead of throwing means every caller must null-check the result, as
        // onUploadTraceFail does.
        try {
            return super.getReadableDatabase();
        } catch (SQLException e) {
            LogUtil.e(TAG, "SQLException: " + e);
            return null;
        }
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        try {
            return super.getWritableDatabase();
        } catch (SQLException e) {
            LogUtil.e(TAG, "SQLException: " + e);
            return null;
        }
    }

    @Override
    protected String tableName(String moduleId) {
        // Example: module id m1 maps to trace_event_m1, the same prefix the upgrade and downgrade
        // steps search for.
        return "trace_event_" + moduleId;
    }

    @Override
    protected LinkedHashMap<String, String> columns() {
        // Insertion order is kept, so the columns come out in this order, and the capacity 14
        // equals the number of entries. rid and deleted are listed here as well as added by the
        // upgrades.
        LinkedHashMap<String, String> cols = new LinkedHashMap<>(14);
        cols.put("event_id", "TEXT NOT NULL");
        cols.put("tid", "TEXT");
        cols.put("sid", "TEXT");
        cols.put("params", "TEXT");
        cols.put("pierce_params", "TEXT");
        cols.put("pre_params", "TEXT");
        cols.put("net_limit", "INTEGER");
        cols.put("setup", "INTEGER");
        cols.put("size", "LONG");
        cols.put("no", "TEXT");
        cols.put("ms", "TEXT");
        cols.put("event_time", "LONG NOT NULL");
        cols.put("rid", "TEXT");
        cols.put("deleted", "INTEGER");
        return cols;
    }


}
