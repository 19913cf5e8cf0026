/*
 * Rule with priority 500 that finds runs of 16 or 19 digits in a segment and replaces each with
 * the masker's output.
 */
package com.vivo.vcodeimpl.desen.rule;

import com.vivo.vcodeimpl.desen.DesenText;
import com.vivo.vcodeimpl.desen.mask.Masker;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BankCardRule extends DesenRule {
    public BankCardRule(Masker masker) {
        super(masker);
    }

    @Override
    public int getPriority() {
        return 500;
    }

    @Override
    protected List<DesenText.Replacement> findMatches(String text) {
        // The 19-digit branch is tried first; an 18-digit run matches only its first 16 digits,
        // and with no word boundaries digits inside longer numbers match too.
        final Pattern pattern = Pattern.compile("((\\d{19}|\\d{16}))".trim());
        final Matcher matcher = pattern.matcher(text);
        final List<DesenText.Replacement> matches = new ArrayList<>();
        while (matcher.find()) {
            matches.add(new DesenText.Replacement(matcher.start(), matcher.end(), masker.mask(matcher.group())));
        }
        return matches;
    }
}
