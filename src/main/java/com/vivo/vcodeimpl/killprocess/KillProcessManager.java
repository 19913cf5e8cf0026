/*
 * Passes a process-kill notification to PrefsManager first, then to every registered listener in
 * the order they were registered, with trace markers around each call. Listeners are kept in a
 * static list guarded by the list's own lock.
 */
package com.vivo.vcodeimpl.killprocess;

import com.vivo.vcode.interf.IKillProcess;
import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.TraceUtil;
import com.vivo.vcodecommon.logcat.LogUtil;
import com.vivo.vcodeimpl.storage.prefs.PrefsManager;

import java.util.ArrayList;

public class KillProcessManager implements IKillProcess {

    private static final String TAG = RuleUtil.genTag(KillProcessManager.class);

    private static final ArrayList<IKillProcess> processListeners = new ArrayList<>();

    private KillProcessManager() {
    }

    public static KillProcessManager getInstance() {
        return Holder.INSTANCE;
    }

    public void register(IKillProcess listener) {
        if (null == listener) {
            LogUtil.e(TAG, "registerKillProcess invalid params");
            return;
        }
        synchronized (processListeners) {
            // A listener registered twice is kept only once, so it is called once per kill.
            // Nothing in this class removes listeners.
            if (!processListeners.contains(listener)) {
                processListeners.add(listener);
            }
        }
    }

    @Override
    public void onKillProcess() {
        TraceUtil.begin(TAG, "onKillProcess");

        TraceUtil.begin(TAG, "onKillProcess PrefsManager");
        PrefsManager.onKillProcess();
        TraceUtil.end(TAG, "onKillProcess PrefsManager");

        // The lock is held for the whole loop, so a register call from another thread waits until
        // every listener has returned.
        synchronized (processListeners) {
            for (IKillProcess killProcess : processListeners) {
                if (null == killProcess) {
                    continue;
                }
                TraceUtil.begin(TAG, "onKillProcess " + killProcess);
                killProcess.onKillProcess();
                TraceUtil.end(TAG, "onKillProcess " + killProcess);
            }
        }
        TraceUtil.end(TAG, "onKillProcess");
    }

    private static class Holder {
        private static final KillProcessManager INSTANCE = new KillProcessManager();
    }
}
