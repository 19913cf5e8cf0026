/*
 * Stores single events per module in the base class's tables, mapping each SingleEvent2 to columns
 * and back. After a successful insert with network available, it starts an upload once the cached
 * count reaches the module's batch count. Without network, it trims the table once the count
 * reaches the module's max count. A failed single upload runs the same trim. Queries return only
 * undeleted rows that the current network's limit allows, newest first and capped at the batch
 * count. updateEntity always returns 0, and the delete hooks do nothing.
 */
package com.vivo.vcodeimpl.database.event;

import android.content.ContentValues;
import android.database.Cursor;

import com.vivo.vcodecommon.io.IoUtil;
import com.vivo.vcodecommon.logcat.LogUtil;
import com.vivo.vcodecommon.net.NetworkUtils;
import com.vivo.vcodeimpl.TrackerConfigImpl;
import com.vivo.vcodeimpl.config.ConfigCenter;
import com.vivo.vcodeimpl.config.ModuleConfig;
import com.vivo.vcodeimpl.database.base.BaseDbTable;
import com.vivo.vcodeimpl.data.entity.EntityUploadListener;
import com.vivo.vcodeimpl.data.event.SingleEvent2;
import com.vivo.vcodeimpl.event.quality.QualityManager;
import com.vivo.vcodeimpl.upload.UploadManager;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public final class SingleEventDao extends BaseDbTable<SingleEvent2, SingleDbHelper>
        implements EntityUploadListener<SingleEvent2> {


    /**
     * The holder defers building the instance until getInstance first runs, and JVM class
     * initialization creates it once across threads.
     */
    private static class SingletonHolder {
        private static final SingleEventDao INSTANCE = new SingleEventDao();
    }

    private SingleEventDao() {

    }

    public static SingleEventDao getInstance() {
        return SingletonHolder.INSTANCE;
    }


    /**
     * Uploads only once the cached count reaches the batch count; e.g. with a batch count of 50,
     * 49 rows do nothing. Without a module config it only logs.
     */
    private void triggerUpload(String moduleId) {
        ModuleConfig moduleConfig = ConfigCenter.getInstance().getModuleConfig(moduleId);
        if (moduleConfig == null) {
            LogUtil.e(logTag, "may upload single data error, config is null");
            return;
        }
        int curCount = getCount(moduleId);
        if (curCount < moduleConfig.getModule().getBatchCount()) {
            return;
        }
        LogUtil.d(logTag, "trigger upload data");
        UploadManager.getInstance().upload(moduleId, false);
    }

    /**
     * Does nothing below the module's max count. At or above it, it deletes events at least 15
     * days old, then, if still at or above max, the oldest rows by _id, reporting each removal to
     * QualityManager. From onInserted, lock is already held, and reentrant monitors let getCount
     * and the final block proceed.
     */
    private void maybeDeleteExpireData(SQLiteDatabase db, String moduleId) {
        ModuleConfig moduleConfig = ConfigCenter.getInstance().getModuleConfig(moduleId);
        if (moduleConfig == null) {
            LogUtil.e(logTag, "may delete single data error, config is null");
            return;
        }
        int curCount = getCount(moduleId);
        if (curCount < moduleConfig.getModule().getMaxCount()) {
            return;
        }
        LogUtil.d(logTag, "delete expireData!!!");
        String tbName = helper.getTableName(moduleId);
        // The cutoff is now minus 1,296,000,000 ms (15 days). Rows with event_time at or before it
        // are dropped.
        long expireTime = System.currentTimeMillis() - 15 * 24 * 3600 * 1000L;
        try {
            int delCount = db.delete(tbName, "event_time <= ? ",
                    new String[]{String.valueOf(expireTime)});

            if (delCount > 0) {
                QualityManager.getInstance().onDiscard(moduleId, 0,
                        delCount);
                curCount -= delCount;
            }
            if (curCount >= moduleConfig.getModule().getMaxCount()) {
                LogUtil.i(logTag, "table " + moduleId + " is full! delete more!!!");
                // Removes the surplus over max plus a margin of 10% of max, capped at 100.
                // Example: max 500 and count 520 remove 20 + 50 = 70 oldest rows; max 2000 gives a
                // margin of min(200, 100) = 100.
                delCount = db.delete(tbName, "_id in (select _id from " + tbName
                        + " order by _id limit "
                        + (curCount - moduleConfig.getModule().getMaxCount() +
                        Math.min((int) (moduleConfig.getModule().getMaxCount() * 0.1F), 100)) + ")", null);

                if (delCount > 0) {
                    QualityManager.getInstance().onDiscard(moduleId, 0,
                            delCount);
                    curCount -= delCount;
                    LogUtil.d(logTag, "delCount = " + delCount + ", curCount = " + curCount);
                }
            }
            // The cache is set to the count computed above, not re-read from the table.
            synchronized (lock) {
                tableCounts.put(moduleId, curCount);
            }
        } catch (Exception e) {
            LogUtil.e(logTag, "maybeDeleteExpireData error " + e.getMessage());
        }
    }

    /**
     * A failed upload applies the same max-count trim as an insert made while offline.
     */
    @Override
    public void onUploadSingleFail(String moduleId) {
        try {
            SQLiteDatabase db = helper.getDatabase();
            if (db == null) {
                LogUtil.w(logTag, "onUploadSingleFail get db null!");
                return;
            }
            maybeDeleteExpireData(db, moduleId);
        } catch (Exception e) {
            LogUtil.e(logTag, "onUploadSingleFail get db error! " + e.getMessage());
        }
    }


    @Override
    protected int insertEntity(SQLiteDatabase database, String tableName, SingleEvent2 entity) throws Exception {
        ContentValues cv = new ContentValues();
        cv.put("event_id", entity.getEventId());
        cv.put("event_time", entity.getEventTime());
        cv.put("size", entity.getSize());
        cv.put("no", entity.getNo());
        cv.put("ms", entity.getMs());
        cv.put("event_json", entity.getEventJson());
        cv.put("net_limit", entity.getNetLimit());
        cv.put("rid", entity.getRid());
        cv.put("deleted", 0);
        return (int) database.insert(tableName, null, cv);
    }

    @Override
    protected void onInserted(SQLiteDatabase database, SingleEvent2 entity, int insertId) throws Exception {
        if (insertId > 0) {
            if (!NetworkUtils.isAvailable(TrackerConfigImpl.getInstance().getContext())) {
                maybeDeleteExpireData(database, entity.getModuleId());
            } else {
                triggerUpload(entity.getModuleId());
            }

        } else {
            LogUtil.e(logTag, "insert single error!!!");
            QualityManager.getInstance().onDiscard(entity.getModuleId(), 3);
        }
    }

    @Override
    protected void onDeleted(int delCount) throws Exception {

    }

    @Override
    protected void onRecordsDeleted(String moduleId, int delCount) throws Exception {

    }

    @Override
    protected int updateEntity(SQLiteDatabase database, String tableName, SingleEvent2 entity) throws Exception {
        LogUtil.w(logTag, "update not impl!!");
        return 0;
    }

    private int getNetworkLimit() {
        // 当前网络允许的最大 net_limit，网络不可用时为 -1
        int networkType = NetworkUtils.getNetWorkType(TrackerConfigImpl.getInstance().getContext());
        // Any network type other than 0 or 1 gives -1, which makes queryEntities return null.
        switch (networkType) {
            case 0:
                return 0;
            case 1:
                return 1;
            default:
                return -1;
        }
    }

    @Override
    protected List<SingleEvent2> queryEntities(SQLiteDatabase db, String tableName, String moduleId) throws Exception {

        int limit = getNetworkLimit();
        if (limit == -1) {
            LogUtil.e(logTag, "cur network unavailable!, query return null!");
            return null;
        }
        Cursor cursor = null;

        try {
            ModuleConfig moduleConfig = ConfigCenter.getInstance().getModuleConfig(moduleId);

            cursor = db.query(tableName, null,
                    "net_limit <= ? and deleted =?",
                    new String[]{String.valueOf(limit), String.valueOf(0)}, null, null,
                    "event_time" + " desc", String.valueOf(moduleConfig == null ? 100 :
                            moduleConfig.getModule().getBatchCount()));


            if (cursor != null && cursor.moveToFirst()) {
                LogUtil.d(logTag, "query singleEntity, cursor.count = " + cursor.getCount());

                List<SingleEvent2> result = new ArrayList<SingleEvent2>(cursor.getCount());

                do {
                    SingleEvent2 single = new SingleEvent2();
                    // 赋值模型id
                    single.setModuleId(moduleId);
                    // Columns are looked up by name, so their order in the table does not matter.
                    single.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                    single.setEventTime(cursor.getLong(cursor.getColumnIndex("event_time")));
                    single.setSize(cursor.getLong(cursor.getColumnIndex("size")));
                    single.setNo(cursor.getString(cursor.getColumnIndex("no")));
                    single.setMs(cursor.getString(cursor.getColumnIndex("ms")));
                    single.setEventJson(cursor.getString(cursor.getColumnIndex("event_json")));
                    single.setEventId(cursor.getString(cursor.getColumnIndex("event_id")));
                    single.setNetLimit(cursor.getInt(cursor.getColumnIndex("net_limit")));
                    single.setRid(cursor.getString(cursor.getColumnIndex("rid")));
                    result.add(single);
                } while (cursor.moveToNext());

                return result;
            }
        } finally {
            IoUtil.closeQuietly(cursor);
        }
        return null;
    }






    @Override
    protected SingleDbHelper createHelper() {
        return createSingleHelper();
    }

    protected SingleDbHelper createSingleHelper() {
        return new SingleDbHelper();
    }
}
