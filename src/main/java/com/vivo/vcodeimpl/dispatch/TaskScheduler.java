package com.vivo.vcodeimpl.dispatch;

import android.os.Handler;

import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.logcat.LogUtil;
import com.vivo.vcodeimpl.config.ConfigCenter;
import com.vivo.vcodeimpl.config.ConfigUtils;
import com.vivo.vcodeimpl.config.ModuleConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-module upload timers on the task thread: while started, each module uploads every `period`
 * minutes; after a delay event, one upload follows `postDelay` minutes later.
 */
public final class TaskScheduler {

    private static final String TAG = RuleUtil.genTag(TaskScheduler.class);

    private static final long MINUTE_MILLIS = 60 * 1000L;

    /**
     * This handler shares the executor's looper, so uploads from timers never overlap executed
     * tasks.
     */
    private final Handler mHandler = new Handler(TaskExecutor.getInstance().getLooper());

    /**
     * The maps are read by runnables on the task thread and written by callers of start, stop and
     * schedule.
     */
    private final Map<String, Runnable> mPeriodTasks = new ConcurrentHashMap<>();

    private final Map<String, Runnable> mDelayTasks = new ConcurrentHashMap<>();

    /**
     * Starts the period upload of every module that has none running.
     */
    public void startAll() {
        for (String moduleId : ModuleIdManager.getOtherModuleIds()) {
            if (!mPeriodTasks.containsKey(moduleId)) {
                schedule(moduleId);
            }
        }
    }

    /**
     * This is the same as startAll.
     */
    public void start() {
        startAll();
    }

    /**
     * Stops the period uploads; uploads already due after delay events still run.
     */
    public void stop() {
        for (Runnable task : mPeriodTasks.values()) {
            mHandler.removeCallbacks(task);
        }
        mPeriodTasks.clear();
    }

    /**
     * (Re)starts the module's period upload: the next one comes a full period from now.
     */
    public void schedule(final String moduleId) {
        // The old timer is removed first so that one module never has two timers posting.
        Runnable old = mPeriodTasks.remove(moduleId);
        if (old != null) {
            mHandler.removeCallbacks(old);
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // A task that stop or schedule has replaced meanwhile does not post itself again.
                if (mPeriodTasks.get(moduleId) != this) {
                    return;
                }
                LogUtil.d(TAG, "period upload " + moduleId);
                EventDispatcher.getInstance().uploadModuleEvents(moduleId);
                // The period is read again at each run, so a changed config takes effect from the
                // next upload.
                mHandler.postDelayed(this, getPeriodMillis(moduleId));
            }
        };
        mPeriodTasks.put(moduleId, task);
        // The first upload comes a full period after this call, not at once. For example, a period
        // of 30 gives 1,800,000 ms.
        mHandler.postDelayed(task, getPeriodMillis(moduleId));
    }

    /**
     * Posts one upload `postDelay` minutes after the first delay event; later delay events
     * before it runs go out with it and do not push it back.
     */
    public void notifyDelayEvent(final String moduleId) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // The entry is removed before the upload. A delay event arriving during the upload
                // then posts a new delayed upload.
                mDelayTasks.remove(moduleId);
                LogUtil.d(TAG, "delay upload " + moduleId);
                EventDispatcher.getInstance().uploadModuleEvents(moduleId);
            }
        };
        // putIfAbsent makes only the first delay event post. Later ones find the entry and add
        // nothing.
        if (mDelayTasks.putIfAbsent(moduleId, task) == null) {
            // The delay is in minutes, for example 5 × 60,000 = 300,000 ms.
            mHandler.postDelayed(task, ConfigUtils.getPostDelay(moduleId) * MINUTE_MILLIS);
        }
    }

    /**
     * Drops every pending period and delay upload. Tasks handed to TaskExecutor are not touched.
     */
    public void clear() {
        mHandler.removeCallbacksAndMessages(null);
        mPeriodTasks.clear();
        mDelayTasks.clear();
    }

    /**
     * Without a config, the period a Module has by default, as ConfigUtils falls back for its
     * other settings.
     */
    private static long getPeriodMillis(String moduleId) {
        ModuleConfig config = ConfigCenter.getInstance().getModuleConfig(moduleId);
        // A missing config falls back to a new Module's default period.
        ModuleConfig.Module module = config != null ? config.getModule() : new ModuleConfig.Module();
        return module.getPeriod() * MINUTE_MILLIS;
    }
}
