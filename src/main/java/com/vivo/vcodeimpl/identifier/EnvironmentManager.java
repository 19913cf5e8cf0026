/*
 * Supplies the VAID, OAID, AAID and ad id info, and returns null on systems before Android 10.
 * init chooses an IdProvider by whether the JLibrary class can be loaded, then seeds the three ids
 * from PreferenceStores. Each id getter asks the provider for a fresh value. A non-empty value
 * that differs is stored and persisted; otherwise the last known value is returned. The ad id info
 * is returned only overseas and is reloaded through AdIdLoader at most once an hour, and repeated
 * failures also delay the next try.
 */
package com.vivo.vcodeimpl.identifier;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.SystemUtil;
import com.vivo.vcodecommon.logcat.LogUtil;
import com.vivo.vcodeimpl.device.AdIdLoader;
import com.vivo.vcodeimpl.device.DeviceIdInfo;
import com.vivo.vcodeimpl.storage.preference.PreferenceStores;
import com.vivo.vcodeimpl.util.SystemCheckUtils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 包装VAID、OAID、AAID、AD_ID
 * AD_ID: Google广告ID，仅海外使用 <br/>
 */
public class EnvironmentManager {

    private static final String TAG = RuleUtil.genTag(EnvironmentManager.class);

    /**
     * Shared time of the last successful ad id load, or of the third counted failure. Because it
     * starts at 0, the first call always loads.
     */
    private static long lastQueryTime = 0;
    /**
     * Counts failed loads since the last reset, and is reset to 0 on the third failure.
     */
    private static AtomicInteger failureCount = new AtomicInteger(0);

    private Context context;
    private IdProvider provider;

    private String vaid;
    private String oaid;
    private String aaid;
    /**
     * Last ad id info that loaded. It survives failures and is returned while the hour is still
     * running.
     */
    private static DeviceIdInfo cachedAdIdInfo;

    /**
     * Must run before any getter, since the getters use provider and the seeded ids.
     */
    public void init(Context context) {
        this.context = context;
        if (isJLibraryAvailable()) {
            provider = new MsaIdProvider();
        } else {
            provider = new VivoIdProvider();
        }
        provider.init(context);
        vaid = PreferenceStores.adIdStore.getVaid();
        oaid = PreferenceStores.adIdStore.getOaid();
        aaid = PreferenceStores.adIdStore.getAaid();
    }

    public String getVaid() {
        if (!SystemCheckUtils.isAndroid10OrLater()) {
            return null;
        }
        // A null or empty reply from the provider keeps the stored value, so a failed query does
        // not erase it.
        String latestVaid = provider.getVaid();
        if (latestVaid != null && !TextUtils.isEmpty(latestVaid) && !vaid.equals(latestVaid)) {
            vaid = latestVaid;
            PreferenceStores.adIdStore.setVaid(vaid);
        }
        return vaid;
    }

    public String getOaid() {
        if (!SystemCheckUtils.isAndroid10OrLater()) {
            return null;
        }
        String latestOaid = provider.getOaid();
        if (latestOaid != null && !TextUtils.isEmpty(latestOaid) && !oaid.equals(latestOaid)) {
            oaid = latestOaid;
            PreferenceStores.adIdStore.setOaid(oaid);
        }
        return oaid;
    }

    public String getAaid() {
        if (!SystemCheckUtils.isAndroid10OrLater()) {
            return null;
        }
        String latestAaid = provider.getAaid();
        if (latestAaid != null && !TextUtils.isEmpty(latestAaid) && !aaid.equals(latestAaid)) {
            aaid = latestAaid;
            PreferenceStores.adIdStore.setAaid(aaid);
        }
        return aaid;
    }

    public DeviceIdInfo getAdIdInfo() {
        // 只有海外用户用 gaid 上报，其余情况一律 null
        if (!SystemUtil.isOversea() || (!SystemCheckUtils.isAndroid10OrLater())) {
            return null;
        }

        // 先从缓存中获取 gaid
        // 缓存的有效期是 1小时
        if (Math.abs(System.currentTimeMillis() - lastQueryTime) > DateUtils.HOUR_IN_MILLIS) {
            try {
                DeviceIdInfo adIdInfo = AdIdLoader.load(context);
                if (adIdInfo != null) {
                    cachedAdIdInfo = adIdInfo;
                    lastQueryTime = System.currentTimeMillis();
                } else {
                    recordFailure();
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "get gaid error! " + e);
                recordFailure();
            }
        }
        return cachedAdIdInfo;
    }

    /**
     * Every third failure sets lastQueryTime as if a load had succeeded. The cached value, which
     * may be null, is then served for an hour instead of being retried on each call. Example: the
     * first two failures leave the next call free to retry, and the third starts the one-hour
     * wait.
     */
    private void recordFailure() {
        // 失败 3 次触发缓存广告 id 的逻辑
        if (failureCount.incrementAndGet() >= 3) {
            lastQueryTime = System.currentTimeMillis();
            failureCount.set(0);
        }
    }

    /**
     * Loading the class by name means a missing class only leads to the VivoIdProvider choice.
     */
    private static boolean isJLibraryAvailable() {
        boolean result;
        try {
            Class.forName("com.bun.miitmdid.core.JLibrary");
            result = true;
        } catch (Exception e) {
            LogUtil.e(TAG, "JLibrary class not found");
            result = false;
        }
        return result;
    }

    private static class InstanceHolder {
        private static final EnvironmentManager INSTANCE = new EnvironmentManager();
    }

    private EnvironmentManager() {
    }

    public static EnvironmentManager getInstance() {
        return InstanceHolder.INSTANCE;
    }
}
