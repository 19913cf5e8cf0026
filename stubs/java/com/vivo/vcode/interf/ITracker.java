package com.vivo.vcode.interf;

import android.content.ComponentName;
import android.content.Context;
import android.webkit.WebView;

import com.vivo.vcode.bean.DataEvent;
import com.vivo.vcode.bean.SingleEvent;
import com.vivo.vcode.bean.TraceEvent;

/**
 * Stand-in for the SDK's ITracker interface (host code, not in this repo): the event calls the
 * SDK makes on the core's TrackerImpl.
 */
public interface ITracker {

    void registerWebview(WebView webView);

    void setUserTag(String userTag);

    void onExit();

    void onDataEvent(DataEvent dataEvent);

    void onSingleEvent(SingleEvent singleEvent);

    void onTraceEvent(TraceEvent traceEvent);

    void onAccountSignIn(String accountId, int uid, long vmsUid, long vmsUsrId, long timestamp);

    void onAccountSignOut(long timestamp, long vmsUid, long vmsUserId);

    void onResume(Context context, long curTimeMillis, long upTimeMillis);

    void onPause(Context context, long curTimeMillis, long upTimeMillis);

    void onResume(ComponentName componentName, long curTimeMillis, long upTimeMillis);

    void onPause(ComponentName componentName, long curTimeMillis, long upTimeMillis);

    void manualReport();

    void onKillProcess();
}
