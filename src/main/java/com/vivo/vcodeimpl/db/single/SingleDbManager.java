/*
 * Singleton facade for single-event storage that passes each DbOperations call for SingleDbEntity
 * to one backend chosen by init. init has to come first: dbOperations is null until then, so any
 * earlier insert, query or delete throws NullPointerException. Choosing the SQLCipher backend
 * depends on the process-wide probe in DbManagerBase, which requires both the class and its native
 * library.
 */
package com.vivo.vcodeimpl.db.single;

import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.logcat.LogUtil;
import com.vivo.vcodeimpl.db.base.DbManagerBase;
import com.vivo.vcodeimpl.db.base.DbOperations;
import com.vivo.vcodeimpl.db.sqlcipher.single.SqlCipherSingleDb;
import com.vivo.vcodeimpl.db.sqlite.single.SqliteSingleDb;

import java.util.List;

/**
 * <p> 本地单个文件数据存储，用于统一处理插入、读取、删除流程.</p>
 * <p>单例模式 </p>
 */

public class SingleDbManager extends DbManagerBase implements DbOperations<SingleDbEntity> {

    private static final String TAG = RuleUtil.genTag(SingleDbManager.class);

    /**
     * Reassigned on every init call, so calling init again with another path runs the chosen
     * backend's init again.
     */
    private DbOperations<SingleDbEntity> dbOperations;

    private SingleDbManager() {
    }

    public static SingleDbManager getInstance() {
        return Holder.INSTANCE;
    }

    @Override
    public void init(String dbPath) {
        LogUtil.d(TAG, "start init single db");
        if (isSqlCipherAvailable()) {
            LogUtil.d(TAG, "start init single sqlcipher db!");
            dbOperations = SqlCipherSingleDb.getInstance();
        } else {
            LogUtil.d(TAG, "start init single db sqlite db!");
            dbOperations = SqliteSingleDb.getInstance();
        }
        // The backend prepares its database at dbPath. This manager keeps no path of its own.
        dbOperations.init(dbPath);
    }

    @Override
    public void insert(SingleDbEntity e) {
        dbOperations.insert(e);
    }

    @Override
    public void delete(SingleDbEntity e) {
        dbOperations.delete(e);
    }

    @Override
    public void update(SingleDbEntity e) {
        dbOperations.update(e);
    }

    @Override
    public void deleteByModule(String moduleId) {
        dbOperations.deleteByModule(moduleId);
    }

    @Override
    public void insertAll(String moduleId, List<SingleDbEntity> entities) {
        dbOperations.insertAll(moduleId, entities);
    }

    @Override
    public List<SingleDbEntity> queryByModule(String moduleId) {
        return dbOperations.queryByModule(moduleId);
    }

    @Override
    public int countByModule(String module) {
        return dbOperations.countByModule(module);
    }

    /**
     * Created on the first getInstance call; class loading guarantees that construction happens
     * only once and is thread-safe.
     */
    private static class Holder {
        private static final SingleDbManager INSTANCE = new SingleDbManager();
    }
}
