/*
 * Reads the VAID, OAID and AAID by reflection from IdentifierManager, each through a static method
 * that takes a Context. isSupported loads the class and its isSupported method lazily and caches
 * both in fields. Each getter first requires isEnabled and isSupported, then looks up and caches
 * its own method and invokes it with the Context from init. A getter returns null when disabled,
 * and an empty string when unsupported or when any reflection step fails.
 */
package com.vivo.vcodeimpl.identifier;

import android.content.Context;

import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.SystemUtil;
import com.vivo.vcodecommon.logcat.LogUtil;
import com.vivo.vcodeimpl.util.SystemCheckUtils;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

public class VivoIdProvider implements IdProvider {

    private static final String TAG = RuleUtil.genTag(VivoIdProvider.class);
    private Context context;
    private Class<?> identifierClass;
    private Method isSupportedMethod;
    private Method getVaidMethod;
    private Method getOaidMethod;
    private Method getAaidMethod;
    /**
     * Counts tries to load the class. Loading is tried while the count is 0 to 3, so there are at
     * most four tries, after which isSupported returns false at once.
     */
    private AtomicInteger loadAttempts = new AtomicInteger(0);

    @Override
    public void init(Context context) {
        this.context = context;
    }

    /**
     * Once found, the class is kept, so later calls only look up the method once and then invoke
     * it. Any failure is logged and the call returns false.
     */
    public boolean isSupported() {
        boolean isSupported = false;
        try {
            if (identifierClass == null) {
                if (loadAttempts.get() > 3) {
                    LogUtil.i(TAG, "not support identifier, because identifier not exsist");
                    return false;
                } else {
                    // The try is counted before forName, so a load that throws still uses it up.
                    loadAttempts.getAndIncrement();
                    identifierClass = Class
                            .forName("com.vivo.identifier.IdentifierManager");
                }
            }
            if (identifierClass != null && isSupportedMethod == null) {
                isSupportedMethod = identifierClass.getMethod("isSupported", Context.class);
            }
            if (isSupportedMethod != null) {
                // A static method is invoked with a null receiver, and the cast unboxes the
                // Boolean result.
                isSupported = (boolean) isSupportedMethod.invoke(null, context);
            }
        } catch (Exception e) {
            LogUtil.i(TAG, "getIsSupport failed " + e);
        }
        return isSupported;
    }

    @Override
    public String getVaid() {
        if (!VivoIdProvider.isEnabled()) {
            return null;
        }
        // An empty string is returned both when the id is unsupported and when it can't be read.
        // EnvironmentManager keeps its stored id for either.
        String idStr = "";
        if (this.isSupported()) {
            try {
                if (identifierClass != null) {
                    if (getVaidMethod == null) {
                        // The method is looked up once and then cached. A failed lookup throws, is
                        // logged, and is tried again on the next call.
                        getVaidMethod = identifierClass.getMethod("getVAID", Context.class);
                    }
                    if (getVaidMethod != null) {
                        idStr = (String) getVaidMethod.invoke(null, context);
                    }

                }
            } catch (Exception e) {
                LogUtil.i(TAG, "get vaid failed " + e);
            }
        }
        return idStr;
    }

    @Override
    public String getOaid() {
        if (!VivoIdProvider.isEnabled()) {
            return null;
        }
        String idStr = "";
        if (this.isSupported()) {
            try {
                if (identifierClass != null) {
                    if (getOaidMethod == null) {
                        getOaidMethod = identifierClass.getMethod("getOAID", Context.class);
                    }
                    if (getOaidMethod != null) {
                        idStr = (String) getOaidMethod.invoke(null, context);
                    }

                }
            } catch (Exception e) {
                LogUtil.i(TAG, "get oaid failed " + e);
            }
        }
        return idStr;
    }

    @Override
    public String getAaid() {
        if (!VivoIdProvider.isEnabled()) {
            return null;
        }
        String idStr = "";
        if (this.isSupported()) {
            try {
                if (identifierClass != null) {
                    if (getAaidMethod == null) {
                        getAaidMethod = identifierClass.getMethod("getAAID", Context.class);
                    }
                    if (getAaidMethod != null) {
                        idStr = (String) getAaidMethod.invoke(null, context);
                    }
                }
            } catch (Exception e) {
                LogUtil.i(TAG, "get aaid failed " + e);
            }
        }
        return idStr;
    }

    /**
     * True only when SystemCheckUtils reports a market name and SystemUtil does not report
     * oversea.
     */
    public static boolean isEnabled() {
        return SystemCheckUtils.hasMarketName() && !SystemUtil.isOversea();
    }

}
