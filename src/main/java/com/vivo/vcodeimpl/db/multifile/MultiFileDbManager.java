/*
 * Singleton facade for file-upload records that passes each DbOperations call to one backend,
 * chosen when init runs. init must be called before any other method: dbOperations is null until
 * then, so an earlier call throws NullPointerException. The SQLCipher backend is used when the
 * shared probe in DbManagerBase finds both its class and its native library; otherwise the plain
 * SQLite backend is used.
 */
package com.vivo.vcodeimpl.db.multifile;

import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.logcat.LogUtil;
import com.vivo.vcodeimpl.db.base.DbManagerBase;
import com.vivo.vcodeimpl.db.base.DbOperations;
import com.vivo.vcodeimpl.db.sqlcipher.multifile.SqlCipherFileDb;
import com.vivo.vcodeimpl.db.sqlite.multifile.SqliteFileDb;

import java.util.List;

/**
 * <p> 本地多文件存储DB，用于统一处理多文件的入库、读取、删除流程，其方法主要实现自{@link DbOperations}.</p>
 * <p>单例模式</p>
 */

public class MultiFileDbManager extends DbManagerBase implements DbOperations<FileDbEntity> {

    private static final String TAG = RuleUtil.genTag(MultiFileDbManager.class);

    /**
     * Assigned only by init, so calling init again chooses a backend again and runs its init with
     * the new path.
     */
    private DbOperations<FileDbEntity> dbOperations;

    private MultiFileDbManager() {
    }

    public static MultiFileDbManager getInstance() {
        return Holder.INSTANCE;
    }

    @Override
    public void init(String dbPath) {
        LogUtil.d(TAG, "start init file db");
        // The probe result is cached for the whole process, so this choice always agrees with the
        // one made by SingleDbManager.
        if (isSqlCipherAvailable()) {
            LogUtil.d(TAG, "start init file sqlcipher db!");
            dbOperations = SqlCipherFileDb.getInstance();
        } else {
            LogUtil.d(TAG, "start init file sqlite db!");
            dbOperations = SqliteFileDb.getInstance();
        }
        dbOperations.init(dbPath);
    }

    @Override
    public void insert(FileDbEntity e) {
        dbOperations.insert(e);
    }

    @Override
    public void delete(FileDbEntity e) {
        dbOperations.delete(e);
    }

    @Override
    public void update(FileDbEntity e) {
        dbOperations.update(e);
    }

    @Override
    public void deleteByModule(String moduleId) {
        dbOperations.deleteByModule(moduleId);
    }

    @Override
    public void insertAll(String moduleId, List<FileDbEntity> files) {
        dbOperations.insertAll(moduleId, files);
    }

    @Override
    public List<FileDbEntity> queryByModule(String module) {
        return dbOperations.queryByModule(module);
    }

    @Override
    public int countByModule(String module) {
        return dbOperations.countByModule(module);
    }

    /**
     * Holder idiom: class loading creates the instance once, lazily and thread-safely, on the
     * first getInstance call.
     */
    private static class Holder {
        private static final MultiFileDbManager INSTANCE = new MultiFileDbManager();
    }
}
