/*
 * Strips keys from an event's parameter map when the event's configuration does not list them, if
 * that configuration enables checking. The event config comes from ConfigCenter, and the fixed
 * common keys are added to its allowed names. Unlisted keys are removed from the caller's map in
 * place, and the count removed is reported to QualityManager. The same map is returned only when
 * at least one key was removed; otherwise the result is null.
 */
package com.vivo.vcodeimpl.util;

import com.vivo.vcode.tests.TestUtil;
import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.logcat.LogUtil;
import com.vivo.vcodeimpl.config.ConfigCenter;
import com.vivo.vcodeimpl.config.ModuleConfig;
import com.vivo.vcodeimpl.event.quality.QualityManager;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 参数校验类
 */
public class ParamFilter {
    private static final String tag = RuleUtil.genTag(ParamFilter.class);
    /**
     * Keys accepted for every checked event, in addition to the event's configured parameter
     * names.
     */
    private static final String[] commonKeys = {
            "_app_package",
            "_app_version_code",
            "__vcode_fid",
            "uriId",
            "uuid",
            "_vcode_common_status"
    };

    public static Map<String, String> filterParams(String moduleId, String eventId, Map<String, String> param) {
        if (param == null) {
            return null;
        }

        ModuleConfig.EventConfig eventConfig = ConfigCenter.getInstance().getEventConfig(moduleId, eventId);
        if (eventConfig == null) {
            LogUtil.d(tag, "checkParams eventConfig == null");
            return null;
        }

        List<String> paramName = eventConfig.getParamsName();
        // Filtering runs only when the config supplies a name list and its check flag is set;
        // otherwise param is left untouched and the method returns null.
        if (paramName != null && eventConfig.isCheckFlag()) {
            for (int i = 0; i < commonKeys.length; i++) {
                // The common keys are appended to the list returned by getParamsName itself, not
                // to a copy made here.
                paramName.add(commonKeys[i]);
            }

            int deletedCount = 0;
            // Keys are removed through the key-set iterator so entries can be dropped while
            // walking the map; for example, keys {a, b, uuid} with allowed names [a] plus the
            // common keys leave {a, uuid} and deletedCount 1.
            Iterator<String> iterator = param.keySet().iterator();
            while (iterator.hasNext()) {
                if (!paramName.contains(iterator.next())) {
                    iterator.remove();
                    deletedCount++;
                }
            }
            if (deletedCount > 0) {
                if (TestUtil.isLogSensitiveTestMode()) {
                    LogUtil.d(tag, eventId + " params check delete: " + deletedCount);
                }
                QualityManager.getInstance().onParamFailed(moduleId, 0, deletedCount);
                return param;
            }
        }

        // Also reached when nothing was removed, so null does not by itself mean the input was
        // rejected.
        return null;
    }
}
