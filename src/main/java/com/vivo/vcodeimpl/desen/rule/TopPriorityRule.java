/*
 * Rule with priority 1000 whose findMatches returns null, so applyRules skips every segment and
 * leaves the text unchanged.
 */
package com.vivo.vcodeimpl.desen.rule;

import com.vivo.vcodeimpl.desen.DesenText;
import com.vivo.vcodeimpl.desen.mask.Masker;

import java.util.List;

public class TopPriorityRule extends DesenRule {
    public TopPriorityRule(Masker masker) {
        super(masker);
    }

    @Override
    public int getPriority() {
        return 1000;
    }

    @Override
    protected List<DesenText.Replacement> findMatches(String text) {
        return null;
    }
}
