/*
 * Defines the SQLite database "VCodeFileEvent.db" at schema version 4 for file-event tables, each
 * named with the prefix "file_event_" followed by a module id. The column map drives the table
 * layout, and tableName links a module to its table. Upgrades run cumulative steps chosen by the
 * old version. A downgrade drops every prefixed table. The database getters return null instead of
 * throwing SQLException, so callers must check for null.
 */
package com.vivo.vcodeimpl.storage.file;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.StringUtil;
import com.vivo.vcodecommon.logcat.LogUtil;
import com.vivo.vcodeimpl.database.base2.BaseDbHelper;

import java.util.LinkedHashMap;
import java.util.List;

final class FileEventDbHelper extends BaseDbHelper {

    private static final String TAG = RuleUtil.genTag(FileEventDbHelper.class);

    FileEventDbHelper() {
        // Version 4 is compared with the stored version to choose between onUpgrade and
        // onDowngrade.
        super("VCodeFileEvent.db", 4);
        LogUtil.d(TAG, "FileDBHelper 4");
    }



    @Override
    public void onCreate(SQLiteDatabase db) {
        LogUtil.d(TAG, "create new File DB");
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        LogUtil.d(TAG, "onOpen");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtil.d(TAG,
                StringUtil.concat("onUpgrade oldVersion :", oldVersion, ", newVersion: " + newVersion));
        // The steps are independent ifs, not else-ifs, so a version-1 database runs the version-2
        // step and then the version-4 step, in that order.
        if (oldVersion < 2) {
            upgradeToVersion2(db);
        }

        if (oldVersion < 4) {
            upgradeToVersion4(db);
        }
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        try {
            // An SQLException is logged and turned into a null return, so every caller must handle
            // a null database.
            return super.getReadableDatabase();
        } catch (SQLException e) {
            LogUtil.e(TAG, "SQLException: " + e);
        }
        return null;
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        try {
            return super.getWritableDatabase();
        } catch (SQLException e) {
            LogUtil.e(TAG, "SQLException: " + e);
        }
        return null;
    }

    // 版本4为已有的表添加deleted字段
    private void upgradeToVersion4(SQLiteDatabase db) {
        LogUtil.d(TAG, "upgradeToVersion4");
        // Tables are found by prefix because there is one table per module and their names are not
        // known in advance.
        List<String> tableNames = tablesWithPrefix(db, "file_event_");
        if (tableNames == null || tableNames.size() == 0) {
            return;
        }
        for (String tableName : tableNames) {
            addColumn(db, tableName, "deleted", "INTEGER DEFAULT 0");
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 降级请删除现有的表
        List<String> tableNames = tablesWithPrefix(db, "file_event_");
        if (tableNames == null || tableNames.size() == 0) {
            return;
        }
        // Every per-module table is dropped, so all stored file events are lost on a downgrade.
        for (String tableName : tableNames) {
            dropTable(db, tableName);
        }
        // onCreate only logs, so no table exists again until one is created for a module.
        onCreate(db);
    }

    @Override
    protected String tableName(String moduleId) {
        // Example: module id "m1" maps to table "file_event_m1", which matches the prefix used by
        // the upgrade and downgrade scans.
        return "file_event_" + moduleId;
    }

    @Override
    protected LinkedHashMap<String, String> columns() {
        // LinkedHashMap keeps insertion order, so the columns are produced in the order they are
        // put here.
        LinkedHashMap<String, String> columns = new LinkedHashMap<>(6);
        columns.put("event_id", "TEXT");
        columns.put("url", "TEXT");
        columns.put("start_time", "LONG");
        columns.put("file_retry", "INTEGER DEFAULT 0");
        // file_id is UNIQUE, so inserting a duplicate file_id fails and is counted as a discard;
        // updateRow also matches rows by file_id.
        columns.put("file_id", "TEXT UNIQUE");
        // DEFAULT 0 matches the value insertRow always writes and the value the version-4 upgrade
        // gives to existing rows.
        columns.put("deleted", "INTEGER DEFAULT 0");
        return columns;
    }
}
