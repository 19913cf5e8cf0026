package com.vivo.vcodeimpl.storage.preference;

import android.content.SharedPreferences;

import com.vivo.vcodeimpl.storage.prefs.PrefsManager;

/**
 * The stores kept in SharedPreferences through PrefsManager. Getters give "" for what was never
 * saved.
 */
public final class PreferenceStores {

    /**
     * One shared instance per store. All FuseStore data sits in the "vcode_fuse" file.
     */
    public static final FuseStore fuseStore = new FuseStore();

    public static final AdIdStore adIdStore = new AdIdStore();

    private PreferenceStores() {
    }

    /**
     * Per module, the date a fuse was set on; a fuse that is lifted keeps no date. Also the bytes
     * a module's uploads sent under each traffic key, with the date they were counted on.
     */
    public static final class FuseStore {
        private static final String NAME = "vcode_fuse";
        private static final String KEY_FUSE = "fuse_";
        /**
         * "fuse_" and "file_fuse_" give separate keys, so a module's event fuse and file fuse are
         * kept apart.
         */
        private static final String KEY_FILE_FUSE = "file_fuse_";
        private static final String KEY_TRAFFIC = "traffic_";
        private static final String KEY_TRAFFIC_DATE = "traffic_date_";

        private FuseStore() {
        }

        public String getFuseDate(String moduleId) {
            return PrefsManager.get(NAME).getString(KEY_FUSE + moduleId, "");
        }

        public String getFileFuseDate(String moduleId) {
            return PrefsManager.get(NAME).getString(KEY_FILE_FUSE + moduleId, "");
        }

        public void saveFuseState(String moduleId, String date, boolean isFuse) {
            save(KEY_FUSE + moduleId, date, isFuse);
        }

        public void saveFileFuseState(String moduleId, String date, boolean isFuse) {
            save(KEY_FILE_FUSE + moduleId, date, isFuse);
        }

        /**
         * The bytes counted under the key on the date; 0 when they were counted on another date.
         */
        public long getTraffic(String key, String date) {
            SharedPreferences prefs = PrefsManager.get(NAME);
            // Dates are compared as exact strings. A new date reads as 0, so the count restarts
            // without anything being deleted. A null date throws.
            if (!date.equals(prefs.getString(KEY_TRAFFIC_DATE + key, ""))) {
                return 0L;
            }
            return prefs.getLong(KEY_TRAFFIC + key, 0L);
        }

        /**
         * Date and bytes go in one edit, so the pair stays together. The stored count is replaced,
         * not added to.
         */
        public void saveTraffic(String key, String date, long bytes) {
            PrefsManager.get(NAME).edit().putString(KEY_TRAFFIC_DATE + key, date)
                    .putLong(KEY_TRAFFIC + key, bytes).apply();
        }

        private static void save(String key, String date, boolean isFuse) {
            SharedPreferences.Editor editor = PrefsManager.get(NAME).edit();
            // A lifted fuse removes its key, so its getter gives "" again.
            if (isFuse) {
                editor.putString(key, date);
            } else {
                editor.remove(key);
            }
            editor.apply();
        }
    }

    /**
     * The last known advertising ids of the device.
     */
    public static final class AdIdStore {
        private static final String NAME = "vcode_adid";
        private static final String KEY_VAID = "vaid";
        private static final String KEY_OAID = "oaid";
        private static final String KEY_AAID = "aaid";

        private AdIdStore() {
        }

        public String getVaid() {
            return get(KEY_VAID);
        }

        public void setVaid(String vaid) {
            set(KEY_VAID, vaid);
        }

        public String getOaid() {
            return get(KEY_OAID);
        }

        public void setOaid(String oaid) {
            set(KEY_OAID, oaid);
        }

        public String getAaid() {
            return get(KEY_AAID);
        }

        public void setAaid(String aaid) {
            set(KEY_AAID, aaid);
        }

        private static String get(String key) {
            return PrefsManager.get(NAME).getString(key, "");
        }

        private static void set(String key, String value) {
            // apply() writes later. PrefsManager.onKillProcess forces the write.
            PrefsManager.get(NAME).edit().putString(key, value).apply();
        }
    }
}
