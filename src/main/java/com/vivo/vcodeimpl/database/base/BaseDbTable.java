/*
 * Keeps one SQLite table per module id, plus a cached row count for each, so callers can check for
 * an empty table without a COUNT query. initTable creates the table or seeds its count from the
 * database. insert, delete and deleteBatch run under lock and move the cached count by the rows
 * they add or remove. Subclasses map rows through insertEntity, queryEntities and updateEntity,
 * and react through onInserted, onDeleted and onRecordsDeleted, which all run while lock is held.
 * A row that a delete fails to remove is flagged with deleted = 1, and a later batch fallback
 * purges it.
 */
package com.vivo.vcodeimpl.database.base;

import android.content.ContentValues;

import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.logcat.LogUtil;
import com.vivo.vcodeimpl.TrackerConfigImpl;
import com.vivo.vcodeimpl.data.database.DbSetup;
import com.vivo.vcodeimpl.data.entity.DbEntity;
import com.vivo.vcodeimpl.event.quality.QualityManager;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * T is the stored entity and P the helper that names, opens, creates and counts the per-module
 * tables.
 */
public abstract class BaseDbTable<T extends DbEntity, P extends DbHelper> {


    protected final String logTag = RuleUtil.genTag(this.getClass());


    /**
     * Built during field initialization by calling the subclass's createHelper, so that override
     * runs before any subclass constructor body or subclass field initializer.
     */
    protected final P helper = createHelper();
    /**
     * Cached row count per module id. A missing key reads as 0, the same as an empty or absent
     * table.
     */
    protected final Map<String, Integer> tableCounts = new ConcurrentHashMap<>();
    /**
     * Held across each table change and the matching tableCounts update, so a count and its table
     * move together.
     */
    protected final Object lock = new Object();

    protected BaseDbTable() {

    }

    /**
     * Must run for a module before its reads. query and update return early while the cached count
     * is 0, so rows left in an existing table stay invisible until this seeds the count from it.
     */
    public void initTable(String moduleId) {
        LogUtil.d(logTag, "init db " + moduleId);
        DbSetup.init(TrackerConfigImpl.getInstance().getContext());
        String tbName = helper.getTableName(moduleId);
        try {
            SQLiteDatabase db = helper.getDatabase();
            if (db == null) {
                LogUtil.e(logTag, "open db error!!! return.");
                return;
            }
            synchronized (lock) {
                if (!helper.isTableExist(db, tbName)) {
                    helper.createTable(db, tbName);
                    tableCounts.put(moduleId, 0);
                } else {
                    final int count = countRows(db, moduleId);
                    tableCounts.put(moduleId, count);
                }
            }
            // Runs outside lock and only after the database opened. An exception from it is caught
            // and logged like any setup failure.
            onTableReady();

        } catch (Exception e) {
            LogUtil.e(logTag, "init table error " + moduleId, e);
        }
    }

    protected void onTableReady() throws Exception {

    }

    /**
     * Asks the helper for the stored row count. A null database counts as 0.
     */
    private int countRows(SQLiteDatabase db, String moduleId) {
        if (db == null) {
            return 0;
        }
        String tbName = helper.getTableName(moduleId);
        return helper.queryCount(db, tbName);
    }

    /**
     * Raises the cached count by one only when insertEntity returns a positive id, which is also
     * written back to the entity. A null database or any exception is reported to QualityManager
     * as a discard (codes 15 and 3) rather than thrown.
     */
    public void insert(T entity) {
        LogUtil.d(logTag, "insert " + entity.getTypeName() + ", " + entity.getModuleId());

        entity.validate();
        try {
            String tableName = helper.getTableName(entity.getModuleId());
            SQLiteDatabase database = helper.getDatabase();
            if (database == null) {
                LogUtil.e(logTag, "insert get db error!!" + entity.getEventId());
                QualityManager.getInstance().onDiscard(entity.getModuleId(), 15);
                return;
            }
            synchronized (lock) {
                // A cached count above 0 means the table exists, so the existence check runs only
                // at 0, e.g. when initTable was never called for this module.
                int curTbCount = getCachedCount(entity.getModuleId());
                if (curTbCount == 0 && !helper.isTableExist(database, tableName)) { // 表不存在时先建表
                    helper.createTable(database, tableName);
                    tableCounts.put(entity.getModuleId(), 0);
                }
                int insertId = insertEntity(database, tableName, entity);
                if (insertId > 0) {
                    curTbCount++;
                    entity.setId(insertId);
                    tableCounts.put(entity.getModuleId(), curTbCount);
                }

                LogUtil.d(logTag, "insert id= " + insertId + ", insert " + (insertId > 0) + ", "
                        + entity.getModuleId() + " curCount= " + curTbCount);
                // Called even when insertId is not positive, so subclasses also see failed
                // inserts.
                onInserted(database, entity, insertId);
            }
        } catch (Exception e) {
            LogUtil.e(logTag, e.getMessage());
            QualityManager.getInstance().onDiscard(entity.getModuleId(), 3);
        }
    }

    protected abstract int insertEntity(SQLiteDatabase database, String tableName, T entity) throws Exception;

    protected abstract void onInserted(SQLiteDatabase database, T entity, int insertId) throws Exception;

    /**
     * Removes the row by _id. With a cached count of 0 it does nothing, even if rows exist on
     * disk. If no row is removed, the row is flagged deleted = 1 instead and the cached count
     * stays as it was.
     */
    public void delete(T entity) {
        LogUtil.d(logTag, "delete " + entity.getTypeName() + ", " + entity.getModuleId());
        entity.validate();

        String tableName = helper.getTableName(entity.getModuleId());
        try {
            SQLiteDatabase db = helper.getDatabase();
            if (db == null) {
                LogUtil.w(logTag, "delete entity error, get db null");
                return;
            }

            synchronized (lock) {
                int curTbCount = getCachedCount(entity.getModuleId());
                if (curTbCount == 0) {
                    LogUtil.i(logTag, "table not exist or empty");
                    return;
                }
                int delCount = db.delete(tableName, "_id =? ", new String[]{String.valueOf(entity.getId())});
                if (delCount > 0) {
                    curTbCount -= delCount;
                    tableCounts.put(entity.getModuleId(), curTbCount);
                } else {
                    markDeleted(db, tableName, entity);
                }

                LogUtil.d(logTag, "delete id= " + delCount + ", del " + (delCount > 0) + ", "
                        + entity.getModuleId() + " curCount= " + curTbCount);
                onDeleted(delCount);
            }

        } catch (Exception e) {
            LogUtil.e(logTag, "Could not delete data in table " + tableName + " , id = "
                    + entity.getId(), e);
        }
    }

    protected abstract void onDeleted(int delCount) throws Exception;

    /**
     * Returns null, not an empty list, when the database is missing, the cached count is 0, the
     * subclass finds nothing, or an exception occurs. Apart from getCount, it reads without taking
     * lock.
     */
    public List<T> query(String moduleId) {
        LogUtil.d(logTag, "query entities " + moduleId);
        List<T> result = null;
        try {
            SQLiteDatabase db = helper.getDatabase();
            if (db == null) {
                LogUtil.i(logTag, "Get db error");
                return result;
            }
            int count = getCount(moduleId);
            if (count == 0) {
                LogUtil.i(logTag, "table not exist or empty");
                return result;
            }

            String tableName = helper.getTableName(moduleId);

            result = queryEntities(db, tableName, moduleId);

            LogUtil.d(logTag, "query result.size = " + (result == null ? 0 : result.size()) + ", "
                    + moduleId + " curCount= " + getCount(moduleId));

        } catch (Exception e) {
            LogUtil.e(logTag, "query error " + e.getMessage());
        }

        return result;

    }

    /**
     * Returns early on a cached count of 0. The updateEntity result is only logged, and the cached
     * count never changes because an update neither adds nor removes rows.
     */
    public void update(T entity) {
        LogUtil.d(logTag, "update " + entity.getTypeName() + ", moduleId = " + entity.getModuleId());

        entity.validate();

        String tableName = helper.getTableName(entity.getModuleId());
        try {
            SQLiteDatabase db = helper.getDatabase();
            if (db == null) {
                LogUtil.w(logTag, "delete entity error, get db null");
                return;
            }
            int count = getCount(entity.getModuleId());
            if (count == 0) {
                LogUtil.i(logTag, "table not exist or empty");
                return;
            }

            int updateCount = updateEntity(db, tableName, entity);
            if (updateCount > 0) {
                LogUtil.d(logTag, "update success ! count = " + updateCount);
            } else {
                LogUtil.i(logTag, "update fail !");
            }

            LogUtil.d(logTag, "update id = " + entity.getId() + ", update " + (updateCount > 0) + ", "
                    + entity.getModuleId() + " curCount= " + count);

        } catch (Exception e) {
            LogUtil.e(logTag, "Could not delete data in table " + tableName + " , id = "
                    + entity.getId(), e);
        }
    }

    protected abstract int updateEntity(SQLiteDatabase db, String tableName, T entity) throws Exception;

    protected abstract List<T> queryEntities(SQLiteDatabase db, String tableName, String moduleId) throws Exception;

    /**
     * Deletes every listed id in one statement. If that removes no rows, or fewer rows than ids,
     * the fallback purges earlier flagged rows and flags each listed entity.
     */
    public void deleteBatch(String moduleId, List<T> list) {

        String tableName = helper.getTableName(moduleId);

        try {
            SQLiteDatabase db = helper.getDatabase();
            if (db == null) {
                LogUtil.w(logTag, "delete entity error, get db null");
                return;
            }
            synchronized (lock) {
                int curTbCount = getCachedCount(moduleId);
                if (curTbCount == 0) {
                    LogUtil.w(logTag, "table not exist or empty");
                    return;
                }
                // Entries that are null or have id 0 are skipped; the array is then cut to valIdx,
                // so the placeholders below follow the ids found and no null slot is bound.
                String[] ids = new String[list.size()];
                int valIdx = 0;
                for (DbEntity entity : list) {
                    if (entity != null && entity.getId() != 0) {
                        ids[valIdx] = String.valueOf(entity.getId());
                        valIdx++;
                    }
                }
                ids = Arrays.copyOf(ids, valIdx);

                StringBuilder sb = new StringBuilder();
                sb.append("(");
                for (int i = 0; i < ids.length; i++) {
                    sb.append("?,");
                }
                // Drops the trailing comma, so three ids give (?,?,?).
                sb.delete(sb.length() - 1, sb.length());
                sb.append(")");

                int delCount = db.delete(tableName, "_id in " + sb.toString(), ids);

                if (delCount > 0) {
                    if (ids.length != delCount) {
                        LogUtil.w(logTag, "some records can not be deleted!");
                        deleteBatchFallback(db, tableName, moduleId, list);
                    }

                    // Re-reads the cache because the fallback may already have lowered it while
                    // clearing flagged rows. Example: cached 10, three ids with two deleted, and
                    // the fallback clears one flagged row; the cache goes from 10 to 9, then to 7.
                    curTbCount = getCachedCount(moduleId) - delCount;

                    tableCounts.put(moduleId, curTbCount);
                } else {
                    deleteBatchFallback(db, tableName, moduleId, list);
                }
                LogUtil.d(logTag, "deleteBatch count= " + delCount + ", delete " + (delCount > 0)
                        + ", " + moduleId + " curCount= " + curTbCount);
                // Receives only the count from the single IN statement, not rows the fallback
                // cleared.
                onRecordsDeleted(moduleId, delCount);
            }
        } catch (Exception exception) {
            LogUtil.e(logTag, "Could not delete entities in table " + tableName + " , list size = "
                    + list.size(), exception);
        }
    }

    /**
     * Purges rows flagged by earlier calls first, then flags each non-null listed entity. Rows
     * flagged here stay in the cached count until a later clearDeletedRecords removes them.
     */
    private void deleteBatchFallback(SQLiteDatabase db, String tableName, String moduleId, List<T> list) {
        clearDeletedRecords(db, tableName, moduleId);
        for (T entity : list) {
            if (entity != null) {
                markDeleted(db, tableName, entity);
            }
        }
    }

    protected abstract void onRecordsDeleted(String moduleId, int delCount) throws Exception;

    /**
     * Flags the row instead of removing it. The cached count is left alone because the row still
     * exists.
     */
    protected void markDeleted(SQLiteDatabase db, String tableName, T entity) {
        ContentValues cv = new ContentValues(1);
        cv.put("deleted", 1);
        db.update(tableName, cv, "_id =?", new String[]{String.valueOf(entity.getId())});
    }

    /**
     * Removes every row with deleted = 1 and lowers the cached count by the number removed, e.g.
     * 10 cached and 2 flagged gives 8. It is reached from deleteBatch while lock is held.
     */
    protected void clearDeletedRecords(SQLiteDatabase db, String tableName, String moduleId) {
        int curTbCount = getCachedCount(moduleId);
        int delCount = db.delete(tableName, "deleted =?", new String[]{String.valueOf(1)});
        LogUtil.d(logTag, "clearDeletedRecords " + delCount);
        if (delCount > 0) {
            tableCounts.put(moduleId, curTbCount - delCount);
        }
    }


    /**
     * 查询表的count
     *
     * @param entityType 该实体表名对应的类型
     * @return 缓存的记录数
     */
    private int getCachedCount(String entityType) {
        // Unsynchronized read, used only by code already inside lock. getCount is the locking form
        // for other callers.
        return tableCounts.get(entityType) == null ? 0 : tableCounts.get(entityType);
    }

    /**
     * 查询表的count
     *
     * @param entityType 该实体表名对应的类型
     * @return 缓存的记录数
     */
    public int getCount(String entityType) {
        // The read waits for any insert or delete in progress to finish both its table change and
        // its count update.
        synchronized (lock) {
            return tableCounts.get(entityType) == null ? 0 : tableCounts.get(entityType);
        }
    }

    /**
     * Called from the helper field initializer, before the subclass constructor runs.
     */
    protected abstract P createHelper();
}
