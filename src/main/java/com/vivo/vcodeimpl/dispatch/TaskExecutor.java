package com.vivo.vcodeimpl.dispatch;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.vivo.vcodeimpl.event.exception.JavaExceptionHandler;

/**
 * Runs the store and upload work, one task at a time and in order, on a single background thread.
 */
public final class TaskExecutor {

    private final Handler mHandler;

    private TaskExecutor() {
        // The thread is started once, through the holder, and this class never quits it.
        HandlerThread thread = new HandlerThread("vcode-task");
        thread.start();
        mHandler = new Handler(thread.getLooper());
    }

    private static class InstanceHolder {
        private static final TaskExecutor INSTANCE = new TaskExecutor();
    }

    public static TaskExecutor getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * This is package-private so that TaskScheduler posts its timers on this looper. Its timers
     * then run in turn with executed tasks, never at the same time.
     */
    Looper getLooper() {
        return mHandler.getLooper();
    }

    /**
     * A task that throws is handed to the exception handler, so the thread goes on with the next.
     */
    public void execute(final Runnable task) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Throwable e) {
                    JavaExceptionHandler.getInstance().handle(Thread.currentThread(), e, false);
                }
            }
        });
    }
}
