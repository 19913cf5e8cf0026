package com.vivo.vcodeimpl.event.exception;

import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.logcat.LogUtil;
import com.vivo.vcodeimpl.killprocess.KillProcessManager;

/**
 * The process's default uncaught exception handler, ahead of the one that was there before: on a
 * crash it saves what is kept in memory, as for a process kill, then hands the crash on. The
 * tracker's own caught errors come here through handle(..., false) and are logged.
 */
public final class JavaExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = RuleUtil.genTag(JavaExceptionHandler.class);

    private Thread.UncaughtExceptionHandler mPreviousHandler;

    private JavaExceptionHandler() {
    }

    private static class InstanceHolder {
        private static final JavaExceptionHandler INSTANCE = new JavaExceptionHandler();
    }

    public static JavaExceptionHandler getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void init() {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Repeated init leaves the handler as it is. Without this check it would record itself as
        // the previous handler and pass each crash back to itself without end.
        if (current != this) {
            mPreviousHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        handle(thread, throwable, true);
    }

    /**
     * @param isCrash true when the exception was not caught and ends the thread
     */
    public void handle(Thread thread, Throwable throwable, boolean isCrash) {
        // Both crashes and caught errors are logged. Only crashes go on to save and hand over.
        LogUtil.e(TAG, "exception in thread " + thread.getName(), throwable);
        if (!isCrash) {
            return;
        }
        try {
            // Catching here means a failing save still lets the crash reach the previous handler.
            KillProcessManager.getInstance().onKillProcess();
        } catch (Throwable e) {
            LogUtil.e(TAG, "save on crash failed", e);
        }
        // With no previous handler, nothing further is done with the crash here.
        if (mPreviousHandler != null) {
            mPreviousHandler.uncaughtException(thread, throwable);
        }
    }
}
