/*
 * Reads OAID, VAID and AAID by calling static methods of a class loaded by name through
 * reflection, caching the Class and each Method after the first lookup. Each getter returns null
 * when isAvailable fails, "" when the class reports no support or a call throws, and otherwise the
 * invoked method's result. isSupported caps how often loading the class is attempted and asks the
 * class on each call whether IDs are supported.
 */
package com.vivo.vcodeimpl.device;

import android.content.Context;

import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.SystemUtil;
import com.vivo.vcodecommon.logcat.LogUtil;
import com.vivo.vcodeimpl.config.IdentifierConfig;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

public class ReflectIdProvider implements IdProvider {
    private static final String logTag = RuleUtil.genTag(ReflectIdProvider.class);
    /**
     * Null until the class loads; afterwards it is never looked up again.
     */
    private Class<?> identifierClass;
    private Method isSupportedMethod;
    private Method getOaidMethod;
    private Method getVaidMethod;
    private Method getAaidMethod;
    private Context context;
    /**
     * Counts load attempts on this instance; it never resets.
     */
    private AtomicInteger failureCount = new AtomicInteger(0);

    @Override
    public void init(Context context) {
        // Only stores the context that every reflective call passes on.
        this.context = context;
    }

    @Override
    public String getOaid() {
        if (!isAvailable()) {
            return null;
        }
        String oaid = "";
        if (isSupported()) {
            try {
                if (identifierClass != null) {
                    if (getOaidMethod == null) {
                        getOaidMethod = identifierClass.getMethod("getOAID", Context.class);
                    }
                    if (getOaidMethod != null) {
                        // invoke with a null target calls the static method; a failing lookup,
                        // call or cast is caught and leaves "".
                        oaid = (String) getOaidMethod.invoke(null, context);
                    }
                }
            } catch (Exception e) {
                LogUtil.i(logTag, "get oaid failed " + e);
            }
        }
        return oaid;
    }

    @Override
    public String getVaid() {
        if (!isAvailable()) {
            return null;
        }
        String vaid = "";
        if (isSupported()) {
            try {
                if (identifierClass != null) {
                    if (getVaidMethod == null) {
                        getVaidMethod = identifierClass.getMethod("getVAID", Context.class);
                    }
                    if (getVaidMethod != null) {
                        vaid = (String) getVaidMethod.invoke(null, context);
                    }
                }
            } catch (Exception e) {
                LogUtil.i(logTag, "get vaid failed " + e);
            }
        }
        return vaid;
    }

    @Override
    public String getAaid() {
        if (!isAvailable()) {
            return null;
        }
        String aaid = "";
        if (isSupported()) {
            try {
                if (identifierClass != null) {
                    if (getAaidMethod == null) {
                        getAaidMethod = identifierClass.getMethod("getAAID", Context.class);
                    }
                    if (getAaidMethod != null) {
                        aaid = (String) getAaidMethod.invoke(null, context);
                    }
                }
            } catch (Exception e) {
                LogUtil.i(logTag, "get aaid failed " + e);
            }
        }
        return aaid;
    }

    public boolean isSupported() {
        try {
            if (identifierClass == null) {
                // The count is raised before each attempt and loading stops once it exceeds three:
                // counts 0 to 3 each allow a try, so at most four attempts are made.
                if (failureCount.get() > 3) {
                    LogUtil.i(logTag, "not support identifier, because identifier not exsist");
                    return false;
                }
                // 在加载前计数，加载失败的尝试也计入
                failureCount.getAndIncrement();
                identifierClass = Class.forName("com.vivo.identifier.IdentifierManager");
            }

            if (identifierClass != null && isSupportedMethod == null) {
                isSupportedMethod = identifierClass.getMethod("isSupported", Context.class);
            }

            // The support answer is not cached, so the class is asked again on every getter call.
            return isSupportedMethod != null ? (boolean) isSupportedMethod.invoke(null, context) : false;
        } catch (Exception e) {
            LogUtil.i(logTag, "getIsSupport failed " + e);
            return false;
        }
    }

    public static boolean isAvailable() {
        // Static check with no reflection: the identifier feature must be enabled and the system
        // not overseas.
        return IdentifierConfig.isIdentifierEnabled() && !SystemUtil.isOversea();
    }
}
