/*
 * Answers two device checks: whether a market-name system property is set, and whether the OS is
 * API level 29 or later.
 */
package com.vivo.vcodeimpl.util;

import android.os.Build;
import android.text.TextUtils;

import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.SystemUtil;

public class SystemCheckUtils {

    private static final String TAG = RuleUtil.genTag(SystemCheckUtils.class);

    /**
     * 系统设置里面是否有市场名称
     * @return 如果有市场名称，返回true,否则返回false
     */
    public static boolean hasMarketName() {
        // The property defaults to an empty string, so an unset property gives false.
        return !TextUtils.isEmpty(SystemUtil.getSystemProperties("ro.vivo.market.name", ""));
    }
    
    /**
     * 是否为10.0及以上版本系统
     */
    public static boolean isAndroid10OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }


}
