package com.vivo.vcodeimpl.event;

import android.os.HandlerThread;
import android.os.Looper;

/**
 * Owns the event thread, on which event work such as the duration statistics runs.
 */
public final class EventThreadManager {

    private final HandlerThread mThread;

    private EventThreadManager() {
        mThread = new HandlerThread("vcode-event");
        // The thread is started here so that getLooper, which waits for the looper to be prepared,
        // returns.
        mThread.start();
    }

    private static class InstanceHolder {
        private static final EventThreadManager INSTANCE = new EventThreadManager();
    }

    public static EventThreadManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public Looper getLooper() {
        return mThread.getLooper();
    }
}
