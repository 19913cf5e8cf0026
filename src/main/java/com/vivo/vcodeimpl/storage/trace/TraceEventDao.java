/*
 * Stores trace events in per-module tables opened through an SQLCipher database and decides, after
 * each insert, whether to upload or prune. insertEvent writes a row with the map fields serialised
 * to JSON, and handleInsertResult then starts a module upload once the upload threshold is
 * reached, or caps the table when no network is available. deleteExpiredData removes rows older
 * than a fixed cutoff, then trims the lowest _id rows, and stores the new count in the inherited
 * tableCounts map under lock. The same pruning runs after a failed upload. queryEntities reads
 * only rows whose net_limit fits the current network type.
 */
package com.vivo.vcodeimpl.storage.trace;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.vivo.vcodecommon.io.IoUtil;
import com.vivo.vcodecommon.logcat.LogUtil;
import com.vivo.vcodecommon.net.NetworkUtils;
import com.vivo.vcodeimpl.TrackerConfigImpl;
import com.vivo.vcodeimpl.database.common.EntityUploadListener;
import com.vivo.vcodeimpl.config.ConfigCenter;
import com.vivo.vcodeimpl.config.ModuleConfig;
import com.vivo.vcodeimpl.database.base.BaseDbTable;
import com.vivo.vcodeimpl.event.quality.QualityManager;
import com.vivo.vcodeimpl.upload.UploadManager;
import com.vivo.vcodeimpl.trace.entity.TraceEntity;
import com.vivo.vcodeimpl.util.JsonMapUtils;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Singleton table store for TraceEntity.
 */
public class TraceEventDao extends BaseDbTable<TraceEntity>
        implements EntityUploadListener<TraceEntity> {

    private TraceEventDao() {
        super();
    }

    public static TraceEventDao getInstance() {
        return Holder.INSTANCE;
    }

    @Override
    protected TraceDbHelper createDbHelper() {
        return new TraceDbHelper();
    }

    @Override
    protected int insertEventDefault(SQLiteDatabase db, String tableName, TraceEntity data) throws Exception {
        // The default insert path writes nothing and returns 0, which handleInsertResult would
        // treat as a failed insert.
        return 0;
    }

    @Override
    protected int insertEvent(SQLiteDatabase db, String tableName, TraceEntity data) throws Exception {
        // The parameter maps are stored as JSON text and parsed back with jsonToMap when queried.
        ContentValues values = new ContentValues();
        values.put("event_id", data.getEventId());
        values.put("event_time", data.getEventTime());
        values.put("net_limit", data.getNetLimit());
        values.put("sid", data.getSessionId());
        // The boolean is stored as 1 or 0, and queryEntities treats only 1 as true.
        values.put("setup", data.isSetup() ? 1 : 0);
        values.put("tid", data.getTraceId());
        values.put("params", JsonMapUtils.mapToJsonString(data.getParams()));
        values.put("pierce_params", JsonMapUtils.mapToJsonString(data.getPierceParams()));
        values.put("pre_params", JsonMapUtils.mapToJsonString(data.getPreParams()));
        values.put("size", data.getSize());
        values.put("ms", data.getMs());
        values.put("no", data.getNo());
        values.put("rid", data.getRecordId());
        values.put("deleted", 0);
        return (int) db.insert(tableName, null, values);
    }

    @Override
    protected void handleInsertResult(SQLiteDatabase db, TraceEntity data, int ret) throws Exception {
        // Any positive row id means success; a 0 or -1 result is logged and counted as a discard
        // with reason code 3.
        if (ret > 0) {
            Context context = TrackerConfigImpl.getInstance().getContext();
            // Only a missing network triggers pruning here; with any network, the row count is
            // checked against the upload threshold.
            if (!NetworkUtils.isAvailable(context)) {
                deleteExpiredData(db, data.getModuleId());
            } else {
                maybeUploadTrace(data.getModuleId());
            }
        } else {
            LogUtil.e(logTag, "insert trace error!!!");
            QualityManager.getInstance().onDiscard(data.getModuleId(), 3);
        }
    }

    /**
     * 表中数据量达到上传阈值时，触发该模块的上传
     */
    private void maybeUploadTrace(String moduleId) {
        // 检测是否需要触发上传
        ModuleConfig config = ConfigCenter.getInstance().getModuleConfig(moduleId);
        if (config == null) {
            LogUtil.e(logTag, "may upload trace data error, config is null");
            return;
        }
        // 判断数据库是否满足条件
        int minSaveCount = config.getModule().getUploadThreshold();
        int dbCount = getCount(moduleId);
        // With an upload threshold of 100, a count of 99 returns here and 100 starts
        // UploadManager.upload for the module.
        if (dbCount < minSaveCount) {  // 未达到上报标准
            return;
        }
        LogUtil.d(logTag, "trigger upload data");
        UploadManager.getInstance().upload(moduleId, false);
    }

    /**
     * 网络不可用时插入数据后，若表数据量达到上限，则删除过期及多余的旧数据
     */
    private void deleteExpiredData(SQLiteDatabase db, String moduleId) {
        ModuleConfig config = ConfigCenter.getInstance().getModuleConfig(moduleId);
        if (config == null) {
            LogUtil.e(logTag, "may delete trace data error, config is null");
            return;
        }

        // 删除数据逻辑：
        // 1. 当events的数据库表数量超过上限时，直接清除旧数据
        // 3. 如果总条数超过上限，则直接删除旧数据
        // 4. 更新全局数据计数表
        int minSaveCount = config.getModule().getMaxStoreCount();
        // Pruning is skipped while the cached count is below the store limit.
        int curCount = getCount(moduleId);
        // 如果该表数据不满，则返回
        if (curCount < minSaveCount) {
            return;
        }

        LogUtil.d(logTag, "delete expireData!!!");
        // The helper field is cast to TraceDbHelper to reach getTableName.
        String tableName = ((TraceDbHelper) helper).getTableName(moduleId);
        // 设定一个删除起始时间
        long delBeginTime = System.currentTimeMillis() - 1296000000L;
        LogUtil.d(logTag, "delete begin time = " + delBeginTime);
        // Rows with event_time at or before now minus a fixed 1296000000 ms are deleted first and
        // reported as discards with reason code 0.
        try {
            // 根据时间删除旧数据
            int deleteCount = db.delete(tableName,
                    "event_time <= ? ",
                    new String[]{String.valueOf(delBeginTime)});
            if (deleteCount > 0) {
                QualityManager.getInstance().onDiscard(moduleId, 0, deleteCount);
                curCount -= deleteCount;
            }

            // 按时间删除后仍超出上限，则再删除一部分最旧的数据
            if (curCount >= minSaveCount) {
                // Example: with a limit of 2000 and 2010 rows left, delCount = 10 + min(200, 100)
                // = 110, leaving 1900; with a limit of 500, the extra part is min(50, 100) = 50.
                LogUtil.i(logTag, "table " + moduleId + " is full! delete more!!!");
                // 删除数量 = 超出部分 + 上限的10%（最多100条）
                int delCount = curCount - minSaveCount + Math.min((int) (minSaveCount * 0.1f), 100);
                deleteCount = db.delete(tableName,
                        "_id in (select _id from " + tableName
                                + " order by _id limit " + delCount + ")", null);
                if (deleteCount > 0) {
                    QualityManager.getInstance().onDiscard(moduleId, 0, deleteCount);
                    curCount -= deleteCount;
                    LogUtil.d(logTag, "delCount = " + deleteCount + ", curCount = " + curCount);
                }
            }
            // 更新计数
            synchronized (lock) {
                // The count is written under lock so the cached per-module count matches the table
                // after the deletes.
                tableCounts.put(moduleId, curCount);
            }
        } catch (Exception e) {
            // Exceptions are only logged; the cached count stays as it was before pruning.
            LogUtil.e(logTag, "maybeDeleteExpireData error " + e.getMessage());
        }
    }

    // 上传失败后，检查并删除过期或超量的数据
    @Override
    public void onUploadTraceFail(String moduleId) {
        // Runs the same limit check as an insert made without a network, so unsent data cannot
        // grow past the store limit.
        try {
            SQLiteDatabase db = ((TraceDbHelper) helper).getDatabase();
            // A null database is logged and the cleanup is skipped.
            if (db == null) {
                LogUtil.w(logTag, "onUploadTraceFail get db null!");
                return;
            }
            deleteExpiredData(db, moduleId);
        } catch (Exception e) {
            LogUtil.e(logTag, "onUploadTraceFail get db error! " + e.getMessage());
        }
    }

    @Override
    protected void onDeleted(int delCount) throws Exception {

    }

    @Override
    protected void onRecordsDeleted(String moduleId, int delCount) throws Exception {

    }

    private int getNetworkLimit() {
        // Network type 0 maps to limit 0 and type 1 to limit 1; any other type gives -1, which
        // queryEntities treats as no usable network.
        int networkType = NetworkUtils.getNetWorkType(TrackerConfigImpl.getInstance().getContext());
        switch (networkType) {
            case 0:
                return 0;
            case 1:
                return 1;
        }
        return -1;
    }

    @Override
    protected List<TraceEntity> queryEntities(SQLiteDatabase db, String tableName, String moduleId) throws Exception {
        List<TraceEntity> list = null;
        Cursor cursor = null;
        try {
            int curLimit = getNetworkLimit();
            // With no usable network, null is returned before the database is touched.
            if (curLimit == -1) {
                LogUtil.e(logTag, "cur network unavailable!, query return null!");
                return null;
            }
            ModuleConfig config = ConfigCenter.getInstance().getModuleConfig(moduleId);
            int minSaveCount = config == null ? 100 : config.getModule().getUploadThreshold();
            // Only rows with net_limit at or below the current limit are read: with limit 0, rows
            // stored with net_limit 1 stay in the table.
            cursor = db.query(tableName, null,
                    "net_limit <= ? ",
                    new String[]{String.valueOf(curLimit)}, null, null,
                    "event_time desc",
                    String.valueOf(minSaveCount));
            // An empty result leaves list null, and callers receive null.
            if (cursor != null && cursor.moveToFirst()) {
                LogUtil.d(logTag, "query traceEntity, cursor.count = " + cursor.getCount());
                list = new ArrayList<>(cursor.getCount());
                do {
                    TraceEntity fd = new TraceEntity();
                    fd.setModuleId(moduleId);
                    fd.setEventId(cursor.getString(
                            cursor.getColumnIndex("event_id")));
                    fd.setId(cursor.getInt(
                            cursor.getColumnIndex("_id")));
                    fd.setEventTime(cursor.getLong(
                            cursor.getColumnIndex("event_time")));
                    fd.setSessionId(cursor.getString(cursor.getColumnIndex("sid")));
                    fd.setParams(JsonMapUtils.jsonToMap(cursor.getString(cursor.getColumnIndex("params"))));
                    fd.setPierceParams(JsonMapUtils.jsonToMap(cursor.getString(cursor.getColumnIndex("pierce_params"))));
                    fd.setNo(cursor.getString(cursor.getColumnIndex("no")));
                    fd.setRecordId(cursor.getString(cursor.getColumnIndex("rid")));
                    fd.setMs(cursor.getString(cursor.getColumnIndex("ms")));
                    boolean setupEvent = cursor.getInt(cursor.getColumnIndex("setup")) == 1;
                    fd.setSetup(setupEvent);
                    // net_limit, tid, pre_params and size are restored only for setup events;
                    // other rows keep the entity's defaults for these fields.
                    if (setupEvent) {
                        fd.setNetLimit(cursor.getInt(cursor.getColumnIndex("net_limit")));
                        fd.setTraceId(cursor.getString(cursor.getColumnIndex("tid")));
                        fd.setPreParams(JsonMapUtils.jsonToMap(cursor.getString(cursor.getColumnIndex("pre_params"))));
                        fd.setSize(cursor.getLong(cursor.getColumnIndex("size")));
                    }
                    list.add(fd);
                } while (cursor.moveToNext());
            }
        } finally {
            // The cursor is closed in finally, so it is released even when a read or JSON parse
            // throws.
            IoUtil.closeQuietly(cursor);
        }
        return list;
    }

    private static class Holder {
        /**
         * Built on the first getInstance call through lazy loading of the Holder class.
         */
        private static final TraceEventDao INSTANCE = new TraceEventDao();
    }
}
