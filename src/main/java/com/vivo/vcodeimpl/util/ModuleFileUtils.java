/*
 * Stores module files under the app's files directory and prunes that folder. saveFile writes the
 * given bytes under the given name. Before writing, it runs a cleanup if more than eight hours
 * have passed since the last recorded one; the cleanup deletes old files and trims the file count.
 * Failures and deletions are reported to QualityManager as discards. getFileName recovers a
 * caller's name from a stored name by dropping everything up to the second underscore.
 */
package com.vivo.vcodeimpl.util;

import android.text.format.DateUtils;

import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.io.FileUtil;
import com.vivo.vcodecommon.io.IoUtil;
import com.vivo.vcodecommon.logcat.LogUtil;
import com.vivo.vcodeimpl.TrackerConfigImpl;
import com.vivo.vcodeimpl.config.ConfigCenter;
import com.vivo.vcodeimpl.event.quality.QualityManager;
import com.vivo.vcodeimpl.storage.sp.records.ModuleFileRecord;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

public final class ModuleFileUtils {
    private static final String TAG = RuleUtil.genTag(ModuleFileUtils.class);

    private ModuleFileUtils() {
    }

    public static String getModuleFileDir() {
        return TrackerConfigImpl.getInstance().getContext().getFilesDir() + "/vcode/module_file";
    }

    /**
     * Example: trackId t1, name a.txt and time 1700 give t1_1700_a.txt, which getFileName turns
     * back into a.txt.
     */
    public static String buildFileName(String trackId, String fileName) {
        long timeStamp = System.currentTimeMillis();
        return trackId + "_" + timeStamp + "_" + fileName;
    }

    /**
     * Returns the text after the second underscore. Tracing t1_1700_a.txt: the second underscore
     * is at index 7, i becomes 8 and the result is a.txt. With fewer than two underscores, or when
     * the second one is the last character, the default name is returned.
     */
    public static String getFileName(String filePath) {
        String originalName = "temp_get_name_error";
        char[] chars = filePath.toCharArray();
        int underLineCount = 0;

        // 遍历到第2个_
        int i = 0;
        for (; i < chars.length; i++) {
            if (chars[i] == '_') {
                underLineCount++;
            }

            if (underLineCount == 2) {
                break;
            }
        }
        if (++i < filePath.length()) {
            originalName = filePath.substring(i);
        }
        LogUtil.d(TAG, "getFileName = " + originalName);

        return originalName;
    }

    public static String saveFile(String trackId, byte[] fileData, String fileName) {
        ByteArrayInputStream is = null;
        String saveResult = "";
        try {
            // 28800000 ms is eight hours; Math.abs also triggers a cleanup when the stored time
            // lies in the future, for example after the clock moved back.
            if (Math.abs(ModuleFileRecord.getLastCleanTime() - System.currentTimeMillis()) > 28800000L) {
                // 模块文件夹没有记录更新时间 ？ 记录更新时间，清理历史数据 : 跳过
                deleteInvalidFiles(trackId);
            }

            // When storage is reported insufficient, nothing is written, a discard is recorded and
            // an empty string is returned, the same result that any exception below produces.
            if (ConfigCenter.getInstance().isStorageSufficient()) {
                is = new ByteArrayInputStream(fileData);
                saveResult = FileUtil.copyFile(is, new File(getModuleFileDir()), fileName);
            } else {
                QualityManager.getInstance().onDiscard(trackId, 1);
                LogUtil.e(TAG, "copyFile error no left space < 300M");
                return "";
            }
        } catch (SecurityException e) {
            // Each failure kind is reported with its own discard code, and the empty result then
            // reaches the caller.
            QualityManager.getInstance().onDiscard(trackId, 5);
            LogUtil.e(TAG, "copyFile error " + e.getMessage());
            saveResult = "";
        } catch (IOException e) {
            QualityManager.getInstance().onDiscard(trackId, 1);
            LogUtil.e(TAG, "copyFile error " + e.getMessage());
            saveResult = "";
        } catch (Exception e) {
            QualityManager.getInstance().onDiscard(trackId, 100);
            LogUtil.e(TAG, "copyFile error " + e.getMessage());
            saveResult = "";
        } finally {
            IoUtil.closeQuietly(is);
        }
        LogUtil.i(TAG, "copyFile saveResult = " + saveResult);
        return saveResult;
    }

    private static void deleteInvalidFiles(String trackId) {
        try {
            File moduleFileDir = new File(getModuleFileDir());
            // A missing folder returns before the clean time is saved, so saveFile keeps
            // attempting the cleanup on every call until the folder exists.
            if (!moduleFileDir.exists()) {
                return;
            }

            long currentTime = System.currentTimeMillis();
            ModuleFileRecord.saveLastCleanTime(currentTime);
            // Removes files older than 7 days, then trims the folder to 1000 entries.
            int deleteCount = deleteFilesByDate(moduleFileDir, currentTime, DateUtils.WEEK_IN_MILLIS, 1000);

            // Reports the number of deleted files even when it is zero.
            QualityManager.getInstance().onDiscard(trackId, 1, deleteCount);
        } catch (Exception e) {
            LogUtil.e(TAG, "deleteInvalidFile error ", e);
        }
    }

    private static int deleteFilesByDate(File dir, long refTime, long invalidTime, int maxSize) {
        if (dir == null || !dir.exists()) {
            LogUtil.e(TAG, "deleteFileByCreateDate: invalid parameters");
            return 0;
        }

        int deleteCount = 0;
        try {
            LogUtil.d(TAG, "invalidTime = " + invalidTime + ", maxSize = " + maxSize);
            File[] files = dir.listFiles();
            if (files == null) {
                return 0;
            }

            // 删除过期文件
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                long lastModified = file.lastModified();
                LogUtil.d(TAG, "lastModified = " + lastModified + ", fileName = " + file.getName());

                // Age is measured between the file's last-modified time and refTime in either
                // direction; the count grows by one for each file whose delete is attempted.
                if (Math.abs(refTime - lastModified) > invalidTime) {
                    file.delete();
                    deleteCount++;
                }
            }
            // Lists the folder again so that only files left after the age pass are counted
            // against maxSize.
            files = dir.listFiles();
            if (files == null || files.length == 0 || files.length <= maxSize) {
                return deleteCount;
            }

            // 删除超过最大个数限制的文件（不保证删除文件顺序）
            for (int i = maxSize; i < files.length; ++i) {
                // Keeps the first maxSize entries of the listing and deletes the rest. Example:
                // with 1003 files left and maxSize 1000, indices 1000 to 1002 are deleted and
                // three are added to the count.
                files[i].delete();
                deleteCount++;
            }

            return deleteCount;
        } catch (Exception e) {
            // Returns the count reached so far, so deletions made before the exception are still
            // reported.
            LogUtil.e(TAG, "deleteFileByCreateDate error! " + e.getMessage());
            return deleteCount;
        }
    }
}
