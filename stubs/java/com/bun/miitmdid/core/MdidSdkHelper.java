package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.supplier.IdSupplier;

/**
 * Plain stand-in for the device-id SDK's MdidSdkHelper (outside code, not in this repo). The device
 * service it would ask is stood in for by the static fields below, which a test or host sets; by
 * default the device gives no ids.
 */
public final class MdidSdkHelper {
    public static volatile boolean supported = false;
    public static volatile String oaid;
    public static volatile String vaid;
    public static volatile String aaid;

    private MdidSdkHelper() {
    }

    /**
     * Reads the ids now and hands them to the listener before returning 0, the code of success.
     */
    public static int InitSdk(Context context, boolean logOn, IIdentifierListener listener) {
        final boolean isSupported = supported;
        final String oaidNow = oaid;
        final String vaidNow = vaid;
        final String aaidNow = aaid;
        listener.OnSupport(isSupported, new IdSupplier() {
            @Override
            public boolean isSupported() {
                return isSupported;
            }

            @Override
            public String getOAID() {
                return oaidNow;
            }

            @Override
            public String getVAID() {
                return vaidNow;
            }

            @Override
            public String getAAID() {
                return aaidNow;
            }

            @Override
            public void shutDown() {
            }
        });
        return 0;
    }
}
