package com.vivo.vcodecommon;

import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import com.vivo.vcodecommon.logcat.LogUtil;

/**
 * Stand-in for the shared helper library's DeviceUtil (outside code, not in this repo): the SIM
 * cards in slots 1 and 2.
 */
public final class DeviceUtil {
    private static final String TAG = RuleUtil.genTag(DeviceUtil.class);

    private DeviceUtil() {
    }

    public static String getSimId1(Context context) {
        return getSimId(context, 0);
    }

    public static String getSimId2(Context context) {
        return getSimId(context, 1);
    }

    /**
     * The platform publishes no time a SIM card was put in, so there is none to give.
     */
    public static String getSimTime1(Context context) {
        return null;
    }

    public static String getSimTime2(Context context) {
        return null;
    }

    /**
     * The operator code (MCC and MNC) of the SIM in the slot, or null with no SIM there or without
     * the permission to read it.
     */
    private static String getSimId(Context context, int slotIndex) {
        SubscriptionManager sm = (SubscriptionManager) context.getSystemService(
                Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        if (sm == null) {
            return null;
        }
        try {
            SubscriptionInfo info = sm.getActiveSubscriptionInfoForSimSlotIndex(slotIndex);
            if (info == null || info.getMccString() == null || info.getMncString() == null) {
                return null;
            }
            return info.getMccString() + info.getMncString();
        } catch (SecurityException e) {
            LogUtil.w(TAG, "getSimId no permission " + e.getMessage());
            return null;
        }
    }
}
