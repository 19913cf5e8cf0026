/*
 * Keeps file-event records in one SQLite table per module and decides, after each insert, whether
 * to upload or prune. insertRow writes a row, and onInserted reads the resulting row id: on Wi-Fi
 * it triggers a module upload once the row count reaches the module's pcq value, and otherwise it
 * deletes old rows once the count reaches the module's lcq value. Pruning removes rows by
 * start_time first, then the lowest _id rows, and writes the new count into the inherited
 * entityCounts map under lock. queryRows returns at most pcq rows, newest first, and updateRow
 * changes only the retry counter.
 */
package com.vivo.vcodeimpl.storage.file;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.vivo.vcodecommon.io.IoUtil;
import com.vivo.vcodecommon.logcat.LogUtil;
import com.vivo.vcodecommon.net.NetworkUtils;
import com.vivo.vcodeimpl.TrackerConfigImpl;
import com.vivo.vcodeimpl.db.multifile.FileDbEntity;
import com.vivo.vcodeimpl.database.common.EntityUploadListener;
import com.vivo.vcodeimpl.config.ConfigCenter;
import com.vivo.vcodeimpl.config.ModuleConfig;
import com.vivo.vcodeimpl.dataevent.DataEventStore;
import com.vivo.vcodeimpl.database.base2.AbstractEntityStore;
import com.vivo.vcodeimpl.event.quality.QualityManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton entity store for FileDbEntity, built on a FileEventDbHelper that supplies table names
 * and columns.
 */
public final class FileEventDao extends AbstractEntityStore<FileDbEntity, FileEventDbHelper> implements EntityUploadListener<FileDbEntity> {

    private FileEventDao() {
        super();
    }

    /**
     * The Holder class is initialised on the first call, so the JVM creates exactly one instance,
     * lazily and without explicit locking.
     */
    public static FileEventDao getInstance() {
        return Holder.INSTANCE;
    }

    @Override
    protected FileEventDbHelper createHelper() {
        return new FileEventDbHelper();
    }

    @Override
    protected int insertRow(SQLiteDatabase db, String tableName, FileDbEntity data) throws Exception {
        // The deleted column is always written as 0 here; the module id is not stored in the row
        // because the table name already identifies the module.
        ContentValues values = new ContentValues();
        values.put("event_id", data.getEventId());
        values.put("start_time", data.getEventTime());
        values.put("file_id", data.getFileId());
        values.put("file_retry", data.getRetryTimes());
        values.put("url", data.getUrl());
        values.put("deleted", 0);
        // SQLiteDatabase.insert returns the new row id, or -1 on failure such as a duplicate
        // file_id, and the long is narrowed to int.
        return (int) db.insert(tableName, null, values);
    }

    @Override
    protected void onInserted(SQLiteDatabase db, FileDbEntity data, int rowId) throws Exception {
        // Only a positive row id counts as a successful insert; -1 falls through to the discard
        // branch.
        if (rowId > 0) {
            Context context = TrackerConfigImpl.getInstance().getContext();
            // Off Wi-Fi the new row cannot trigger an upload, so the table is capped instead; on
            // Wi-Fi the row count is checked against the upload threshold.
            if (!NetworkUtils.isWifi(context)) {
                deleteExpiredFile(db, data);
            } else {
                maybeUploadFile(data.getModuleId());
            }
        } else {
            LogUtil.e(tag, "insert file error!!!");
            // A failed insert is reported to QualityManager as a discard with reason code 3, and
            // nothing is retried.
            QualityManager.getInstance().onDiscard(data.getModuleId(), 3);
        }
    }

    @Override
    protected int updateRow(SQLiteDatabase db, String tableName, FileDbEntity data) throws Exception {
        // Only file_retry is rewritten, and the row is matched by its unique file_id, so the
        // return value is 0 or 1.
        ContentValues values = new ContentValues();
        values.put("file_retry", data.getRetryTimes());
        return db.update(tableName, values,
                "file_id = ? ",
                new String[] {data.getFileId()});
    }

    /**
     * 表中数据量达到上传阈值时，触发该模块的文件上传
     */
    private void maybeUploadFile(String moduleId) {
        // 检测是否需要触发上传
        ModuleConfig config = ConfigCenter.getInstance().getModuleConfig(moduleId);
        if (config == null) {
            LogUtil.e(tag, "may upload file data error, config is null");
            return;
        }

        // 重新读取DB的数量,如果达到上限，则需要马上上传
        int uploadThreshold = config.getModule().getPcq();
        int dbCount = getCount(moduleId);
        // With pcq 50, a count of 49 returns here and a count of 50 triggers the upload.
        if (dbCount < uploadThreshold) {  // 未达到上报标准
            return;
        }
        LogUtil.d(tag, "trigger upload data");
        // The upload is delegated to DataEventStore for the whole module, with false as its second
        // argument.
        DataEventStore.getInstance().uploadEvents(moduleId, false);
    }

    /**
     * 在非wifi网络下插入数据时，如果超过数据表预设容量，则删除关联数据的操作
     */
    private void deleteExpiredFile(SQLiteDatabase db, FileDbEntity data) {
        ModuleConfig config = ConfigCenter.getInstance().getModuleConfig(data.getModuleId());
        if (config == null) {
            LogUtil.e(tag, "may delete file data error, config is null");
            return;
        }

        // 删除数据逻辑：
        // 1. 当events的数据库表数量超过上限时，直接清除旧数据
        // 3. 如果总条数超过上限，则直接删除旧数据
        // 4. 更新全局数据计数表
        int maxCount = config.getModule().getLcq();
        // Pruning starts only when the cached count has reached lcq; below that, insert-time
        // cleanup does nothing.
        int curFileDbCount = getCount(data.getModuleId());
        // 如果该表数据不满，则返回
        if (curFileDbCount < maxCount) {
            return;
        }

        String moduleId = data.getModuleId();
        String tableName = dbHelper.tableName(moduleId);
        // 设定一个删除起始时间
        long delExpireBeginTime = System.currentTimeMillis() - 1296000000L;
        // The cutoff is the current time minus a fixed 1296000000 ms, and every row with
        // start_time at or before it is deleted first.
        try {
            // 根据时间删除旧数据
            int deleteCount = db.delete(tableName,
                    "start_time <= ? ",
                    new String[] {String.valueOf(delExpireBeginTime)});
            // Deleted rows are reported as discards with reason code 0, and the local count is
            // reduced so the next check uses the remaining total.
            if (deleteCount > 0) {
                QualityManager.getInstance().onDiscard(moduleId,
                        0, deleteCount);
                curFileDbCount -= deleteCount;
                LogUtil.d(tag, "del expire count = " + deleteCount + ", curCount = " + curFileDbCount);

            }

            // 按时间删除后仍超出上限，则再删除超出部分加上限10%的最旧数据
            if (curFileDbCount >= maxCount) {
                // Example: with lcq 1000 and 1050 rows left after the time-based delete, delCount
                // = 1050 - 1000 + 100 = 150, which leaves 900 rows and room for new inserts.
                int delCount = curFileDbCount - maxCount + (int) (maxCount * 0.1);

                // 删掉id最小的delCount条数据
                deleteCount = db.delete(tableName,
                        "_id in (select _id from " + tableName
                                + " order by _id limit " + delCount + ")",
                        null);
                // The subquery orders by _id, so the rows inserted earliest are removed.
                if (deleteCount > 0) {
                    QualityManager.getInstance().onDiscard(moduleId,
                            0, deleteCount);
                    curFileDbCount -= deleteCount;
                    LogUtil.d(tag, "delCount = " + deleteCount + ", curCount = " + curFileDbCount);
                }
            }
            // 更新计数
            synchronized (lock) {
                // Writing the computed count under lock keeps the cached per-module count in step
                // with the rows actually deleted, so later getCount calls see them.
                entityCounts.put(moduleId, curFileDbCount);
            }
        } catch (Exception e) {
            // On failure the exception is only logged, and the cached count is left as it was
            // before pruning.
            LogUtil.e(tag, "maybeDeleteExpireData error " + e.getMessage());
        }
    }

    @Override
    protected List<FileDbEntity> queryRows(SQLiteDatabase db, String tableName, String moduleId) throws Exception {
        List<FileDbEntity> list = null;
        Cursor cursor = null;
        try {
            ModuleConfig config = ConfigCenter.getInstance().getModuleConfig(moduleId);
            // Without a module config the batch size falls back to 100 rows.
            int uploadThreshold = config == null ? 100 : config.getModule().getPcq();
            // Rows are ordered by start_time descending, so when more than the limit exist, the
            // newest ones are returned and older ones wait.
            cursor = db.query(tableName, null,
                    null,
                    null, null, null,
                    "start_time desc",
                    String.valueOf(uploadThreshold));
            // An empty table leaves list null, so callers get null rather than an empty list.
            if (cursor != null && cursor.moveToFirst()) {
                LogUtil.d(tag, "query FileDbEntity, cursor.count = " + cursor.getCount());
                list = new ArrayList<>();
                do {
                    FileDbEntity fd = new FileDbEntity();
                    // The _id is kept on the entity so later updates or deletes can refer to the
                    // stored row.
                    fd.setRowId(cursor.getInt(
                            cursor.getColumnIndex("_id")));
                    fd.setModuleId(moduleId);
                    fd.setEventId(cursor.getString(
                            cursor.getColumnIndex("event_id")));
                    fd.setEventTime(cursor.getLong(
                            cursor.getColumnIndex("start_time")));
                    fd.setRetryTimes(cursor.getInt(cursor.getColumnIndex("file_retry")));
                    fd.setFileId(cursor.getString(cursor.getColumnIndex("file_id")));
                    fd.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                    list.add(fd);
                } while (cursor.moveToNext());
            }
        } finally {
            // The cursor is closed in finally, so it is released even when reading a column
            // throws.
            IoUtil.closeQuietly(cursor);
        }
        return list;
    }

    /**
     * No extra bookkeeping is done after deletes for this table type.
     */
    @Override
    protected void onDeleted(int delCount) throws Exception {

    }

    @Override
    protected void onBatchDeleted(String moduleId, int delCount) throws Exception {

    }

    private static class Holder {
        /**
         * Created when Holder is first loaded, which happens on the first getInstance call.
         */
        private static final FileEventDao INSTANCE = new FileEventDao();
    }
}
