/*
 * Central entry point for tracked events: onSingleEvent, onDataEvent and onTraceEvent each ask
 * getReportType, which consults ConfigCenter, whether to drop an event, store it for delayed
 * upload, report it immediately or only forward it to the engine process. Delayed events go to
 * EventDispatcher and also wake the TaskScheduler for their module, while immediate ones go only
 * to the dispatcher. init relies on ModuleIdManager having already loaded modules, because
 * initModules reads its lists to set up configs, per-module databases and scheduled tasks. The
 * singleton is created on the first getInstance call and reads the context's package name once, in
 * its constructor.
 */
package com.vivo.vcodeimpl.dispatch;

import android.text.TextUtils;

import com.vivo.vcode.bean.DataEvent;
import com.vivo.vcode.bean.ModuleInfo;
import com.vivo.vcode.bean.SingleEvent;
import com.vivo.vcode.bean.TraceEvent;
import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.logcat.LogUtil;
import com.vivo.vcodeimpl.TrackerConfigImpl;
import com.vivo.vcodeimpl.config.ConfigCenter;
import com.vivo.vcodeimpl.config.ConfigUtils;
import com.vivo.vcodeimpl.config.ModuleConfig;
import com.vivo.vcodeimpl.config.updater.ModuleConfigUpdater;
import com.vivo.vcodeimpl.dataevent.DataEventStore;
import com.vivo.vcodeimpl.event.quality.QualityManager;
import com.vivo.vcodeimpl.trace.entity.TraceEntity;
import com.vivo.vcodeimpl.util.CommonParamsUtils;
import com.vivo.vcodeimpl.util.JsonMapUtils;
import com.vivo.vcodetransfer.EventTransferManager;

import java.util.List;

/**
 * Desc: 事件路由
 */
public final class EventRouter {
    private static final String TAG = RuleUtil.genTag(EventRouter.class);
    private EventDispatcher dispatcher;
    private TaskScheduler scheduler;
    /**
     * Fixed at construction by comparing the context's package name with a fixed engine package.
     * It decides whether module configs are updated in this process and whether events are
     * forwarded to another process.
     */
    private final boolean isAIEngineProcess;

    private EventRouter() {
        dispatcher = EventDispatcher.getInstance();
        scheduler = new TaskScheduler();
        // TrackerConfigImpl must already hold a context when getInstance is first called, because
        // its package name is read here.
        isAIEngineProcess = "com.vivo.aiengine".equals(TrackerConfigImpl.getInstance().getContext().getPackageName());
    }

    public void start() {
        scheduler.start();
    }

    public void stop() {
        scheduler.stop();
    }

    private static class InstanceHolder {
        private static final EventRouter INSTANCE = new EventRouter();
    }

    public static EventRouter getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void init() {
        initModules();
        LogUtil.i(TAG, "init: complete");
    }

    /**
     * 初始化已加载模块的配置与数据库，并启动调度任务
     */
    private void initModules() {
        List<String> otherModuleIds = ModuleIdManager.getOtherModuleIds();
        // Returns early when there are no non-built-in modules. This also skips built-in config
        // setup, the config update and scheduler.startAll.
        if (otherModuleIds.size() == 0) return;

        for (String moduleId : otherModuleIds) {
            ModuleInfo moduleInfo = ModuleIdManager.getModuleInfo(moduleId);
            if (moduleInfo == null) {
                continue;
            }
            // The module is already listed, and addModule ignores duplicate ids, so the call only
            // re-puts the same ModuleInfo before config and database setup.
            initModule(moduleInfo);
        }

        List<String> builtInModuleIds = ModuleIdManager.getBuiltInModuleIds();
        if (builtInModuleIds == null || builtInModuleIds.size() == 0) {
            // do nothing
        } else {
            for (String builtInModuleId : builtInModuleIds) {
                ModuleInfo moduleInfo = ModuleIdManager.getModuleInfo(builtInModuleId);
                if (moduleInfo == null) {
                    continue;
                }
                // Built-in modules get only config setup and no databases, and initDb would refuse
                // them anyway.
                ConfigCenter.getInstance().initConfig(moduleInfo);
            }
        }
        // AIEngine进程中更新模块配置
        if (isAIEngineProcess()) {
            ModuleConfigUpdater.getInstance().update();
        }

        // Runs only after the configs and databases above have been set up.
        scheduler.startAll();
    }

    public void initModule(ModuleInfo moduleInfo) {
        LogUtil.d(TAG, "initModule: " + moduleInfo.getModuleId());
        ModuleIdManager.addModule(moduleInfo);
        ConfigCenter.getInstance().initConfig(moduleInfo);
        initDb(moduleInfo.getModuleId());
    }

    public void initDb(String moduleId) {
        // Storage is set up in all three stores only for a legal, non-built-in id. Illegal or
        // built-in ids return without touching any store.
        if (!RuleUtil.isLegalModuleId(moduleId)) {
            LogUtil.w(TAG, "is invalid moduleId, not init db");
            return;
        }
        if (ModuleIdManager.isBuiltInModuleId(moduleId)) {
            LogUtil.w(TAG, "is init module, do not create db " + moduleId);
            return;
        }
        LogUtil.d(TAG, "init Db " + moduleId);
        com.vivo.vcodeimpl.singleevent.UploadManager.getInstance().initDb(moduleId);
        com.vivo.vcodeimpl.traceevent.UploadManager.getInstance().initDb(moduleId);
        DataEventStore.getInstance().initDb(moduleId);
    }

    public void onDataEvent(DataEvent event) {
        // Data events get no size check and no common params. Type 1 saves the event and wakes the
        // scheduler, and type 2 reports it immediately. Type 3, which means sync only, falls to
        // the default branch and is just logged, because forwarding exists only for single events.
        int reportType = getReportType(event.getModuleId(), event.getEventId());
        if (reportType == -1) {
            return;
        }
        switch (reportType) {
            case 1:
                handleDelayDataEvent(event);
                break;
            case 2:
                handleImmediateDataEvent(event);
                break;
            default:
                LogUtil.w(TAG, "onDataEvent not support reportType " + reportType);
        }
    }

    private void handleDelayDataEvent(DataEvent event) {
        dispatcher.dispatchDataDelayEvent(event);
        scheduler.notifyDelayEvent(event.getModuleId());
    }

    private void handleImmediateDataEvent(DataEvent event) {
        dispatcher.dispatchDataImmediateEvent(event);
    }

    /**
     * 按上报类型处理单条事件：延迟上报、实时上报或仅同步给AIEngine
     *
     * @param event
     */
    public void onSingleEvent(SingleEvent event) {
        // Types 1 and 2 share the same size check and param filling and differ only in how they
        // are dispatched. Either one forwards the event as well when its event config has the sync
        // switch on.
        int reportType = getReportType(event.getModuleId(), event.getEventId());
        if (reportType == -1) {
            return;
        }
        switch (reportType) {
            case 1:
                // Oversized params are discarded with quality reason 2 before common params are
                // added, so the size check covers only the params the caller supplied.
                if (ConfigUtils.isSizeExceeded(JsonMapUtils.getMapByteSize(event.getParams()))) {
                    LogUtil.e(TAG, "params length is oversize, event id:" + event.getEventId());
                    QualityManager.getInstance().onDiscard(event.getModuleId(), 2);
                    break;
                }
                // Params are added before dispatch because the queued runnable captures this same
                // event object.
                CommonParamsUtils.addAppParams(event);
                CommonParamsUtils.addCommonStatus(event);
                dispatcher.dispatchSingleDelayEvent(event);
                scheduler.notifyDelayEvent(event.getModuleId());

                // When no config has ever been fetched, getReportType still returns 1 but the
                // event config is null here, so the event is saved and not forwarded.
                ModuleConfig.EventConfig delayEventConfig = ConfigCenter.getInstance().getEventConfig(event.getModuleId(), event.getEventId());
                if (delayEventConfig != null && delayEventConfig.isSynSwitchOn()) {
                    handleSingleEventSync(event);
                }
                break;
            case 2:
                if (ConfigUtils.isSizeExceeded(JsonMapUtils.getMapByteSize(event.getParams()))) {
                    LogUtil.e(TAG, "params length is oversize, event id:" + event.getEventId());
                    QualityManager.getInstance().onDiscard(event.getModuleId(), 2);
                    break;
                }
                CommonParamsUtils.addAppParams(event);
                CommonParamsUtils.addCommonStatus(event);
                dispatcher.dispatchSingleImmediateEvent(event);
                ModuleConfig.EventConfig immediateEventConfig = ConfigCenter.getInstance().getEventConfig(event.getModuleId(), event.getEventId());
                if (immediateEventConfig != null && immediateEventConfig.isSynSwitchOn()) {
                    handleSingleEventSync(event);
                }
                break;
            case 3:
                // Type 3 comes only from a closed post switch with sync on. The event is forwarded
                // without a size check and without added params.
                handleSingleEventSync(event);
                break;
            default:
                LogUtil.w(TAG, "onSingleEvent not support reportType " + reportType);
        }
    }

    /**
     * 非AIEngine进程中将事件同步给AIEngine
     *
     * @param event
     */
    private void handleSingleEventSync(SingleEvent event) {
        // The flag is reset first, so in the engine process the event ends with needSync2AIE
        // false. Only other processes set it to true and send the event with all its params
        // through EventTransferManager.
        event.setNeedSync2AIE(false);
        if (isAIEngineProcess()) {
            return;
        }
        event.setNeedSync2AIE(true);
        EventTransferManager.getInstance().reportSingleEvent(event.getModuleId(), event.getEventId(),
                event.getStartTime(), event.getDuration(), event.getAllParams());
    }

    public boolean isAIEngineProcess() {
        return isAIEngineProcess;
    }

    public void onTraceEvent(TraceEvent event) {
        int reportType = getReportType(event.getModuleId(), event.getEventId());
        if (reportType == -1) {
            return;
        }
        switch (reportType) {
            case 1:
                // Trace events get no size check. Params are added to the TraceEvent before
                // buildTraceEntity copies its fields into a new entity, so this order is required.
                CommonParamsUtils.addAppParams(event);
                CommonParamsUtils.addCommonStatus(event);
                TraceEntity entity = buildTraceEntity(event);
                dispatcher.dispatchTraceDelayEvent(entity);
                scheduler.notifyDelayEvent(entity.getModuleId());
                break;
            case 2:
                // pierce_params 这里不判断是否为空,直接存入即可
                CommonParamsUtils.addAppParams(event);
                CommonParamsUtils.addCommonStatus(event);
                dispatcher.dispatchTraceImmediateEvent(buildTraceEntity(event));
                break;
            default:
                LogUtil.w(TAG, "onTraceEvent not support reportType " + reportType);
        }
    }

    /**
     * Only module id, event id, start time (as event time), params and pierce params are carried
     * over from the event.
     */
    private static TraceEntity buildTraceEntity(TraceEvent event) {
        TraceEntity entity = new TraceEntity();
        entity.setModuleId(event.getModuleId());
        entity.setEventId(event.getEventId());
        entity.setEventTime(event.getStartTime());
        entity.setParams(event.getParams());
        entity.setPierceParams(event.getPierceParams());
        return entity;
    }

    /**
     * @param eventId
     * @return -1: 丢弃, 1: 延迟上报, 2: 实时上报, 3: 仅同步给AIEngine
     */
    private int getReportType(String moduleId, String eventId) {
        // Each call first asks ConfigCenter to sync the module config with the server. If no
        // config was ever fetched, the event is saved as delay (1). If the module config is
        // missing, the event is dropped (-1). If the event config is missing, the result is 1 when
        // the config's module version differs from the ModuleInfo version code, and otherwise -1
        // with quality reason 11. If the post switch is closed, reason 12 is recorded and the
        // result is 3 when sync is on, else -1. If the post switch is open, realtime gives 2 and
        // anything else gives 1.
        ModuleInfo moduleInfo = ModuleIdManager.getModuleInfo(moduleId);
        ConfigCenter.getInstance().syncConfigFromServer(moduleInfo);
        boolean hasUpdated = ConfigCenter.getInstance().hasUpdatedConfig(moduleId);
        if (!hasUpdated) {
            LogUtil.i(TAG, "never updated config before, do save event as delay");
            return 1;
        }

        ModuleConfig moduleConfig = ConfigCenter.getInstance().getModuleConfig(moduleId);
        if (moduleConfig == null) {
            LogUtil.e(TAG, "getReportType config is null, abandon!");
            return -1;
        }
        ModuleConfig.EventConfig eventConfig = ConfigCenter.getInstance().getEventConfig(moduleId, eventId);
        if (eventConfig == null) {
            LogUtil.w(TAG, "eventConfig is null. eventId = " + eventId);
            // 模块版本与配置版本不一致时，可能是新增事件，先按延迟保存
            if (!TextUtils.equals(moduleConfig.getModuleVersion(), moduleInfo.getVersionCode())) {
                LogUtil.i(TAG, "may be new event, do save event as delay");
                return 1;
            } else {
                // eventConfig is null
                QualityManager.getInstance().onDiscard(moduleId, 11);
                return -1;
            }
        } else {
            if (!eventConfig.isPostSwitchOn()) {
                LogUtil.i(TAG, "event postSwitch close. eventId = " + eventId);
                QualityManager.getInstance().onDiscard(moduleId, 12);
                // For example, post off and sync on records discard reason 12, yet the event is
                // still forwarded by onSingleEvent.
                return eventConfig.isSynSwitchOn() ? 3 : -1;
            }
            return eventConfig.isRealtimePost() ? 2 : 1;
        }
    }

    /**
     * Only the trace and single event stores are cleared here, and DataEventStore is not touched.
     */
    public void deleteModuleData(String moduleId){
        com.vivo.vcodeimpl.traceevent.UploadManager.getInstance().deleteModuleData(moduleId);
        com.vivo.vcodeimpl.singleevent.UploadManager.getInstance().deleteModuleData(moduleId);
    }

    public void scheduleModuleTasks() {
        // The list is a snapshot copy, so modules added during the loop are not scheduled.
        List<String> otherModuleIds = ModuleIdManager.getOtherModuleIds();
        for (String moduleId : otherModuleIds) {
            LogUtil.d(TAG, "schedule " + moduleId + " task！");
            scheduler.schedule(moduleId);
            // Each module gets its scheduled task plus one immediate upload attempt, which is
            // skipped when there is no network.
            dispatcher.uploadModuleEvents(moduleId);
        }
    }

    public void release() {
        // The process's own module is flushed before the scheduler is cleared.
        dispatcher.reportModuleEvents();
        scheduler.clear();
    }

}
