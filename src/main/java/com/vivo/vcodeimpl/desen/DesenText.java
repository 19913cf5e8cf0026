package com.vivo.vcodeimpl.desen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A value being desensitised. Rules search the segments, the parts of the original text not yet
 * replaced, and replace ranges given in original-text positions; a replaced range leaves the
 * segments, so later rules never match masked text. getResult applies every replacement.
 */
public class DesenText {
    private final String text;
    private final List<Segment> segments = new ArrayList<>();
    private final List<Replacement> replacements = new ArrayList<>();

    public DesenText(String text) {
        this.text = text;
        // The whole text starts as one segment at offset 0. An empty text gives a single empty
        // segment.
        segments.add(new Segment(text, 0));
    }

    public List<Segment> getSegments() {
        return segments;
    }

    /**
     * Replaces [start, end) of the original text with value. A range that is not inside one
     * segment (it overlaps a range already replaced) is ignored.
     */
    public void replace(int start, int end, String value) {
        for (int i = 0; i < segments.size(); i++) {
            Segment segment = segments.get(i);
            int segmentEnd = segment.offset + segment.text.length();
            // For example, with "abcdef" as one segment [0, 6), replace(2, 4, "*") leaves the
            // segments "ab"@0 and "ef"@4. A later replace(1, 3) spans both, so no segment holds it
            // and it is dropped.
            if (start >= segment.offset && end <= segmentEnd) {
                segments.remove(i);
                if (end < segmentEnd) {
                    // The right part is inserted at i first. Inserting the left part at i then
                    // pushes it to i + 1, which keeps the segments in offset order.
                    segments.add(i, new Segment(text.substring(end, segmentEnd), end));
                }
                if (start > segment.offset) {
                    segments.add(i, new Segment(text.substring(segment.offset, start), segment.offset));
                }
                replacements.add(new Replacement(start, end, value));
                return;
            }
        }
    }

    public String getResult() {
        // Rules add replacements in any order, so they are sorted by start. Each replacement came
        // from inside one segment, so none overlap and position never passes r.start.
        List<Replacement> sorted = new ArrayList<>(replacements);
        Collections.sort(sorted, new Comparator<Replacement>() {
            @Override
            public int compare(Replacement r1, Replacement r2) {
                return Integer.compare(r1.start, r2.start);
            }
        });
        StringBuilder sb = new StringBuilder();
        int position = 0;
        for (Replacement r : sorted) {
            sb.append(text, position, r.start).append(r.value);
            position = r.end;
        }
        // The text after the last replacement is kept as it is. With no replacements the result
        // equals the original text.
        sb.append(text, position, text.length());
        return sb.toString();
    }

    /**
     * A part of the original text not yet replaced, starting at offset.
     */
    public static class Segment {
        public final String text;
        public final int offset;

        public Segment(String text, int offset) {
            this.text = text;
            this.offset = offset;
        }
    }

    /**
     * The range [start, end) and the text that replaces it.
     */
    public static class Replacement {
        public final int start;
        public final int end;
        public final String value;

        public Replacement(int start, int end, String value) {
            this.start = start;
            this.end = end;
            this.value = value;
        }
    }
}
