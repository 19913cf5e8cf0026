package com.vivo.vcodeimpl.storage.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.vivo.vcodeimpl.TrackerConfigImpl;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The one SharedPreferences layer: stores write with apply(), and onKillProcess writes every file
 * used to disk before the process dies.
 */
public final class PrefsManager {

    /**
     * get is called from many threads, so the set is concurrent. Names are only ever added.
     */
    private static final Set<String> sNames = ConcurrentHashMap.newKeySet();

    private PrefsManager() {
    }

    public static SharedPreferences get(String name) {
        // Every file read or written through here is recorded, so onKillProcess writes each one.
        sNames.add(name);
        return TrackerConfigImpl.getInstance().getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static void onKillProcess() {
        for (String name : sNames) {
            // commit() writes the whole file, with what earlier apply() calls have not written yet.
            get(name).edit().commit();
        }
    }
}
