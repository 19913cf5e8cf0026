package com.vivo.vcodeimpl.event.listener;

import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.logcat.LogUtil;
import com.vivo.vcodeimpl.dispatch.EventRouter;
import com.vivo.vcodeimpl.dispatch.TaskExecutor;
import com.vivo.vcodeimpl.event.EventTriggerListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Hears every triggered event and holds the host's first-launch event ids: the first time one of
 * them is triggered, what is waiting is uploaded at once instead of at the next scheduled upload.
 */
public final class EventListenerProvider implements EventTriggerListener, FirstLaunchConfigListener {

    private static final String TAG = RuleUtil.genTag(EventListenerProvider.class);

    private final Set<String> mFirstLaunchEventIds = Collections.synchronizedSet(new HashSet<String>());

    private EventListenerProvider() {
    }

    private static class InstanceHolder {
        private static final EventListenerProvider INSTANCE = new EventListenerProvider();
    }

    public static EventListenerProvider getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public void update(ArrayList<String> eventIds) {
        // The synchronized set locks on itself, so onEvent's remove never sees the set while it is
        // half replaced.
        synchronized (mFirstLaunchEventIds) {
            mFirstLaunchEventIds.clear();
            mFirstLaunchEventIds.addAll(eventIds);
        }
    }

    @Override
    public void onEvent(String eventId) {
        // Removing the id makes each one fire only once. A later update arms the ids again.
        if (!mFirstLaunchEventIds.remove(eventId)) {
            return;
        }
        LogUtil.i(TAG, "first launch event " + eventId + ", report now");
        // The event itself is queued on the task thread only after this call returns, so the
        // upload sends what was already waiting; whether it also holds this event depends on timing.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                EventRouter.getInstance().scheduleModuleTasks();
            }
        });
    }
}
