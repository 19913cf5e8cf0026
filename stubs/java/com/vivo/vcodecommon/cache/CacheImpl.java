package com.vivo.vcodecommon.cache;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.io.IoUtil;
import com.vivo.vcodecommon.logcat.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the shared helper library's CacheImpl (outside code, not in this repo): keeps one
 * object as Gson JSON in a file.
 */
public class CacheImpl<T> implements ICache<T> {
    private static final String TAG = RuleUtil.genTag(CacheImpl.class);
    private final Class<T> mClass;
    private final File mFile;
    private final Gson mGson = new Gson();

    public CacheImpl(Class<T> clazz, File file) {
        mClass = clazz;
        mFile = file;
    }

    @Override
    public T read() {
        if (!mFile.exists()) {
            return null;
        }
        Reader reader = null;
        try {
            reader = new InputStreamReader(new FileInputStream(mFile), StandardCharsets.UTF_8);
            return mGson.fromJson(reader, mClass);
        } catch (IOException | JsonParseException e) {
            LogUtil.e(TAG, "read " + mFile + " error " + e);
            return null;
        } finally {
            IoUtil.closeQuietly(reader);
        }
    }

    @Override
    public void write(T data) {
        File dir = mFile.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        Writer writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(mFile), StandardCharsets.UTF_8);
            mGson.toJson(data, writer);
            writer.flush();
        } catch (IOException e) {
            LogUtil.e(TAG, "write " + mFile + " error " + e);
        } finally {
            IoUtil.closeQuietly(writer);
        }
    }
}
