/*
 * Rule with priority 800 whose findMatches returns null, so applyRules skips every segment and
 * leaves the text unchanged.
 */
package com.vivo.vcodeimpl.desen.rule;

import com.vivo.vcodeimpl.desen.DesenText;
import com.vivo.vcodeimpl.desen.mask.Masker;

import java.util.List;

public class HighPriorityRule extends DesenRule {
    public HighPriorityRule(Masker masker) {
        super(masker);
    }

    @Override
    public int getPriority() {
        return 800;
    }

    @Override
    protected List<DesenText.Replacement> findMatches(String text) {
        return null;
    }
}
