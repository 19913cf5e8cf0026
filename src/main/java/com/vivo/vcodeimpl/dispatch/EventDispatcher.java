/*
 * Turns each routed event into a Runnable on the shared TaskExecutor, so saving, immediate
 * reporting and batch uploading of single, data and trace events all run off the caller's thread.
 * EventRouter calls the dispatch methods after it has chosen a report type, and each method only
 * captures the event and hands it to the matching store or upload manager. uploadModuleEvents is
 * the batch path: it checks the network on the calling thread and, if a network is available,
 * queues one task that drains the stores for one module. The class keeps no state beyond its
 * lazily created singleton.
 */
package com.vivo.vcodeimpl.dispatch;

import com.vivo.vcode.bean.DataEvent;
import com.vivo.vcode.bean.SingleEvent;
import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.logcat.LogUtil;
import com.vivo.vcodecommon.net.NetworkUtils;
import com.vivo.vcodeimpl.TrackerConfigImpl;
import com.vivo.vcodeimpl.dataevent.DataEventStore;
import com.vivo.vcodeimpl.date.DateSyncManager;
import com.vivo.vcodeimpl.trace.entity.TraceEntity;

/**
 * Desc: 负责将事件分发到任务线程处理
 */
public final class EventDispatcher {
    private static final String TAG = RuleUtil.genTag(EventDispatcher.class);

    private EventDispatcher() {
    }

    /**
     * Holder idiom: INSTANCE is built on the first getInstance call, and class initialization
     * ensures it is constructed only once across threads.
     */
    private static class InstanceHolder {
        private static final EventDispatcher INSTANCE = new EventDispatcher();
    }

    public static EventDispatcher getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * 处理事件上报
     */
    void reportModuleEvents() {
        // Can be null when no module meta-data was loaded for this process.
        String moduleId = ModuleIdManager.getSelfModuleId();
        uploadModuleEvents(moduleId);
        // onRelease is called on this thread right after the upload is queued, without waiting for
        // that task to run.
        com.vivo.vcodeimpl.traceevent.UploadManager.getInstance().onRelease(moduleId);
    }

    void uploadModuleEvents(final String moduleId) {
        // The check runs before queuing, so with no network nothing is queued and the events stay
        // in their stores until a later call.
        if (!NetworkUtils.isAvailable(TrackerConfigImpl.getInstance().getContext())) {
            LogUtil.i(TAG, "network unavailable! do not upload!");
            return;
        }

        // All three stores upload in one task, in this order: single events, then data events,
        // then trace events. A new day noticed first ends yesterday's fuses.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                LogUtil.d(TAG, "start report " + moduleId);
                DateSyncManager.getInstance().sync();
                com.vivo.vcodeimpl.singleevent.UploadManager.getInstance().uploadEvents(moduleId, true);
                DataEventStore.getInstance().uploadEvents(moduleId, true);
                com.vivo.vcodeimpl.traceevent.UploadManager.getInstance().uploadEvents(moduleId, true);
            }
        });
    }

    void dispatchSingleDelayEvent(final SingleEvent event) {
        LogUtil.d(TAG, "doSingleDelayEvent: moduleId = " + event.getModuleId() + "-" + event.getEventId());
        // The caller returns before the event is stored, so the scheduler notification EventRouter
        // sends next may arrive before the save has run.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The runnable holds the same event object the router filled with common params
                // before this call.
                com.vivo.vcodeimpl.singleevent.UploadManager.getInstance().saveDelayEvent(event);
            }
        });
    }

    void dispatchSingleImmediateEvent(final SingleEvent event) {
        LogUtil.d(TAG, "onSingleImmediateEvent: moduleId = " + event.getModuleId() + ", " + event.getEventId());
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                com.vivo.vcodeimpl.singleevent.UploadManager.getInstance().reportImmediateEvent(event);
            }
        });
    }

    void dispatchTraceDelayEvent(final TraceEntity entity) {
        LogUtil.d(TAG, "onTraceDelayEvent: " + entity);
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                com.vivo.vcodeimpl.traceevent.UploadManager.getInstance().saveDelayEvent(entity);
            }
        });
    }

    void dispatchTraceImmediateEvent(final TraceEntity entity) {
        LogUtil.d(TAG, "onTraceImmediateEvent: " + entity);
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                com.vivo.vcodeimpl.traceevent.UploadManager.getInstance().reportImmediateEvent(entity);
            }
        });
    }

    void dispatchDataDelayEvent(final DataEvent event) {
        LogUtil.d(TAG, "onFileDelayEvent: eventId = " + event.getModuleId() + "-" + event.getEventId());
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                DataEventStore.getInstance().saveEvent(event, false);
            }
        });
    }

    void dispatchDataImmediateEvent(final DataEvent event) {
        // Immediate data events are reported from the executor thread, and the router sends no
        // scheduler notification for them.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                DataEventStore.getInstance().reportImmediateEvent(event);
            }
        });
    }
}
