package com.vivo.vcodeimpl.monitor;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;

import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.logcat.LogUtil;
import com.vivo.vcodeimpl.killprocess.KillProcessManager;

/**
 * Watches the process's memory state: once the system puts the process on its background list,
 * where it may be killed without notice, what is kept in memory is saved as for a process kill.
 */
public final class ProcessMonitor {

    private static final String TAG = RuleUtil.genTag(ProcessMonitor.class);

    private ProcessMonitor() {
    }

    /**
     * Registered on the application context, so the callback is tied to the app and not to the
     * component that calls init.
     */
    public static void init(Context context) {
        context.getApplicationContext().registerComponentCallbacks(new ComponentCallbacks2() {
            @Override
            public void onTrimMemory(int level) {
                // TRIM_MEMORY_BACKGROUND and every level above it mean the process is on the
                // background list. The lower UI_HIDDEN and RUNNING_* levels do not save state.
                if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
                    LogUtil.i(TAG, "onTrimMemory " + level + ", save state");
                    // This can run several times as the level rises.
                    KillProcessManager.getInstance().onKillProcess();
                }
            }

            @Override
            public void onConfigurationChanged(Configuration newConfig) {
            }

            @Override
            public void onLowMemory() {
            }
        });
    }
}
