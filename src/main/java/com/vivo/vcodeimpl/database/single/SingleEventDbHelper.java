/*
 * Manages the database file that holds single-event tables. Each module gets a table named by
 * adding a prefix to its module id, with a fixed ordered set of columns. Schema upgrades run as
 * chained steps that add columns to every prefixed table. A downgrade drops those tables instead.
 * The database getters turn an SQLException into a null result, which the store checks before use.
 */
package com.vivo.vcodeimpl.database.single;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.StringUtil;
import com.vivo.vcodecommon.logcat.LogUtil;
import com.vivo.vcodeimpl.database.base2.BaseDbHelper;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * @brief 统计数据表
 */
final class SingleEventDbHelper extends BaseDbHelper {

    private static final String tag = RuleUtil.genTag(SingleEventDbHelper.class);

    /**
     * Passed to the base helper as the schema version. Raising it makes onUpgrade run for existing
     * files.
     */
    private static final int CURRENT_VERSION_CODE = 4;

    private static final String SINGLE_TABLE_PREFIX = "single_event_";

    SingleEventDbHelper() {
        super("VCodeSingleEvent.db", CURRENT_VERSION_CODE);
        LogUtil.d(tag, "db version = " + CURRENT_VERSION_CODE);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        LogUtil.d(tag, "create new Single DB");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtil.d(tag, StringUtil.concat("onUpgrade oldVersion :" , oldVersion , ", newVersion: " + newVersion));
        if (oldVersion <2)
            upgradeToVersion2(db);
        if (oldVersion < 3) {
            upgradeToVersion3(db);
        }
        if (oldVersion < 4) {
            upgradeToVersion4(db);
        }
    }

    private void upgradeToVersion3(SQLiteDatabase db) {
        LogUtil.d(tag, "upgradeToVersion3");
        // Adds the rid column to every existing table with the single-event prefix. Tables created
        // later take it from columns().
        List<String> tableNames = tablesWithPrefix(db, SINGLE_TABLE_PREFIX);
        if (tableNames == null || tableNames.size() == 0) {
            return;
        }
        for (String name : tableNames) {
            addColumn(db, name,"rid","TEXT");
        }

    }

    private void upgradeToVersion4(SQLiteDatabase db) {
        LogUtil.d(tag, "upgradeToVersion4");
        // Adds the deleted flag with a default of 0, so rows that already exist count as live for
        // queries filtering on deleted = 0.
        List<String> tableNames = tablesWithPrefix(db, SINGLE_TABLE_PREFIX);
        if (tableNames == null || tableNames.size() == 0) {
            return;
        }
        for (String name : tableNames) {
            addColumn(db, name, "deleted", "INTEGER DEFAULT 0");
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        LogUtil.d(tag, "onOpen");
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        List<String> tableNames = tablesWithPrefix(db, SINGLE_TABLE_PREFIX);
        if (tableNames == null || tableNames.size() == 0) {
            return;
        }
        for (String name : tableNames) {
            dropTable(db, name);
        }
        onCreate(db);
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        try {
            return super.getReadableDatabase();
        } catch (SQLException e) {
            LogUtil.e(tag, "SQLException: " + e);
        }
        return null;
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        try {
            return super.getWritableDatabase();
        } catch (SQLException e) {
            LogUtil.e(tag, "SQLException: " + e);
        }
        return null;
    }

    @Override
    protected String tableName(String moduleId) {
        // For example, module "abc" maps to table "single_event_abc".
        return SINGLE_TABLE_PREFIX + moduleId;
    }

    @Override
    protected LinkedHashMap<String,String> columns() {
        // Column names mapped to SQL types. LinkedHashMap keeps the insertion order.
        LinkedHashMap<String,String> columns = new LinkedHashMap<>(9);
        columns.put("event_json", "TEXT");
        columns.put("no", "TEXT");
        columns.put("ms", "TEXT");
        columns.put("event_id", "TEXT");
        columns.put("net_limit", "INTEGER");
        columns.put("event_time", "LONG");
        columns.put("size", "LONG");
        columns.put("rid","TEXT");
        columns.put("deleted","INTEGER");
        return columns;
    }
}
