/*
 * Base for rules that find sensitive spans in each segment of a DesenText and write the masker's
 * output over them; subclasses supply the matching and a priority.
 */
package com.vivo.vcodeimpl.desen.rule;

import android.text.TextUtils;

import com.vivo.vcodeimpl.desen.DesenText;
import com.vivo.vcodeimpl.desen.mask.Masker;

import java.util.ArrayList;
import java.util.List;

public abstract class DesenRule {
    protected Masker masker;

    public DesenRule(Masker masker) {
        this.masker = masker;
    }

    /**
     * 对各文本片段应用本规则，并将匹配内容替换为脱敏结果
     *
     * @param desenText 待脱敏的文本
     */
    public void applyRules(DesenText desenText) {
        if (desenText == null) {
            return;
        }
        List<DesenText.Segment> segments = desenText.getSegments();
        if (segments == null || segments.size() == 0) {
            return;
        }
        // Loops over a copy, so it sees only the segments present when the call started.
        List<DesenText.Segment> temp = new ArrayList<>(segments);
        for (DesenText.Segment segment : temp) {
            if (segment == null || TextUtils.isEmpty(segment.text)) {
                continue;
            }
            List<DesenText.Replacement> matches = findMatches(segment.text);
            if (matches == null || matches.size() == 0) {
                continue;
            }
            for (DesenText.Replacement r : matches) {
                if (r != null) {
                    // 匹配位置加上片段偏移
                    int start = r.start + segment.offset;
                    int end = r.end + segment.offset;
                    desenText.replace(start, end, r.value);
                }
            }
        }
    }

    public abstract int getPriority();

    /**
     * Returns spans relative to the given text; null or an empty list means nothing is replaced.
     */
    protected abstract List<DesenText.Replacement> findMatches(String text);
}
