/*
 * Rule with priority 200 that finds email-like tokens in a segment and replaces each with the
 * masker's output.
 */
package com.vivo.vcodeimpl.desen.rule;

import com.vivo.vcodeimpl.desen.DesenText;
import com.vivo.vcodeimpl.desen.mask.Masker;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmailRule extends DesenRule {
    public EmailRule(Masker masker) {
        super(masker);
    }

    @Override
    public int getPriority() {
        return 200;
    }

    @Override
    protected List<DesenText.Replacement> findMatches(String text) {
        final Pattern pattern = Pattern.compile("([a-zA-Z0-9_-]+@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)+)".trim());
        final Matcher matcher = pattern.matcher(text);
        final List<DesenText.Replacement> matches = new ArrayList<>();
        while (matcher.find()) {
            matches.add(new DesenText.Replacement(matcher.start(), matcher.end(), masker.mask(matcher.group())));
        }
        return matches;
    }
}
