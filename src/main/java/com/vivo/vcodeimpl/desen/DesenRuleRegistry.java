package com.vivo.vcodeimpl.desen;

import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.logcat.LogUtil;
import com.vivo.vcodeimpl.desen.mask.EmptyMasker;
import com.vivo.vcodeimpl.desen.mask.Masker;
import com.vivo.vcodeimpl.desen.mask.TypedMasker;
import com.vivo.vcodeimpl.desen.rule.BankCardRule;
import com.vivo.vcodeimpl.desen.rule.DesenRule;
import com.vivo.vcodeimpl.desen.rule.EmailRule;
import com.vivo.vcodeimpl.desen.rule.HighPriorityRule;
import com.vivo.vcodeimpl.desen.rule.LowPriorityRule;
import com.vivo.vcodeimpl.desen.rule.TopPriorityRule;

/**
 * Builds the rule of one entry of an event's desensitize config, e.g.
 * {"email":"email","bankCard":"creditCard"}: the key names the rule ("email", "bankCard", "top",
 * "high", "low"), the value its masker ("empty" removes the match, any other value is a
 * {@link TypedMasker} type).
 */
public class DesenRuleRegistry {
    private static final String TAG = RuleUtil.genTag(DesenRuleRegistry.class);

    private static class InstanceHolder {
        private static final DesenRuleRegistry INSTANCE = new DesenRuleRegistry();
    }

    private DesenRuleRegistry() {
    }

    public static DesenRuleRegistry getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * @return the rule, or null for an unknown key
     */
    public DesenRule createRule(String key, String value) {
        // A null value is not "empty", so it reaches TypedMasker as the type. The masker is built
        // before the key is checked, so an unknown key still builds one.
        Masker masker = "empty".equals(value) ? new EmptyMasker() : new TypedMasker(value);
        // A null key makes the String switch throw NullPointerException before any case is tried.
        switch (key) {
            case "email":
                return new EmailRule(masker);
            case "bankCard":
                return new BankCardRule(masker);
            case "top":
                return new TopPriorityRule(masker);
            case "high":
                return new HighPriorityRule(masker);
            case "low":
                return new LowPriorityRule(masker);
            default:
                // The key is logged so that a misspelt config entry can be found.
                LogUtil.w(TAG, "unknown desen rule: " + key);
                // Callers get null here and must skip the entry.
                return null;
        }
    }
}
