package com.vivo.vcodeimpl.date;

import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.logcat.LogUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the date (yyyyMMdd, local time) seen at the last sync and tells the listeners when a sync
 * finds another one. The first sync of the process only records the date.
 */
public final class DateSyncManager {
    private static final String TAG = RuleUtil.genTag(DateSyncManager.class);

    private final CopyOnWriteArrayList<AnotherDayListener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * Null until the first sync.
     */
    private String mSyncedDate;

    private static class InstanceHolder {
        private static final DateSyncManager INSTANCE = new DateSyncManager();
    }

    public static DateSyncManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private DateSyncManager() {
    }

    /**
     * A listener added twice is told once.
     */
    public void addAnotherDayListener(AnotherDayListener listener) {
        // addIfAbsent compares with equals, so the same listener is kept once.
        mListeners.addIfAbsent(listener);
    }

    /**
     * Today's date, yyyyMMdd of System.currentTimeMillis.
     */
    public String getCurrentDate() {
        // A new format each call, since SimpleDateFormat is not thread-safe. It uses the default
        // time zone, and Locale.US keeps the digits ASCII.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(System.currentTimeMillis()));
    }

    public void sync() {
        String currentDate = getCurrentDate();
        String lastDate;
        // Read and write under one lock, so two syncs on the new day see different old dates, and
        // listeners are told once.
        synchronized (this) {
            lastDate = mSyncedDate;
            mSyncedDate = currentDate;
        }
        // Any change counts, a clock set back to an earlier day included.
        if (lastDate != null && !lastDate.equals(currentDate)) {
            LogUtil.i(TAG, "another day: " + lastDate + " -> " + currentDate);
            // Listeners run on the caller's thread, outside the lock. The copy-on-write list lets
            // them add listeners while this loop runs.
            for (AnotherDayListener listener : mListeners) {
                listener.onAnotherDay(currentDate);
            }
        }
    }
}
