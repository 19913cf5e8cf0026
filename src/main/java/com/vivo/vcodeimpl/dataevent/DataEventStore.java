package com.vivo.vcodeimpl.dataevent;

import android.net.Uri;
import android.text.TextUtils;

import com.vivo.vcode.bean.DataEvent;
import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.io.IoUtil;
import com.vivo.vcodecommon.logcat.LogUtil;
import com.vivo.vcodecommon.net.NetworkUtils;
import com.vivo.vcodeimpl.TrackerConfigImpl;
import com.vivo.vcodeimpl.config.ConfigCenter;
import com.vivo.vcodeimpl.config.ConfigUtils;
import com.vivo.vcodeimpl.db.multifile.FileDbEntity;
import com.vivo.vcodeimpl.event.alert.FuseManager;
import com.vivo.vcodeimpl.net.HttpUtils;
import com.vivo.vcodeimpl.storage.file.FileEventDao;
import com.vivo.vcodeimpl.util.ModuleFileUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.Map;

/**
 * Keeps data events as files in the module file folder with a row each in {@link FileEventDao}
 * (file id, the file's path as url, retry count), and posts the files on Wi-Fi, one request per
 * file, to the module's singleRealUrl.
 */
public final class DataEventStore {
    private static final String TAG = RuleUtil.genTag(DataEventStore.class);

    private DataEventStore() {
    }

    private static class InstanceHolder {
        private static final DataEventStore INSTANCE = new DataEventStore();
    }

    public static DataEventStore getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void initDb(String moduleId) {
        FileEventDao.getInstance().initTable(moduleId);
    }

    /**
     * Writes the event's bytes to a file and stores its row; on low storage the event is dropped
     * (ModuleFileUtils counts it as discard 1).
     *
     * @param uploadNow true uploads the module's waiting files right after saving
     */
    public void saveEvent(DataEvent event, boolean uploadNow) {
        String moduleId = event.getModuleId();
        String fileId = ModuleFileUtils.buildFileName(moduleId, event.getFileName());
        String path = ModuleFileUtils.saveFile(moduleId, event.getData(), fileId);
        // An empty path means no file was written, so no row is stored and nothing is sent for
        // this event.
        if (TextUtils.isEmpty(path)) {
            LogUtil.w(TAG, "save data event file failed " + event.getEventId());
            return;
        }
        FileDbEntity entity = new FileDbEntity();
        entity.setModuleId(moduleId);
        entity.setEventId(event.getEventId());
        // The save time, not a time taken from the event.
        entity.setEventTime(System.currentTimeMillis());
        entity.setFileId(fileId);
        entity.setUrl(path);
        // The row is stored after its file, so a row never names a file that was not written. A
        // failure in between leaves a file with no row.
        FileEventDao.getInstance().insertEntity(entity);
        if (uploadNow) {
            uploadEvents(moduleId, true);
        }
    }

    public void reportImmediateEvent(DataEvent event) {
        saveEvent(event, true);
    }

    /**
     * Uploads the module's waiting files on Wi-Fi only. A file the server took is deleted with its
     * row; a failed one keeps its row with the retry count raised.
     *
     * @param force not read: the stores call with false once pcq rows are waiting
     */
    public void uploadEvents(String moduleId, boolean force) {
        FileEventDao dao = FileEventDao.getInstance();
        // On mobile, when reporting is not allowed, or while file fusing is on, nothing is sent
        // and the rows wait.
        if (!NetworkUtils.isWifi(TrackerConfigImpl.getInstance().getContext()) || !ConfigUtils.canReport(moduleId)
                || FuseManager.getInstance().isFileFusing(moduleId)) {
            return;
        }
        List<FileDbEntity> entities = dao.queryEntities(moduleId);
        if (entities == null) {
            return;
        }
        // The module must have had initConfig, since a null config throws here.
        String url = ConfigCenter.getInstance().getModuleConfig(moduleId).getModule().getSingleRealUrl();
        for (FileDbEntity entity : entities) {
            File file = new File(entity.getUrl());
            // A file removed from disk drops its row, so it is not retried on every upload.
            if (!file.exists()) {
                LogUtil.w(TAG, "file is gone, drop row " + entity.getFileId());
                dao.deleteEntity(entity);
                continue;
            }
            if (post(url, entity, file)) {
                dao.deleteEntity(entity);
                file.delete();
            } else {
                // There is no cap here. The row stays and is tried again on every later upload.
                entity.setRetryTimes(entity.getRetryTimes() + 1);
                dao.updateEntity(entity);
            }
        }
    }

    /**
     * Posts the file's bytes as the body; the event and then the common params are in the query.
     */
    private static boolean post(String url, FileDbEntity entity, File file) {
        FileInputStream in = null;
        try {
            // The whole file is read into one array sized by its length.
            byte[] data = new byte[(int) file.length()];
            in = new FileInputStream(file);
            // readFully throws if the file got shorter. That is caught below as a failed post.
            new DataInputStream(in).readFully(data);
            Uri.Builder builder = Uri.parse(url).buildUpon()
                    .appendQueryParameter("moduleId", entity.getModuleId())
                    .appendQueryParameter("eventId", entity.getEventId())
                    .appendQueryParameter("fileName", ModuleFileUtils.getFileName(entity.getFileId()));
            // appendQueryParameter encodes each key and value.
            for (Map.Entry<String, String> param : HttpUtils.getCommonParams(entity.getModuleId()).entrySet()) {
                builder.appendQueryParameter(param.getKey(), param.getValue());
            }
            return HttpUtils.upload(entity.getModuleId(), builder.build().toString(), data,
                    "application/octet-stream", true);
        } catch (Exception e) {
            // Any exception, a bad url included, counts as a failed post and raises the retry
            // count.
            LogUtil.e(TAG, "upload file error " + e.getMessage());
            return false;
        } finally {
            IoUtil.closeQuietly(in);
        }
    }
}
