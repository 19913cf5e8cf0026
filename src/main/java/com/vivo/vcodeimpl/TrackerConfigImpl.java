/*
 * Acts as the process-wide configuration and startup point of the tracker. init brings up every
 * subsystem in a fixed order, initByComponent registers one extra SDK module, and the setters hold
 * the flags that TrackerImpl reads. The private constructor stores itself in sInstance, so
 * getInstance returns null until an instance has been built. The enable and auto-stat flags are
 * volatile so readers on other threads see setter writes; the session timeout and first-launch
 * list are plain fields.
 */
package com.vivo.vcodeimpl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.vivo.vcode.bean.ModuleInfo;
import com.vivo.vcode.interf.ITrackerConfig;
import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.TraceUtil;
import com.vivo.vcodecommon.logcat.LogUtil;
import com.vivo.vcodecommon.module.ModuleUtil;
import com.vivo.vcodeimpl.config.ConfigCenter;
import com.vivo.vcodeimpl.date.DateSyncManager;
import com.vivo.vcodeimpl.dispatch.EventRouter;
import com.vivo.vcodeimpl.dispatch.ModuleIdManager;
import com.vivo.vcodeimpl.event.alert.FuseManager;
import com.vivo.vcodeimpl.event.listener.EventListenerProvider;
import com.vivo.vcodeimpl.event.listener.FirstLaunchConfigListener;
import com.vivo.vcodeimpl.event.exception.JavaExceptionHandler;
import com.vivo.vcodeimpl.event.quality.QualityManager;
import com.vivo.vcodeimpl.event.session.duration.DurationEvent;
import com.vivo.vcodeimpl.identifier.EnvironmentManager;
import com.vivo.vcodeimpl.startup.StartupTaskRunner;
import com.vivo.vcodeimpl.monitor.ProcessMonitor;
import com.vivo.vcodeimpl.security.SecUtils;
import com.vivo.vcodeimpl.util.CommonParamsUtils;

import java.util.ArrayList;

@Keep
public final class TrackerConfigImpl implements ITrackerConfig {

    private static final String TAG = RuleUtil.genTag(TrackerConfigImpl.class);

    /**
     * The static field holds an object that keeps a Context, hence the lint suppression; it is
     * assigned only by the constructor.
     */
    @SuppressLint("StaticFieldLeak")
    private static TrackerConfigImpl sInstance;

    private final Context mContext;

    private final String mModuleId;

    /**
     * Comes from the EventListenerProvider singleton; setFirstLaunchEvent checks it for null
     * before use.
     */
    private final FirstLaunchConfigListener mFirstLaunchConfigListener;

    /**
     * Defaults to true; isActivityDurationAutoStatEnabled also reads it, so disabling the tracker
     * turns off auto duration stats as well.
     */
    private volatile boolean mTrackerEnabled = true;

    private volatile boolean mActivityDurationAutoStat = false;

    /**
     * Default is 30000 ms, that is 30 s; the setter stores any value without a range check,
     * including zero or negatives.
     */
    private long mSessionTimeoutMillis = 30000L;

    /**
     * Stays null until setFirstLaunchEvent receives a non-empty list; the caller's list reference
     * itself is kept.
     */
    private ArrayList<String> mFirstLaunchEvent;

    /**
     * Publishes this as sInstance before the other fields are set, and resolves the module id from
     * the context once.
     */
    private TrackerConfigImpl(Context context) {
        sInstance = this;
        mContext = context;
        mModuleId = ModuleUtil.getMyModuleId(mContext);
        mFirstLaunchConfigListener = EventListenerProvider.getInstance();
    }

    public static TrackerConfigImpl getInstance() {
        return sInstance;
    }

    @Override
    public void init(long sdkVersion, long implVersion, Context context) {
        TraceUtil.begin(TAG, "init");
        long start = System.currentTimeMillis();
        ConfigCenter.getInstance().init(context, true);
        JavaExceptionHandler.getInstance().init();
        long moduleIdStart = System.currentTimeMillis();
        ModuleIdManager.init();
        long moduleIdEnd = System.currentTimeMillis();
        LogUtil.i(TAG, "moduleId init cost = " + (moduleIdEnd - moduleIdStart));
        FuseManager.getInstance().init();
        DateSyncManager.getInstance().sync();
        SecUtils.init(context);
        EnvironmentManager.getInstance().init(context);
        CommonParamsUtils.init(sdkVersion, implVersion);
        ProcessMonitor.init(context);
        long coreStart = System.currentTimeMillis();
        EventRouter.getInstance().init();
        long coreEnd = System.currentTimeMillis();
        LogUtil.i(TAG, "core init cost = " + (coreEnd - coreStart));

        DurationEvent.getInstance().init();
        QualityManager.getInstance().init();
        // Startup tasks run last, after every other subsystem above has been initialized.
        StartupTaskRunner.getInstance().run();
        long end = System.currentTimeMillis();
        LogUtil.i(TAG, "init cost = " + (end - start));
        TraceUtil.end(TAG, "init");
    }

    @Override
    public void initByComponent(ModuleInfo moduleInfo) {
        if (moduleInfo != null && RuleUtil.isLegalModuleId(moduleInfo.getModuleId()) &&
                !TextUtils.isEmpty(moduleInfo.getVersionCode())) {
            if (ModuleIdManager.getReportType(moduleInfo.getModuleId()) != 5) {
                LogUtil.e(TAG, "module " + moduleInfo.getModuleId() +
                        " is not sdk module, plz use init()");
                return;
            }
            if (moduleInfo.getType() == 2) {
                LogUtil.e(TAG, "vcode sdk not support no-net sdk yet!");
                return;
            }
            // getOtherModuleIds may return null, so it is checked before contains.
            if (ModuleIdManager.getOtherModuleIds() != null &&
                    ModuleIdManager.getOtherModuleIds().contains(moduleInfo.getModuleId())) {
                LogUtil.i(TAG, "module " + moduleInfo.getModuleId() + " has init before!");
                return;
            }
            EventRouter.getInstance().initModule(moduleInfo);
        } else {
            LogUtil.e(TAG, "VCode core init module error! moduleInfo invalid!");
        }
    }


    public Context getContext() {
        return mContext;
    }

    public String getModuleId() {
        return mModuleId;
    }

    @Override
    public void setTrackerEnable(boolean enabled) {
        mTrackerEnabled = enabled;
    }

    public boolean isTrackerEnabled() {
        // Logs only when tracking is off, so enabled calls stay quiet.
        if (!mTrackerEnabled) {
            LogUtil.d(TAG, "isTrackerEnabled:" + mTrackerEnabled);
        }
        return mTrackerEnabled;
    }

    @Override
    public void setActivityDurationAutoStat(boolean enable) {
        mActivityDurationAutoStat = enable;
    }

    public boolean isActivityDurationAutoStatEnabled() {
        // Both flags must hold: auto stat on with the tracker disabled gives false.
        return mActivityDurationAutoStat && mTrackerEnabled;
    }

    @Override
    public long getSessionTimeoutMillis() {
        return mSessionTimeoutMillis;
    }

    /**
     * 单位ms
     *
     * @param mills ms
     */
    @Override
    public void setSessionTimeoutMillis(long mills) {
        mSessionTimeoutMillis = mills;
    }

    public ArrayList<String> getFirstLaunchEvent() {
        return mFirstLaunchEvent;
    }

    @Override
    public void setFirstLaunchEvent(ArrayList<String> eventIds) {
        // A null or empty list is logged and ignored, and the previously stored list is kept.
        if (eventIds != null && eventIds.size() > 0) {
            if (mFirstLaunchConfigListener != null) {
                // The listener is told about the new ids before the field is replaced.
                mFirstLaunchConfigListener.update(eventIds);
            }
            mFirstLaunchEvent = eventIds;
        } else {
            LogUtil.w(TAG, "setFirstLaunchEvent invalid params");
        }
    }

    @Override
    public boolean isFused() {
        return FuseManager.getInstance().isFusing();
    }
}
