/*
 * Keeps one SQLite table per module id and an in-memory row count per module, so callers can check
 * whether a table is empty without querying it. Entities are inserted, deleted (one at a time, in
 * batches, or all at once), queried and updated through the helper P. Table creation, row changes
 * and count updates run together under one lock, so the cache and the table change in step. A
 * subclass supplies the row mapping and reacts through hooks such as onInserted, which runs while
 * the lock is still held. The counts start from initTable; a module with no entry reads as 0.
 */
package com.vivo.vcodeimpl.database.base2;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.logcat.LogUtil;
import com.vivo.vcodeimpl.db.base.DbEntity;
import com.vivo.vcodeimpl.event.quality.QualityManager;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractEntityStore<T extends DbEntity, P extends BaseDbHelper> {
    protected final String tag = RuleUtil.genTag(this.getClass());
    protected final P dbHelper;
    /**
     * Cached row count per module id. Methods here read it instead of counting rows in the table,
     * so every write path has to adjust it. A module with no entry is treated as 0.
     */
    protected final Map<String, Integer> entityCounts;
    /**
     * Guards table creation, row writes and count updates as one step, so a count never describes
     * a different table state.
     */
    protected final Object lock;

    protected AbstractEntityStore() {
        // createHelper runs inside the base constructor, before subclass field initialisers, so an
        // implementation must not rely on its own instance fields.
        dbHelper = createHelper();
        entityCounts = new ConcurrentHashMap<>();
        lock = new Object();
    }

    /**
     * 初始化存储事件的对应表
     */
    public void initTable(String moduleId) {
        LogUtil.d(tag, "init db " + moduleId);
        // A new table seeds the cache with 0. An existing table is counted once to seed it. If an
        // exception occurs, it is logged and swallowed, and the module may be left with no entry,
        // which reads as 0.
        String tableName = dbHelper.tableName(moduleId);
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (db == null) {
                LogUtil.e(tag, "open db error!!! return.");
                return;
            }
            int curCount = 0;
            synchronized (lock) {
                if (!dbHelper.tableExists(db, tableName)) {
                    dbHelper.createTable(db, tableName);
                    entityCounts.put(moduleId, curCount);
                } else {
                    curCount = countRows(db, moduleId);
                    entityCounts.put(moduleId, curCount);
                }
            }
            // Runs outside the lock, and only after the table and its count are in place.
            onTableReady();
        } catch (Exception e) {
            LogUtil.e(tag, "init table error " + moduleId, e);

        }
    }

    /**
     * @brief 统计指定表的数据数量
     * @param moduleId
     */
    private int countRows(SQLiteDatabase db, String moduleId) {
        if (db == null) {
            return 0;
        }
        String tableName = dbHelper.tableName(moduleId);
        return dbHelper.countRows(db,tableName);
    }

    public void insertEntity(T dbEntity) {
        LogUtil.d(tag, "insert " + dbEntity.getDbType() + ", " + dbEntity.getModuleId());
        // validate runs before the try block, so anything it throws reaches the caller and is not
        // recorded as a discard.
        dbEntity.validate();
        try {
            String tableName = dbHelper.tableName(dbEntity.getModuleId());
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (db == null) {
                LogUtil.e(tag, "insert get db error!!" + dbEntity.getEventId());
                QualityManager.getInstance().onDiscard(dbEntity.getModuleId(), 15);
                return;
            }
            int rowId = 0;
            synchronized (lock) {
                int curCount = cachedCount(dbEntity.getModuleId());
                // Only a count of 0 triggers the existence check. A nonzero cached count is taken
                // as proof that the table exists, and the lookup is skipped.
                if (curCount == 0 && !dbHelper.tableExists(db, tableName)) { //数量为0表示可能是缺表 ，此处插入数据时必须校验一下表是否存在
                    dbHelper.createTable(db, tableName);
                    entityCounts.put(dbEntity.getModuleId(), 0);
                }
                // SQLiteDatabase.insert returns -1 on failure, so only a positive id counts. For
                // example, with a cached count of 4 and a new id of 17, the entity gets rowId 17
                // and the count becomes 5.
                rowId = insertRow(db, tableName, dbEntity);
                if (rowId > 0) {
                    curCount++;
                    dbEntity.setRowId(rowId);
                    entityCounts.put(dbEntity.getModuleId(), curCount);
                }
                LogUtil.d(tag, "insert id= " + rowId + ", insert " + (rowId > 0) + ", " + dbEntity.getModuleId() + " curCount= " + curCount);
                // Called on success and on failure while the lock is held, so the hook sees the
                // updated count. Work it does against the lock must be reentrant.
                onInserted(db, dbEntity, rowId);
            }
        } catch (Exception e) {
            // Any exception from the table check, the insert or the hook ends here. The entity is
            // reported as discarded with code 3.
            LogUtil.e(tag, e.getMessage());
            QualityManager.getInstance().onDiscard(dbEntity.getModuleId(), 3);
        }
    }

    public void deleteEntity(T dbEntity) {
        LogUtil.d(tag, "delete " + dbEntity.getDbType() + ", " + dbEntity.getModuleId());
        dbEntity.validate();
        String tableName = dbHelper.tableName(dbEntity.getModuleId());
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (db == null) {
                LogUtil.w(tag, "delete entity error, get db null");
                return;
            }
            synchronized (lock) {
                int curCount = cachedCount(dbEntity.getModuleId());
                // A cached count of 0 ends the call without touching the table, so a row missing
                // from the cache is never deleted here.
                if (curCount == 0) {
                    LogUtil.i(tag, "table not exist or empty");
                    return;
                }
                int delCount = db.delete(tableName, "_id =? ", new String[]{String.valueOf(dbEntity.getRowId())});
                if (delCount > 0) {
                    // For example, a cached count of 5 and one removed row give 4.
                    curCount = curCount - delCount;
                    entityCounts.put(dbEntity.getModuleId(), curCount);
                } else {
                    // When no row was removed, the row is flagged through markDeleted instead, and
                    // the cached count stays as it was.
                    markDeleted(db,tableName,dbEntity);
                }
                LogUtil.d(tag, "delete id= " + delCount + ", del " + (delCount > 0) + ", " + dbEntity.getModuleId() + " curCount= " + curCount);
                // The hook runs inside the lock with the raw number of deleted rows, which may be
                // 0.
                onDeleted(delCount);
            }
        } catch (Exception e) {
            LogUtil.e(tag, "Could not delete data in table " + tableName + " , id = " + dbEntity.getRowId(), e);
        }

    }

    public List<T> queryEntities(String moduleId) {
        LogUtil.d(tag, "query entities " + moduleId);
        List<T> result = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (db == null) {
                LogUtil.i(tag, "Get db error");
                return result;
            }
            // getCount takes the lock only for this read. The query itself runs unlocked. The
            // method returns null, not an empty list, when there is no database, the count is 0,
            // or an error occurs.
            int curCount = getCount(moduleId);
            if (curCount == 0) {
                LogUtil.i(tag, "table not exist or empty");
                return result;
            }
            String tableName = dbHelper.tableName(moduleId);
            result = queryRows(db, tableName, moduleId);
            LogUtil.d(tag, "query result.size = " + (result == null ? 0 : result.size()) + ", " + moduleId + " curCount= " + getCount(moduleId));
        } catch (Exception e) {
            LogUtil.e(tag, "query error " + e.getMessage());
        }
        return result;
    }

    /**
     * update entity
     * @param dbEntity
     */
    public void updateEntity(T dbEntity) {
        LogUtil.d(tag, "update " + dbEntity.getDbType() + ", moduleId = " + dbEntity.getModuleId());
        dbEntity.validate();
        String tableName = dbHelper.tableName(dbEntity.getModuleId());
        int updateCount = 0;
        boolean updated = false;
        int curCount = 0;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (db == null) {
                LogUtil.w(tag, "delete entity error, get db null");
                return;
            }
            // The cached count only gates the update. This path takes no lock and does not change
            // the count, and its outcome is only logged.
            curCount = getCount(dbEntity.getModuleId());
            if (curCount == 0) {
                LogUtil.i(tag, "table not exist or empty");
                return;
            }
            updateCount = updateRow(db, tableName, dbEntity);
            if (updateCount > 0) {
                LogUtil.d(tag, "update success ! count = " + updateCount);
            } else {
                LogUtil.i(tag, "update fail !");
            }
            updated = updateCount > 0;
            LogUtil.d(tag, "update id = " + dbEntity.getRowId() + ", update " + updated + ", "+ dbEntity.getModuleId() + " curCount= " + curCount);
        } catch (Exception e) {
            LogUtil.e(tag, "Could not delete data in table " + tableName + " , id = " + dbEntity.getRowId(), e);
        }
    }

    /**
     * @brief 批量删除
     * @param moduleId module id
     * @param dbEntities to delete
     */
    public void deleteBatch(String moduleId, List<T> dbEntities) {
        String tableName = dbHelper.tableName(moduleId);
        int delCount = 0;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (db == null) {
                LogUtil.w(tag, "delete entity error, get db null");
                return;
            }
            synchronized (lock) {
                // The count is read under the same lock that guards the delete, so the subtraction
                // below works from a consistent value.
                int curCount = cachedCount(moduleId);
                if (curCount == 0) {
                    LogUtil.w(tag, "table not exist or empty");
                    return;
                }
                // Null entities and entities with id 0 are skipped; the array is then cut to the ids
                // found, so no null slot is bound.
                String[] ids = new String[dbEntities.size()];
                int j = 0;
                for (DbEntity dbEntity : dbEntities) {
                    if (dbEntity == null || dbEntity.getRowId() == 0) {
                        continue;
                    }
                    ids[j] = String.valueOf(dbEntity.getRowId());
                    j++;
                }
                // For example, entities with ids 7, 0 and 9 fill ids as ["7","9",null], and the
                // copy trims the array to ["7","9"].
                ids = Arrays.copyOf(ids, j);
                StringBuilder sb = new StringBuilder();
                sb.append("(");
                // Builds one "?" placeholder per id, e.g. 3 entities give "(?,?,?)". The
                // trailing comma is then removed. An empty list would leave just "(".
                for (int i = 0; i < ids.length; i++) {
                    sb.append("?,");
                }
                sb.delete(sb.length() - 1, sb.length());
                sb.append(")");
                delCount = db.delete(tableName,
                        "_id in " + sb.toString(), ids);
                if (delCount > 0) {
                    // When fewer rows were removed than ids were bound, previously flagged rows
                    // are purged and every listed entity is flagged, so the rows left over no
                    // longer appear as live.
                    if (ids.length != delCount) {
                        LogUtil.w(tag,"some records can not be deleted!");
                        removeEntities(db,tableName,moduleId,dbEntities);
                    }
                    // The cache is read again because clearDeletedRecords may already have lowered
                    // it. For example, a count of 10 with 2 flagged rows purged gives 8; after 3
                    // deleted rows it becomes 5.
                    curCount = cachedCount(moduleId) - delCount;
                    entityCounts.put(moduleId, curCount);
                } else {
                    // Nothing was deleted, so the whole list falls back to flagging, and the count
                    // changes only by the purge.
                    removeEntities(db,tableName,moduleId,dbEntities);
                }
                LogUtil.d(tag, "deleteBatch count= " + delCount + ", delete " + (delCount > 0) + ", " + moduleId + " curCount= " + curCount);
                // Runs inside the lock, even when delCount is 0.
                onBatchDeleted(moduleId,delCount);
            }
        } catch (Exception e) {
            LogUtil.e(tag, "Could not delete entities in table " + tableName + " , list size = " + dbEntities.size(), e);
        }
    }

    /**
     * Deletes every row of the module's table and sets its cached count to 0.
     */
    public void deleteAll(String moduleId) {
        String tableName = dbHelper.tableName(moduleId);
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (db == null) {
                LogUtil.w(tag, "delete all error, get db null");
                return;
            }
            synchronized (lock) {
                // Checks the table itself rather than the cache, and resets the count to 0 even
                // when the table does not exist.
                if (dbHelper.tableExists(db, tableName)) {
                    int delCount = db.delete(tableName, null, null);
                    LogUtil.d(tag, "deleteAll count= " + delCount + ", " + moduleId);
                }
                entityCounts.put(moduleId, 0);
            }
        } catch (Exception e) {
            LogUtil.e(tag, "Could not delete all data in table " + tableName, e);
        }
    }

    /**
     * Purges rows flagged earlier, and then flags each non-null entity in the list. Null entries
     * are skipped.
     */
    private void removeEntities(SQLiteDatabase db, String tableName,String moduleId,List<T> dbEntities) {
        clearDeletedRecords(db,tableName,moduleId);
        for(T e : dbEntities) {
            if (e != null) {
                markDeleted(db,tableName,e);
            }
        }
    }

    /**
     * Sets the deleted column to 1 on the row with this _id instead of removing it.
     * SingleEventStore's query only returns rows whose deleted value is 0.
     */
    protected void markDeleted(SQLiteDatabase db,String tableName, T dbEntity) {
        ContentValues contentValues = new ContentValues(1);
        contentValues.put("deleted", 1);
        int updateCount = db.update(tableName, contentValues, "_id =?", new String[]{String.valueOf(dbEntity.getRowId())});
        if (updateCount <= 0) {
            LogUtil.w(tag,"markDeletedFlag fail " + dbEntity.getEventId());
        }
    }

    /**
     * Runs under the caller's lock, via removeEntities. For example, a cached count of 10 with 3
     * flagged rows purged becomes 7.
     */
    protected void clearDeletedRecords(SQLiteDatabase db,String tableName,String moduleId) {
        int curCount = cachedCount(moduleId);
        int delCount = db.delete(tableName, "deleted =?", new String[]{String.valueOf(1)});
        LogUtil.d(tag,"clearDeletedRecords " + delCount);
        if (delCount > 0) {
            entityCounts.put(moduleId, curCount - delCount);
        }
    }

    /**
     * Reads without locking. Only methods that already hold the lock call it.
     */
    private int cachedCount(String moduleId) {
        return entityCounts.get(moduleId) == null ? 0 : entityCounts.get(moduleId);
    }

    /**
     * Locked read for outside callers. Java monitors are reentrant, so hooks that run under the
     * lock can also call this.
     */
    public int getCount(String moduleId) {
        synchronized (lock) {
            return entityCounts.get(moduleId) == null ? 0 : entityCounts.get(moduleId);
        }
    }

    protected void onTableReady() throws Exception {
        /* no op */
    }

    /**
     * Must return the new row id; a value of 0 or less is treated as a failed insert.
     */
    protected abstract int insertRow(SQLiteDatabase db, String tableName, T dbEntity) throws Exception;

    /**
     * May return null; queryEntities passes this on to its caller unchanged.
     */
    protected abstract List<T> queryRows(SQLiteDatabase db, String tableName, String moduleId) throws Exception;

    /**
     * @param delCount count of deleted rows
     */
    protected abstract void onDeleted(int delCount) throws Exception;

    protected abstract void onInserted(SQLiteDatabase db, T dbEntity, int rowId) throws Exception;

    protected abstract void onBatchDeleted(String moduleId, int delCount) throws Exception;

    /**
     * Returns the number of rows changed; updateEntity treats any value above 0 as success.
     */
    protected abstract int updateRow(SQLiteDatabase db, String tableName, T dbEntity) throws Exception;

    /**
     * Called once from the base constructor; the result is kept in dbHelper.
     */
    protected abstract P createHelper();


}
