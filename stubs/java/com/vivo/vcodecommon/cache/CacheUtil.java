package com.vivo.vcodecommon.cache;

import android.content.Context;

import java.io.File;

/**
 * Stand-in for the shared helper library's CacheUtil (outside code, not in this repo): where the
 * cache files live.
 */
public final class CacheUtil {

    private CacheUtil() {
    }

    /**
     * The cache file of that name in the app's files dir.
     */
    public static File getFile(Context context, String name) {
        return new File(context.getFilesDir(), "vcode/cache/" + name);
    }
}
