/*
 * Builds the param map of a sign-in or sign-out and routes both through one report step. That step
 * reads the app's module id from the tracker config at call time and hands the event to the
 * tracker as a single event. The singleton keeps no state of its own beyond constants, so calls
 * need no order.
 */
package com.vivo.vcodeimpl.event.account;

import com.vivo.vcode.bean.SingleEvent;
import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.logcat.LogUtil;
import com.vivo.vcodeimpl.TrackerConfigImpl;
import com.vivo.vcodeimpl.TrackerImpl;

import java.util.HashMap;

/**
 * Reports account sign-in and sign-out as single events of the app's own module, started at the
 * given time, with the ids as params.
 */
public final class AccountEventTracker {

    private static final String TAG = RuleUtil.genTag(AccountEventTracker.class);

    private static final String EVENT_SIGN_IN = "vcode_account_sign_in";
    private static final String EVENT_SIGN_OUT = "vcode_account_sign_out";

    private AccountEventTracker() {
    }

    private static class InstanceHolder {
        private static final AccountEventTracker INSTANCE = new AccountEventTracker();
    }

    public static AccountEventTracker getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * All four params are sent as strings: the numeric ids as their decimal text, and accountId as
     * given.
     */
    public void signIn(String accountId, int uid, long vmsUid, long vmsUsrId, long timestamp) {
        HashMap<String, String> params = new HashMap<>(4);
        params.put("account_id", accountId);
        params.put("uid", String.valueOf(uid));
        params.put("vms_uid", String.valueOf(vmsUid));
        params.put("vms_user_id", String.valueOf(vmsUsrId));
        report(EVENT_SIGN_IN, timestamp, params);
    }

    /**
     * Unlike signIn, the timestamp comes first here, and only the two vms ids are sent, with no
     * account id or uid.
     */
    public void signOut(long timestamp, long vmsUid, long vmsUserId) {
        HashMap<String, String> params = new HashMap<>(2);
        params.put("vms_uid", String.valueOf(vmsUid));
        params.put("vms_user_id", String.valueOf(vmsUserId));
        report(EVENT_SIGN_OUT, timestamp, params);
    }

    private void report(String eventId, long timestamp, HashMap<String, String> params) {
        // The module id is looked up on each report, not cached, so a later change in the tracker
        // config applies to the next event.
        String moduleId = TrackerConfigImpl.getInstance().getModuleId();
        LogUtil.d(TAG, "report " + eventId + " of " + moduleId);
        TrackerImpl.getInstance().onSingleEvent(new SingleEvent(moduleId, eventId, timestamp, 0, params));
    }
}
