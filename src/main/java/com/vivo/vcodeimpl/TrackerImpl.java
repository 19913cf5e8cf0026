/*
 * Routes tracking calls to their destinations. Each of the three event methods resolves the
 * module's ModuleInfo, falls back to maybeAddModuleInfo, counts the trigger in QualityManager,
 * notifies the trigger listener, and then gates the event through isOk2Call. An event that passes
 * goes either to EventTransferManager, through the binder, or to the local EventRouter, as
 * isByBinder decides. Lifecycle, account and kill callbacks check TrackerConfigImpl's enable flag
 * first and drive EventRouter, DurationEvent and the related managers. Several paths call
 * TrackerConfigImpl.getInstance() and need that instance to exist.
 */
package com.vivo.vcodeimpl;

import android.content.ComponentName;
import android.content.Context;
import android.support.annotation.Keep;
import android.webkit.WebView;

import com.vivo.vcode.bean.DataEvent;
import com.vivo.vcode.bean.ModuleInfo;
import com.vivo.vcode.bean.SingleEvent;
import com.vivo.vcode.bean.TraceEvent;
import com.vivo.vcode.interf.ITracker;
import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.logcat.LogUtil;
import com.vivo.vcodecommon.module.ModuleUtil;
import com.vivo.vcodeimpl.config.ConfigCenter;
import com.vivo.vcodeimpl.config.ModuleConfig;
import com.vivo.vcodeimpl.dispatch.EventRouter;
import com.vivo.vcodeimpl.dispatch.ModuleIdManager;
import com.vivo.vcodeimpl.event.EventTriggerListener;
import com.vivo.vcodeimpl.event.account.AccountEventTracker;
import com.vivo.vcodeimpl.event.listener.EventListenerProvider;
import com.vivo.vcodeimpl.event.quality.QualityManager;
import com.vivo.vcodeimpl.event.session.duration.DurationEvent;
import com.vivo.vcodeimpl.killprocess.KillProcessManager;
import com.vivo.vcodeimpl.limit.FrequencyLimiter;
import com.vivo.vcodetransfer.EventTransferManager;

@Keep
public final class TrackerImpl implements ITracker {

    private static final String TAG = RuleUtil.genTag(TrackerImpl.class);

    /**
     * Provided by EventListenerProvider; every event path checks it for null.
     */
    private final EventTriggerListener mEventTriggerListener;

    /**
     * Assigned by the private constructor; getInstance returns null before that.
     */
    private static TrackerImpl sInstance;

    private TrackerImpl() {
        sInstance = this;
        mEventTriggerListener = EventListenerProvider.getInstance();
    }

    public static TrackerImpl getInstance() {
        return sInstance;
    }

    @Override
    public void registerWebview(WebView webView) {
    }

    @Override
    public void setUserTag(String userTag) {
        EventRouter.getInstance().deleteModuleData(userTag);
    }

    @Override
    public void onExit() {
        EventRouter.getInstance().release();
    }

    @Override
    public void onDataEvent(DataEvent dataEvent) {
        LogUtil.d(TAG, "onDataEvent in");
        ModuleInfo info = ModuleIdManager.getModuleInfo(dataEvent.getModuleId());
        if (info == null) {
            info = maybeAddModuleInfo(dataEvent.getModuleId());
            if (info == null) {
                LogUtil.e(TAG, "moduleId invalid!! plz check your meta-data! plz make sure" +
                        " you call init() first!");
                return;
            }
        }
        // The trigger is counted and the listener notified before isOk2Call, so events later
        // dropped by the frequency limit are still counted here.
        QualityManager.getInstance().onEventTrigger(dataEvent.getModuleId());
        if (mEventTriggerListener != null) {
            mEventTriggerListener.onEvent(dataEvent.getEventId());
        }
        if (!isOk2Call(dataEvent.getModuleId())) {
            return;
        }
        if (isByBinder(info)) {
            LogUtil.d(TAG, "use binder");
            // The binder call takes the payload length from the same data array it sends.
            EventTransferManager.getInstance().reportDataEvent(dataEvent.getModuleId(), dataEvent.getEventId(),
                    dataEvent.getFileName(), dataEvent.getData(), dataEvent.getData().length);
        } else {
            EventRouter.getInstance().onDataEvent(dataEvent);
        }
    }

    @Override
    public void onSingleEvent(SingleEvent singleEvent) {
        LogUtil.d(TAG, "onSingleEvent in");
        ModuleInfo info = ModuleIdManager.getModuleInfo(singleEvent.getModuleId());
        if (info == null) {
            info = maybeAddModuleInfo(singleEvent.getModuleId());
            if (info == null) {
                LogUtil.e(TAG, "moduleId invalid!! plz check your meta-data! plz make sure" +
                        " you call init() first!");
                return;
            }
        }
        QualityManager.getInstance().onEventTrigger(singleEvent.getModuleId());
        if (mEventTriggerListener != null) {
            mEventTriggerListener.onEvent(singleEvent.getEventId());
        }
        if (!isOk2Call(singleEvent.getModuleId())) {
            return;
        }
        if (isByBinder(info)) {
            LogUtil.d(TAG, "use binder");
            EventTransferManager.getInstance().reportSingleEvent(singleEvent.getModuleId(), singleEvent.getEventId(),
                    singleEvent.getStartTime(), singleEvent.getDuration(),
                    singleEvent.getAllParams());
        } else {
            EventRouter.getInstance().onSingleEvent(singleEvent);
        }
    }

    @Override
    public void onTraceEvent(TraceEvent traceEvent) {
        LogUtil.d(TAG, "onTraceEvent in");
        ModuleInfo info = ModuleIdManager.getModuleInfo(traceEvent.getModuleId());
        if (info == null) {
            info = maybeAddModuleInfo(traceEvent.getModuleId());
            if (info == null) {
                LogUtil.e(TAG, "moduleId invalid!! plz check your meta-data! plz" +
                        " make sure you call init() first!");
                return;
            }
        }
        QualityManager.getInstance().onEventTrigger(traceEvent.getModuleId());
        if (mEventTriggerListener != null) {
            mEventTriggerListener.onEvent(traceEvent.getEventId());
        }
        if (!isOk2Call(traceEvent.getModuleId())) {
            return;
        }
        if (isByBinder(info)) {
            LogUtil.d(TAG, "use binder");
            EventTransferManager.getInstance().reportTraceEvent(traceEvent.getModuleId(), traceEvent.getEventId(),
                    traceEvent.getPierceParams(), traceEvent.getParams());
        } else {
            EventRouter.getInstance().onTraceEvent(traceEvent);
        }
    }

    /**
     * Applies three gates in order: report type 0 means an illegal id, a null module config
     * refuses the call, and a negative FrequencyLimiter result for the module's minimum interval
     * records a discard with reason 7. Only when all three pass does it return true.
     */
    private static boolean isOk2Call(String moduleId) {
        if (ModuleIdManager.getReportType(moduleId) == 0) {
            LogUtil.e(TAG, "illegal moduleId, plz check your meta-data!");
            return false;
        }
        ModuleConfig config = ConfigCenter.getInstance().getModuleConfig(moduleId);
        if (config == null) {
            LogUtil.e(TAG, "isOk2Call config is NULL!");
            return false;
        }
        // config.getModule() is dereferenced directly, so a config is expected to carry its module
        // part.
        if (FrequencyLimiter.getInstance().check(moduleId, config.getModule().getMinInterval()) <
                0) {
            LogUtil.e(TAG, "apiCall, " + moduleId + " too frequently, return");
            QualityManager.getInstance().onDiscard(moduleId, 7);
            return false;
        }
        return true;
    }

    /**
     * Acts only inside the com.vivo.aiengine package and returns null elsewhere. Report types 1, 2
     * and 3 map to prebuilt infos from ModuleUtil; any other type is logged and yields null. For
     * example, type 2 gives the NT info with its module id replaced by the requested one.
     */
    private ModuleInfo maybeAddModuleInfo(String moduleId) {
        if (!"com.vivo.aiengine".equals(
                TrackerConfigImpl.getInstance().getContext().getPackageName())) {
            // only for aiengine!
            return null;
        }
        LogUtil.e(TAG, "aie may init module config error! " +
                "maybe manually add moduleInfo " + moduleId);
        ModuleInfo info = null;
        switch (ModuleIdManager.getReportType(moduleId)) {
            case 1:
                info = ModuleUtil.getKNInitModuleInfo();
                break;
            case 2:
                info = ModuleUtil.getNTInitModuleInfo();
                break;
            case 3:
                info = ModuleUtil.getFWInitModuleInfo();
                break;
            default:
                LogUtil.e(TAG, "not support yet " + moduleId);
                break;
        }
        if (info != null) {
            // The module gets its config and tables, as at init, or isOk2Call would drop its
            // events; later events with this id are found by getModuleInfo and skip this path.
            info.setModuleId(moduleId);
            EventRouter.getInstance().initModule(info);
        }
        return info;
    }

    /**
     * In com.vivo.aiengine events always stay local. Elsewhere, a module of type 2 always goes by
     * binder, and otherwise only report types 1 to 3 do; a type 5 SDK module, for example, returns
     * false and uses EventRouter.
     */
    private static boolean isByBinder(ModuleInfo info) {
        if ("com.vivo.aiengine".equals(
                TrackerConfigImpl.getInstance().getContext().getPackageName())) {
            return false;
        }
        if (info.getType() == 2) {
            return true;
        }
        switch (ModuleIdManager.getReportType(info.getModuleId())) {
            case 1:
            case 2:
            case 3:
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onAccountSignIn(String accountId, int uid, long vmsUid, long vmsUsrId, long timestamp) {
        if (TrackerConfigImpl.getInstance().isTrackerEnabled()) {
            AccountEventTracker.getInstance().signIn(accountId, uid, vmsUid, vmsUsrId, timestamp);
        }
    }

    @Override
    public void onAccountSignOut(long timestamp, long vmsUid, long vmsUserId) {
        if (TrackerConfigImpl.getInstance().isTrackerEnabled()) {
            AccountEventTracker.getInstance().signOut(timestamp, vmsUid, vmsUserId);
        }
    }

    @Override
    public void onResume(Context context, long curTimeMillis, long upTimeMillis) {
        if (TrackerConfigImpl.getInstance().isTrackerEnabled() && context != null) {
            EventRouter.getInstance().start();
            if (TrackerConfigImpl.getInstance().isActivityDurationAutoStatEnabled()) {
                DurationEvent.getInstance().begin(curTimeMillis, upTimeMillis);
            }
        }
    }

    @Override
    public void onPause(Context context, long curTimeMillis, long upTimeMillis) {
        if (TrackerConfigImpl.getInstance().isTrackerEnabled() && context != null) {
            EventRouter.getInstance().stop();
            if (TrackerConfigImpl.getInstance().isActivityDurationAutoStatEnabled()) {
                DurationEvent.getInstance().end(curTimeMillis, upTimeMillis);
            }
        }
    }

    @Override
    public void onResume(ComponentName componentName, long curTimeMillis, long upTimeMillis) {
        if (TrackerConfigImpl.getInstance().isTrackerEnabled() && componentName != null) {
            EventRouter.getInstance().start();
            if (TrackerConfigImpl.getInstance().isActivityDurationAutoStatEnabled()) {
                DurationEvent.getInstance().begin(curTimeMillis, upTimeMillis);
            }
        }
    }

    @Override
    public void onPause(ComponentName componentName, long curTimeMillis, long upTimeMillis) {
        if (TrackerConfigImpl.getInstance().isTrackerEnabled() && componentName != null) {
            EventRouter.getInstance().stop();
            if (TrackerConfigImpl.getInstance().isActivityDurationAutoStatEnabled()) {
                DurationEvent.getInstance().end(curTimeMillis, upTimeMillis);
            }
        }
    }

    @Override
    public void manualReport() {
        EventRouter.getInstance().scheduleModuleTasks();
    }

    @Override
    public void onKillProcess() {
        if (TrackerConfigImpl.getInstance().isTrackerEnabled()) {
            LogUtil.d(TAG, "onKillProcess");
            KillProcessManager.getInstance().onKillProcess();
        }
    }

}
