package com.vivo.vcodeimpl.date;

/**
 * Told by DateSyncManager when the date has changed since its last sync.
 */
public interface AnotherDayListener {
    /**
     * @param currentDate the new date, yyyyMMdd
     */
    void onAnotherDay(String currentDate);
}
