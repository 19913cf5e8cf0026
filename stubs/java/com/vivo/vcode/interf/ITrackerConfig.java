package com.vivo.vcode.interf;

import android.content.Context;

import com.vivo.vcode.bean.ModuleInfo;

import java.util.ArrayList;

/**
 * Stand-in for the SDK's ITrackerConfig interface (host code, not in this repo): the set-up calls
 * the SDK makes on the core's TrackerConfigImpl.
 */
public interface ITrackerConfig {

    void init(long sdkVersion, long implVersion, Context context);

    void initByComponent(ModuleInfo moduleInfo);

    void setTrackerEnable(boolean enabled);

    void setActivityDurationAutoStat(boolean enable);

    long getSessionTimeoutMillis();

    void setSessionTimeoutMillis(long mills);

    void setFirstLaunchEvent(ArrayList<String> eventIds);

    boolean isFused();
}
