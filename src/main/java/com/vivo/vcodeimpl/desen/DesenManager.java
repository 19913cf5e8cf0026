/*
 * Masks the values of an event's parameters whose keys start with "_s_", using rules taken from
 * the event's config. The public entry looks up the event config in ConfigCenter by module and
 * event id. When that config has a non-empty desensitize string, each qualifying value goes
 * through the private overloads. There the JSON config is turned into DesenRule objects through
 * DesenRuleRegistry, sorted by priority from high to low, and applied in turn to one DesenText.
 * Its result replaces the value, and the event's params are replaced by the edited copy.
 */
package com.vivo.vcodeimpl.desen;

import android.support.annotation.Keep;
import android.text.TextUtils;

import com.vivo.vcode.bean.SingleEvent;
import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.logcat.LogUtil;
import com.vivo.vcodeimpl.config.ConfigCenter;
import com.vivo.vcodeimpl.config.ModuleConfig;
import com.vivo.vcodeimpl.desen.rule.DesenRule;
import com.vivo.vcodeimpl.logging.EventLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@Keep
public class DesenManager {

    public static final String TAG = RuleUtil.genTag("DesenManager");

    /**
     * Holder idiom: the instance is built when InstanceHolder is first loaded, which the JVM does
     * once, on the first getInstance call.
     */
    private static class InstanceHolder {
        private static DesenManager INSTANCE = new DesenManager();
    }

    public static DesenManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private DesenManager() {
    }

    /**
     * Does nothing when the event has no params or no desensitize config. Otherwise the event gets
     * a new map in which every non-empty "_s_" value is masked, and all other entries are kept as
     * they were.
     */
    public void deSensitization(SingleEvent singleEvent) {
        Map<String, String> paramMap = singleEvent.getParams();
        if (paramMap == null) {
            return;
        }
        String moduleId = singleEvent.getModuleId();
        String eventId = singleEvent.getEventId();
        ModuleConfig.EventConfig eventConfig = ConfigCenter.getInstance().getEventConfig(moduleId, eventId);
        if (eventConfig != null && !TextUtils.isEmpty(eventConfig.getDesensitize())) {
            LogUtil.d(TAG, "do desen");
            // A copy is edited so that the original map is not changed. The put calls below only
            // overwrite keys that already exist, so iterating the key set stays valid.
            Map<String, String> tempMap = new HashMap<>(paramMap);
            for (String key : tempMap.keySet()) {
                if (key != null && key.startsWith("_s_")) {
                    String value = tempMap.get(key);
                    if (!TextUtils.isEmpty(value)) {
                        EventLog.log(TAG, key + " , before desen = " + value);
                        // The config string is parsed again for every qualifying key.
                        value = getInstance()
                                .deSensitization(value, eventConfig.getDesensitize());
                        EventLog.log(TAG, key + " , after desen = " + value);
                        tempMap.put(key, value);
                    }
                }
            }
            singleEvent.setParams(tempMap);
        }
    }

    /**
     * Parses the config and applies the rules, logging the time taken. When parsing fails the
     * rules are null, so the value comes back unchanged.
     */
    private String deSensitization(String paramStr, String desenConfig) {
        LogUtil.d(TAG, "deSensitization");
        long startTime = System.currentTimeMillis();
        //解析出脱敏规则
        List<DesenRule> rules = parseEntitiesByConfig(desenConfig);
        String result = deSensitization(paramStr, rules);
        long cost = System.currentTimeMillis() - startTime;
        LogUtil.i(TAG, "desen cost time = " + cost + " ms");
        return result;
    }

    /**
     * 将脱敏配置解析成 Rule 实体类
     *
     * @param desenConfig 脱敏配置
     * @return 返回所有的脱敏规则
     */
    private List<DesenRule> parseEntitiesByConfig(String desenConfig) {
        // Each top-level JSON key names a rule type, and its string value is that rule's setting.
        // Keys for which the registry returns null are dropped. Returns null for an empty config
        // or any JSON error, and an empty list when no key yields a rule.
        LogUtil.d(TAG, "parseEntitiesByConfig");
        if (TextUtils.isEmpty(desenConfig)) {
            return null;
        }
        try {
            JSONObject root = new JSONObject(desenConfig);
            List<DesenRule> rules = new ArrayList<>();
            for (Iterator<String> iterator = root.keys(); iterator.hasNext(); ) {
                String key = iterator.next();
                if (!TextUtils.isEmpty(key)) {
                    String value = root.optString(key);
                    DesenRule rule = DesenRuleRegistry.getInstance().createRule(key, value);
                    if (rule != null) {
                        rules.add(rule);
                    }
                }
            }
            // 根据 priority 去排序，值越大越靠前
            Collections.sort(rules, new Comparator<DesenRule>() {
                @Override
                public int compare(DesenRule rule1, DesenRule rule2) {
                    // Null rules sort last, and higher priority sorts first. For priorities 5 and
                    // 2, compare(5, 2) returns -1, so the rule with 5 is applied before the rule
                    // with 2.
                    if (rule1 == null || rule2 == null) {
                        return rule1 == null ? 1 : -1;
                    } else {
                        return rule1.getPriority() <= rule2.getPriority() ? 1 : -1;
                    }
                }
            });
            return rules;
        } catch (Exception e) {
            LogUtil.e(TAG, "parseEntitiesByConfig error", e);
        }
        return null;
    }

    /**
     * Every rule works on the same DesenText in sorted order, so a later rule sees the text as the
     * earlier ones left it. Empty input or no rules returns the input as it is. Any exception
     * while applying the rules also returns the original string, without masking.
     */
    private String deSensitization(String paramStr, List<DesenRule> rules) {
        if (TextUtils.isEmpty(paramStr)) {
            return paramStr;
        }
        if (rules == null || rules.size() == 0) {
            return paramStr;
        }
        try {
            DesenText desenText = new DesenText(paramStr);
            for (DesenRule rule : rules) {
                rule.applyRules(desenText);
            }
            return desenText.getResult();
        } catch (Exception e) {
            LogUtil.e(TAG, "desen error", e);
        }
        return paramStr;
    }

}
