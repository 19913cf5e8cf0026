/*
 * Acts as the single process-wide store for single events. It maps SingleDbEntity to table rows
 * and reacts to inserts by either triggering an upload or trimming the table. After a successful
 * insert, the store checks connectivity. With no network, it expires and trims rows once the
 * cached count reaches the module's lcq. With a network, it asks UploadManager to upload once the
 * count reaches pcq. A failed upload also leads to the same trimming. Queries return only
 * unflagged rows allowed on the current network type, newest first, up to pcq rows.
 */
package com.vivo.vcodeimpl.database.single;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

import com.vivo.vcodecommon.io.IoUtil;
import com.vivo.vcodecommon.logcat.LogUtil;
import com.vivo.vcodecommon.net.NetworkUtils;
import com.vivo.vcodeimpl.TrackerConfigImpl;
import com.vivo.vcodeimpl.database.common.EntityUploadListener;
import com.vivo.vcodeimpl.db.single.SingleDbEntity;
import com.vivo.vcodeimpl.config.ConfigCenter;
import com.vivo.vcodeimpl.config.ModuleConfig;
import com.vivo.vcodeimpl.database.base2.AbstractEntityStore;
import com.vivo.vcodeimpl.event.quality.QualityManager;
import com.vivo.vcodeimpl.singleevent.UploadManager;

import java.util.ArrayList;
import java.util.List;

public final class SingleEventStore
        extends AbstractEntityStore<SingleDbEntity, SingleEventDbHelper>
        implements EntityUploadListener<SingleDbEntity>{

    /**
     * The holder class is initialised on the first getInstance call, so the instance is built
     * lazily and only once.
     */
    private static class SingletonHolder {
        private static final SingleEventStore INSTANCE = new SingleEventStore();
    }

    private SingleEventStore() {
        super();
    }

    public static SingleEventStore getInstance() {
        return SingletonHolder.INSTANCE;
    }


    private void triggerUploadIfNeeded(String moduleId) {
        // Without a module config, nothing is uploaded and only an error is logged.
        ModuleConfig moduleConfig = ConfigCenter.getInstance().getModuleConfig(moduleId);
        if (moduleConfig == null) {
            LogUtil.e(tag, "may upload single data error, config is null");
            return;
        }
        int curCount = getCount(moduleId);
        // An upload starts only once the cached count reaches the module's pcq.
        if (curCount < moduleConfig.getModule().getPcq()) {
            return;
        }
        LogUtil.d(tag,"trigger upload data");
        UploadManager.getInstance().uploadEvents(moduleId, false);
    }

    /**
     * Runs only when the count has reached lcq. It first drops events older than 15 days,
     * then trims the oldest ids if the table is still full.
     */
    private void deleteExpiredData(SQLiteDatabase db,String moduleId) {
        ModuleConfig moduleConfig = ConfigCenter.getInstance().getModuleConfig(moduleId);
        if (moduleConfig == null) {
            LogUtil.e(tag, "may delete single data error, config is null");
            return;
        }
        int curCount = getCount(moduleId);
        // Below lcq, no rows are deleted at all.
        if (curCount < moduleConfig.getModule().getLcq()) {
            return;
        }
        LogUtil.d(tag, "delete expireData!!!");
        int delCount = 0;
        String tableName = dbHelper.tableName(moduleId);
        // 15 days is 1,296,000,000 ms, which still fits in an int before being subtracted from the
        // long.
        long expireTime = System.currentTimeMillis() - 1000*60*60*24*15;
        try {
            //站内数据有效期为15天
            int count = db.delete(tableName,
                    "event_time <= ? ",
                    new String[]{String.valueOf(expireTime)});
            if (count > 0) {
                // Expired rows are reported to QualityManager as discards, along with how many
                // there were.
                QualityManager.getInstance().onDiscard(moduleId,0,count);
                curCount -= count;
            }
            // The count is compared against lcq again after expiry, because expiry alone may have
            // brought it below the limit.
            if (curCount >= moduleConfig.getModule().getLcq()) {
                LogUtil.i(tag, "table " + moduleId + " is full! delete more!!!");
                //表已满则删除超出部分，并额外删除最大数量的10%（最多100条）
                int append = (int) (moduleConfig.getModule().getLcq() * 0.1f);
                append = Math.min(append,100);
                // For example, with lcq 500 and 520 rows: append is 50, so 70 rows go. With lcq
                // 2000, append would be 200 but is capped at 100.
                delCount = curCount - moduleConfig.getModule().getLcq() + append;
                // Removes the delCount lowest _id values, which are the oldest inserts.
                count = db.delete(tableName,
                        "_id in (select _id from " + tableName + " order by _id limit " + delCount + ")",
                        null);
                if (count > 0) {
                    QualityManager.getInstance().onDiscard(moduleId,
                            0,count);
                    curCount -= count;
                    LogUtil.d(tag, "delCount = " + count + ", curCount = " + curCount);
                }
            }
            // The count is written once, at the end. On the upload-failure path, the deletes above
            // run without holding the lock.
            synchronized (lock) {
                entityCounts.put(moduleId, curCount);
            }
        } catch (Exception e) {
            LogUtil.e(tag, "maybeDeleteExpireData error " + e.getMessage());
        }
    }


    @Override
    public void onUploadSingleFail(String moduleId) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (db == null) {
                LogUtil.w(tag, "onUploadSingleFail get db null!");
                return;
            }
            deleteExpiredData(db,moduleId);
        } catch (Exception e) {
            LogUtil.e(tag, "onUploadSingleFail get db error! " + e.getMessage());
        }
    }



    @Override
    protected int insertRow(SQLiteDatabase db, String tableName, SingleDbEntity dbEntity) throws Exception {
        ContentValues contentValues = new ContentValues();
        contentValues.put("event_id", dbEntity.getEventId());
        contentValues.put("event_time", dbEntity.getEventTime());
        contentValues.put("size", dbEntity.getDataSize());
        contentValues.put("no", dbEntity.getSerialNo());
        contentValues.put("ms", dbEntity.getMsgName());
        contentValues.put("event_json",dbEntity.getEventJson());
        contentValues.put("net_limit",dbEntity.getNetLimitFlag());
        contentValues.put("rid", dbEntity.getRequestId());
        // New rows are written as live explicitly, without relying on a column default.
        contentValues.put("deleted",0);
        // A failed insert gives -1, which the base class treats as no row.
        return (int) db.insert(tableName, null, contentValues);
    }

    @Override
    protected void onInserted(SQLiteDatabase db,SingleDbEntity dbEntity,int rowId) throws Exception {
        // A failed insert is reported as a discard with code 3. Only successful inserts lead to
        // trimming or uploading.
        if (rowId <= 0) {
            LogUtil.e(tag, "insert single error!!!");
            QualityManager.getInstance().onDiscard(dbEntity.getModuleId(), 3);
        } else {
            // Called under the base lock. getCount inside both branches re-enters that lock.
            if (!NetworkUtils.isAvailable(TrackerConfigImpl.getInstance().getContext())) {
                deleteExpiredData(db,dbEntity.getModuleId());
            } else {
                triggerUploadIfNeeded(dbEntity.getModuleId());
            }
        }
    }


    @Override
    protected int updateRow(SQLiteDatabase db, String tableName, SingleDbEntity dbEntity) throws Exception {
        LogUtil.w(tag,"update not impl!!");
        return 0;
    }

    private int currentNetworkLimit() {
        // Mobile maps to 0 and Wi-Fi to 1; no network and any other type map to -1.
        switch (NetworkUtils.getNetWorkType(TrackerConfigImpl.getInstance().getContext())) {
            case -1: return -1;
            case ConnectivityManager.TYPE_MOBILE: return 0;
            case ConnectivityManager.TYPE_WIFI: return 1;
            default: return -1;
        }
    }


    @Override
    protected List<SingleDbEntity> queryRows(SQLiteDatabase db, String tableName,String moduleId) throws Exception {
        ArrayList<SingleDbEntity> result = null;
        Cursor cursor = null;
        try {
            int netLimit = currentNetworkLimit();
            if (netLimit == -1) {
                LogUtil.e(tag, "cur network unavailable!, query return null!");
                return null;
            }
            ModuleConfig moduleConfig = ConfigCenter.getInstance().getModuleConfig(moduleId);
            // Selects rows whose net_limit is not above the current value and which are not
            // flagged deleted. For example, on mobile (0) rows with net_limit 1 are left out,
            // while on Wi-Fi (1) they are included. Rows come newest first, limited to pcq, or 100
            // when there is no config.
            cursor = db.query(tableName, null,
                    "net_limit <= ? and deleted =?",
                    new String[]{String.valueOf(netLimit), String.valueOf(0)}, null, null, "event_time desc",
                    String.valueOf(moduleConfig == null ? 100 : moduleConfig.getModule().getPcq()));
            // An empty result gives null rather than an empty list.
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            LogUtil.d(tag, "query singleEntity, cursor.count = " + cursor.getCount());
            SingleDbEntity dbEntity;
            result = new ArrayList<>(cursor.getCount());
            do {
                dbEntity = new SingleDbEntity();
                dbEntity.setModuleId(moduleId);
                dbEntity.setRowId(cursor.getInt(cursor.getColumnIndex("_id")));
                dbEntity.setEventTime(cursor.getLong(cursor.getColumnIndex("event_time")));
                dbEntity.setDataSize(cursor.getLong(cursor.getColumnIndex("size")));
                dbEntity.setSerialNo(cursor.getString(cursor.getColumnIndex("no")));
                dbEntity.setMsgName(cursor.getString(cursor.getColumnIndex("ms")));
                dbEntity.setEventJson(cursor.getString(cursor.getColumnIndex("event_json")));
                dbEntity.setEventId(cursor.getString(cursor.getColumnIndex("event_id")));
                dbEntity.setNetLimitFlag(cursor.getInt(cursor.getColumnIndex("net_limit")));
                dbEntity.setRequestId(cursor.getString(cursor.getColumnIndex("rid")));
                result.add(dbEntity);
            } while (cursor.moveToNext());

        } finally {
            // The cursor is closed on every path, including early returns and exceptions.
            IoUtil.closeQuietly(cursor);
        }
        return result;
    }

    @Override
    protected void onDeleted(int delCount) {
        //no op
    }

    @Override
    protected void onBatchDeleted(String moduleId, int delCount) {
        //no op
    }

    @Override
    protected SingleEventDbHelper createHelper() {
        // Delegates to newHelper. This runs inside the base constructor.
        return newHelper();
    }

    protected SingleEventDbHelper newHelper() {
        return new SingleEventDbHelper();
    }
}
