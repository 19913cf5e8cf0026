/*
 * Singleton that returns OAID, VAID and AAID through a provider chosen at init, and advertising ID
 * info fetched at most about hourly. init must run first: it sets the context and provider and
 * loads the previously saved IDs, which each getter returns when the provider yields nothing new.
 * A changed non-empty ID replaces the cache and is saved to preferences. ID collection must be
 * enabled in IdentifierConfig, and advertising info is returned only on overseas systems.
 */
package com.vivo.vcodeimpl.device;

import android.content.Context;
import android.text.TextUtils;

import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.SystemUtil;
import com.vivo.vcodecommon.logcat.LogUtil;
import com.vivo.vcodeimpl.config.IdentifierConfig;
import com.vivo.vcodeimpl.storage.prefs.IdPreferences;

import java.util.concurrent.atomic.AtomicInteger;

public class DeviceIdManager {
    private static final String logTag = RuleUtil.genTag(DeviceIdManager.class);
    /**
     * Starts at 0 so the first getIdInfo call fetches; it is also moved forward after three
     * failures to pause fetching.
     */
    private static long lastFetchTime = 0;
    /**
     * Reset only when it reaches three, not on success, so failures spread over time still add up.
     */
    private static AtomicInteger failureCount = new AtomicInteger(0);

    private DeviceIdManager() {
    }

    private static class InstanceHolder {
        private static final DeviceIdManager instance = new DeviceIdManager();
    }

    public static DeviceIdManager getInstance() {
        return InstanceHolder.instance;
    }

    private Context context;
    private IdProvider provider;
    private String cachedOaid;
    private String cachedVaid;
    private String cachedAaid;
    /**
     * Kept across calls and returned as is when a fetch fails or is skipped.
     */
    private static DeviceIdInfo cachedIdInfo;

    public void init(Context context) {
        this.context = context;
        // Uses MsaIdProvider when the JLibrary class can be loaded, otherwise the reflection-based
        // provider.
        if (isProviderPresent()) {
            provider = new MsaIdProvider();
        } else {
            provider = new ReflectIdProvider();
        }
        provider.init(context);
        cachedVaid = IdPreferences.INSTANCE.getVaid();
        cachedOaid = IdPreferences.INSTANCE.getOaid();
        cachedAaid = IdPreferences.INSTANCE.getAaid();
    }

    /**
     * 获得vaid
     */
    public String getVaid() {
        if (!IdentifierConfig.isIdCollectEnabled()) {
            return null;
        }
        String vaid = provider.getVaid();
        // Only a non-empty value that differs from the cache is stored, so a provider returning
        // null or "" keeps the last saved VAID.
        if (vaid != null && !TextUtils.isEmpty(vaid) && !cachedVaid.equals(vaid)) {
            cachedVaid = vaid;
            IdPreferences.INSTANCE.saveVaid(cachedVaid);
        }
        return cachedVaid;
    }

    /**
     * 获得oaid
     */
    public String getOaid() {
        if (!IdentifierConfig.isIdCollectEnabled()) {
            return null;
        }
        String oaid = provider.getOaid();
        if (oaid != null && !TextUtils.isEmpty(oaid) && !cachedOaid.equals(oaid)) {
            cachedOaid = oaid;
            IdPreferences.INSTANCE.saveOaid(cachedOaid);
        }
        return cachedOaid;
    }

    /**
     * 获得aaid
     */
    public String getAaid() {
        if (!IdentifierConfig.isIdCollectEnabled()) {
            return null;
        }
        String aaid = provider.getAaid();
        if (aaid != null && !TextUtils.isEmpty(aaid) && !cachedAaid.equals(aaid)) {
            cachedAaid = aaid;
            IdPreferences.INSTANCE.saveAaid(cachedAaid);
        }
        return cachedAaid;
    }

    /**
     * 获得gaid
     */
    public DeviceIdInfo getIdInfo() {
        if (!SystemUtil.isOversea() || !IdentifierConfig.isIdCollectEnabled()) {
            return null;
        }
        // Math.abs lets a clock set backwards also count as elapsed time; a refetch needs more
        // than 3,600,000 ms.
        long elapsed = Math.abs(System.currentTimeMillis() - lastFetchTime);
        // 缓存1小时
        if (elapsed > 1000 * 60 * 60) {
            try {
                DeviceIdInfo idInfo = GaidClient.fetchIdInfo(context);
                if (idInfo != null) {
                    cachedIdInfo = idInfo;
                    // Only a successful fetch restarts the hour; a null result leaves the time
                    // alone, so the next call retries.
                    lastFetchTime = System.currentTimeMillis();
                } else {
                    recordFailure();
                }
            } catch (Exception e) {
                LogUtil.e(logTag, "get gaid error! " + e);
                recordFailure();
            }
        }
        return cachedIdInfo;
    }

    /**
     * 累计3次无法获取到gaid后，1小时内不再请求
     */
    private void recordFailure() {
        // On the third failure lastFetchTime is set to now and the count cleared, so for the next
        // hour the cached info, possibly null, is returned without fetching.
        if (failureCount.incrementAndGet() >= 3) {
            // 1小时内不会再次获取
            lastFetchTime = System.currentTimeMillis();
            failureCount.set(0);
        }
    }

    /**
     * 检测识别器类库是否存在
     */
    private static boolean isProviderPresent() {
        try {
            return Class.forName("com.bun.miitmdid.core.JLibrary") != null;
        } catch (Exception e) {
            LogUtil.e(logTag, "JLibrary class not found");
            return false;
        }
    }
}
