package com.vivo.vcodeimpl.device;

import android.content.Context;

import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.logcat.LogUtil;

/**
 * Reads the Google advertising id through the Play services client, reached by reflection so there
 * is no compile-time dependency; null when the client is absent. Must not run on the main thread.
 */
public final class AdIdLoader {
    private static final String TAG = RuleUtil.genTag(AdIdLoader.class);

    private AdIdLoader() {
    }

    /**
     * Only a missing client class gives null. Any other reflection failure, including the client's
     * own error wrapped in InvocationTargetException, is thrown to the caller.
     */
    public static DeviceIdInfo load(Context context) throws Exception {
        Class<?> clientClass;
        try {
            clientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
        } catch (ClassNotFoundException e) {
            LogUtil.i(TAG, "AdvertisingIdClient class not found");
            return null;
        }
        Object info = clientClass.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
        String id = (String) info.getClass().getMethod("getId").invoke(info);
        // The Boolean result is unboxed, so a null return would throw NullPointerException.
        boolean limitTracking = (Boolean) info.getClass().getMethod("isLimitAdTrackingEnabled").invoke(info);
        return new DeviceIdInfo(id, limitTracking);
    }
}
