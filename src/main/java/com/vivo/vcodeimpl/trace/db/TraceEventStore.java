/*
 * Stores trace entities in the per-module tables defined by TraceDbHelper and decides after each
 * insert whether to upload or trim. When a successful insert happens with network available, it
 * calls UploadManager once the module's row count reaches its pcq threshold. Without network, or
 * after a failed upload, rows older than fifteen days are removed, and then the oldest rows are
 * trimmed until the count falls below lcq. queryRows reads back undeleted rows allowed on the
 * current network type, newest first, for upload. The shared entityCounts map is updated under
 * lock after trimming.
 */
package com.vivo.vcodeimpl.trace.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

import com.vivo.vcodecommon.io.IoUtil;
import com.vivo.vcodecommon.logcat.LogUtil;
import com.vivo.vcodecommon.net.NetworkUtils;
import com.vivo.vcodeimpl.TrackerConfigImpl;
import com.vivo.vcodeimpl.config.ConfigCenter;
import com.vivo.vcodeimpl.config.ModuleConfig;
import com.vivo.vcodeimpl.database.common.EntityUploadListener;
import com.vivo.vcodeimpl.database.base2.AbstractEntityStore;
import com.vivo.vcodeimpl.trace.entity.TraceEntity;
import com.vivo.vcodeimpl.event.quality.QualityManager;
import com.vivo.vcodeimpl.traceevent.UploadManager;
import com.vivo.vcodeimpl.util.JsonMapUtils;

import java.util.ArrayList;
import java.util.List;

public class TraceEventStore extends AbstractEntityStore<TraceEntity, TraceDbHelper> implements EntityUploadListener<TraceEntity> {

    private TraceEventStore() {
    }

    private static class SingletonHolder {
        /**
         * Created once, when getInstance first touches the holder class, relying on JVM class
         * initialization for a single instance.
         */
        private static final TraceEventStore INSTANCE = new TraceEventStore();
    }

    public static TraceEventStore getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    protected int insertRow(SQLiteDatabase db, String tableName, TraceEntity entity) throws Exception {
        // The row is written here and the result handled in onInserted.
        return insertEntity(db, tableName, entity);
    }

    @Override
    protected void onInserted(SQLiteDatabase db, TraceEntity entityRow, int rowId) throws Exception {
        handleInsertResult(db, entityRow, rowId);
    }

    @Override
    protected TraceDbHelper createHelper() {
        return createDbHelper();
    }

    /**
     * Maps are stored as JSON text and the flag as 1/0. These column names must match
     * TraceDbHelper.columns and queryRows.
     */
    protected int insertEntity(SQLiteDatabase db, String tableName, TraceEntity entityRow) throws Exception {
        ContentValues values = new ContentValues();
        values.put("event_id", entityRow.getEventId());
        values.put("event_time", entityRow.getEventTime());
        values.put("net_limit", entityRow.getNetLimit());
        values.put("sid", entityRow.getSessionId());
        values.put("setup", entityRow.isSetup() ? 1 : 0);
        values.put("tid", entityRow.getTraceId());
        values.put("params", JsonMapUtils.mapToJsonString(entityRow.getParams()));
        values.put("pierce_params", JsonMapUtils.mapToJsonString(entityRow.getPierceParams()));
        values.put("pre_params", JsonMapUtils.mapToJsonString(entityRow.getPreParams()));
        values.put("size", entityRow.getSize());
        values.put("ms", entityRow.getMs());
        values.put("no", entityRow.getNo());
        values.put("rid", entityRow.getRid());
        // New rows always start as not deleted, matching the deleted = 0 filter in queryRows.
        values.put("deleted", 0);
        // SQLiteDatabase.insert returns the new row id, or -1 on failure, and the int cast is what
        // handleInsertResult tests with rowId > 0.
        return (int) db.insert(tableName, null, values);
    }

    protected void handleInsertResult(SQLiteDatabase db, TraceEntity entityRow, int rowId) throws Exception {
        // There are three outcomes: a failed insert (for example -1) is reported as a discard with
        // code 3, a stored row with no network may trigger cleanup, and a stored row with network
        // may trigger an upload.
        if (rowId > 0) {
            if (!NetworkUtils.isAvailable(TrackerConfigImpl.getInstance().getContext())) {
                deleteExpiredData(db, entityRow.getModuleId());
            } else {
                uploadIfNeeded(entityRow.getModuleId());
            }
        } else {
            LogUtil.e(tag, "insert trace error!!!");
            QualityManager.getInstance().onDiscard(entityRow.getModuleId(), 3);
        }
    }

    private void uploadIfNeeded(String moduleId) {
        ModuleConfig moduleConfig = ConfigCenter.getInstance().getModuleConfig(moduleId);
        if (moduleConfig == null) {
            LogUtil.e(tag, "may upload trace data error, config is null");
            return;
        }
        final int curCount = getCount(moduleId);
        // Example: with pcq 50, a count of 49 returns and the 50th row triggers an upload;
        // uploadEvents gets false as its second argument.
        if (curCount < moduleConfig.getModule().getPcq()) {
            // 数量还未达到阈值，继续等
            return;
        }
        LogUtil.d(tag, "trigger upload data");
        UploadManager.getInstance().uploadEvents(moduleId, false);
    }

    private void deleteExpiredData(SQLiteDatabase db, String moduleId) {
        ModuleConfig moduleConfig = ConfigCenter.getInstance().getModuleConfig(moduleId);
        if (moduleConfig == null) {
            LogUtil.e(tag, "may delete trace data error, config is null");
            return;
        }
        int curCount = getCount(moduleId);
        // Nothing is deleted while the count is under lcq, even if old rows exist.
        if (curCount < moduleConfig.getModule().getLcq()) {
            // 未超阈值，不做删除
            return;
        }
        LogUtil.d(tag, "delete expireData!!!");
        String tableName = dbHelper.tableName(moduleId);

        // 15 天前
        long begTime = System.currentTimeMillis() - 1296000000L;
        LogUtil.d(tag, "delete begin time = " + begTime);
        try {
            int delCount = db.delete(tableName, "event_time <= ? ",
                    new String[]{String.valueOf(begTime)});
            if (0 < delCount) {
                QualityManager.getInstance().onDiscard(moduleId, 0, delCount);
                // curCount is a local tally kept in step with deletions, so the next check and the
                // cached count need no new query.
                curCount = curCount - delCount;
            }
            if (curCount >= moduleConfig.getModule().getLcq()) {
                LogUtil.i(tag, "table " + moduleId + " is full! delete more!!!");
                //数量超限，删除数据
                int trimCount = curCount - moduleConfig.getModule().getLcq() + Math.min((int) (moduleConfig.getModule().getLcq() * 0.1f), 100);
                // Ordering by _id ascending deletes the oldest inserted rows first, in one
                // statement, through a subquery with LIMIT.
                delCount = db.delete(tableName, "_id in (select _id from " + tableName + " order by _id limit " + trimCount + ")", null);
                if (0 < delCount) {
                    QualityManager.getInstance().onDiscard(moduleId, 0, delCount);
                    curCount = curCount - delCount;
                    LogUtil.d(tag, "delCount = " + delCount + ", curCount = " + curCount);
                }
            }
            // entityCounts is shared with the base store, so it is written under the same lock; an
            // exception above skips this update.
            synchronized (lock) {
                entityCounts.put(moduleId, curCount);
            }
        } catch (Exception e) {
            LogUtil.e(tag, "maybeDeleteExpireData error " + e.getMessage());
        }
    }

    @Override
    protected List<TraceEntity> queryRows(SQLiteDatabase db, String tableName, String moduleId) throws Exception {
        List<TraceEntity> eventEntityLst = null;
        Cursor cur = null;
        try {
            int netLimit = currentNetworkLimit();
            // Both no network and an empty result return null, never an empty list, so callers
            // must handle null.
            if (netLimit == -1) {
                LogUtil.e(tag, "cur network unavailable!, query return null!");
                return null;
            }
            ModuleConfig config = ConfigCenter.getInstance().getModuleConfig(moduleId);
            // net_limit <= netLimit: with type 0, only rows limited to 0 are returned. With type 1,
            // rows limited to 0 or 1 are returned.
            cur = db.query(tableName, null, "net_limit <= ? and deleted =?",
                    new String[]{String.valueOf(netLimit), String.valueOf(0)}, null, null, "event_time desc", String.valueOf(config == null ? 100 : config.getModule().getPcq()));
            if (cur == null || !cur.moveToFirst()) {
                return null;
            }
            LogUtil.d(tag, "query traceEntity, cursor.count = " + cur.getCount());
            eventEntityLst = new ArrayList<>(cur.getCount());
            do {
                TraceEntity traceEntity = new TraceEntity();
                traceEntity.setModuleId(moduleId);
                traceEntity.setEventId(cur.getString(cur.getColumnIndex("event_id")));
                traceEntity.setRowId(cur.getInt(cur.getColumnIndex("_id")));
                traceEntity.setEventTime(cur.getLong(cur.getColumnIndex("event_time")));
                traceEntity.setSessionId(cur.getString(cur.getColumnIndex("sid")));
                traceEntity.setParams(JsonMapUtils.jsonToMap(cur.getString(cur.getColumnIndex("params"))));
                traceEntity.setPierceParams(JsonMapUtils.jsonToMap(cur.getString(cur.getColumnIndex("pierce_params"))));
                traceEntity.setNo(cur.getString(cur.getColumnIndex("no")));
                traceEntity.setRid(cur.getString(cur.getColumnIndex("rid")));
                traceEntity.setMs(cur.getString(cur.getColumnIndex("ms")));
                boolean isSetUp = cur.getInt(cur.getColumnIndex("setup")) == 1;
                traceEntity.setSetup(isSetUp);
                // Only setup rows restore net_limit, tid, pre_params and size. Other rows keep the
                // entity defaults, such as an empty trace id, net limit 0 and null pre-params.
                if (isSetUp) {
                    traceEntity.setNetLimit(cur.getInt(cur.getColumnIndex("net_limit")));
                    traceEntity.setTraceId(cur.getString(cur.getColumnIndex("tid")));
                    traceEntity.setPreParams(JsonMapUtils.jsonToMap(cur.getString(cur.getColumnIndex("pre_params"))));
                    traceEntity.setSize(cur.getLong(cur.getColumnIndex("size")));
                }

                eventEntityLst.add(traceEntity);
            } while (cur.moveToNext());
        } finally {
            // The cursor is closed on every path, including the early returns and any exception
            // from reading.
            IoUtil.closeQuietly(cur);
        }
        return eventEntityLst;
    }

    // 网络类型 0 / 1 可查询，其余视为无网络
    private int currentNetworkLimit() {
        int netLimit;
        // Example: on Wi-Fi the limit is 1, so queryRows also returns rows stored with net_limit
        // 0; any type other than mobile or Wi-Fi gives -1.
        switch (NetworkUtils.getNetWorkType(TrackerConfigImpl.getInstance().getContext())) {
            case ConnectivityManager.TYPE_MOBILE:
                netLimit = 0;
                break;
            case ConnectivityManager.TYPE_WIFI:
                netLimit = 1;
                break;
            default:
                netLimit = -1;
                break;
        }
        return netLimit;
    }

    @Override
    public void onUploadTraceFail(String moduleId) {
        try {
            // The helper returns null rather than throwing on SQLException, hence the null check.
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (db == null) {
                LogUtil.w(tag, "onUploadTraceFail get db null!");
                return;
            }
            // A failed upload leaves rows in the table, so the same age and size cleanup used when
            // offline runs here.
            deleteExpiredData(db, moduleId);
        } catch (Exception e) {
            LogUtil.e(tag, "onUploadTraceFail get db error! " + e.getMessage());
        }
    }

    @Override
    protected int updateRow(SQLiteDatabase db, String tableName, TraceEntity dbEntity) throws Exception {
        LogUtil.w(tag,"update not impl!!");
        return 0;
    }

    @Override
    protected void onDeleted(int delCount) throws Exception {
    }

    @Override
    protected void onBatchDeleted(String moduleId, int delCount) throws Exception {

    }

    protected TraceDbHelper createDbHelper() {
        // createHelper returns this, a new TraceDbHelper on each call.
        return new TraceDbHelper();
    }
}
