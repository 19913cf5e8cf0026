/*
 * Base class for the database managers. It decides once per process whether SQLCipher can be used,
 * so each subclass can choose an encrypted or a plain SQLite backend.
 */
package com.vivo.vcodeimpl.db.base;

import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.logcat.LogUtil;
import com.vivo.vcodeimpl.TrackerConfigImpl;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <p>Basic database manager.</p>
 */
public abstract class DbManagerBase {
    private static final String TAG = RuleUtil.genTag(DbManagerBase.class);
    /**
     * 原子布尔类型,用于动态检测是否有SQLCipher的依赖.
     */
    private static AtomicBoolean sqlCipherChecked = new AtomicBoolean(false);
    
    /**
     * SQLCipher是否可用.
     */
    private static AtomicBoolean sqlCipherAvailable = new AtomicBoolean(false);
    /**
     * Checked only once per process. The lock makes later callers wait for the first caller's
     * probe, then read the stored result.
     */
    protected static synchronized boolean isSqlCipherAvailable() {
        // getAndSet means only the first call runs the probe. Every later call skips straight to
        // the stored result.
        if (!sqlCipherChecked.getAndSet(true)) {
            try {
                boolean hasDep = false;
                if (Class.forName("net.sqlcipher.database.SQLiteOpenHelper") != null) {
                    hasDep = true;
                }
                String nativePath = TrackerConfigImpl.getInstance().getContext().getApplicationInfo().nativeLibraryDir;
                // Both the Java class and the native library file must exist. For example, if the
                // class is found but the .so file is not, the result stays false.
                boolean hasSo = new File(nativePath + "/libsqlcipher.so").exists();
                sqlCipherAvailable.set(hasDep && hasSo);
            } catch (Exception e) {
                LogUtil.e(TAG, "sqlcipher class not found");
            }
        }
        return sqlCipherAvailable.get();
    }
}
