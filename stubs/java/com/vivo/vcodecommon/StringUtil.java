package com.vivo.vcodecommon;

/**
 * Stand-in for the shared helper library's StringUtil (outside code, not in this repo).
 */
public final class StringUtil {

    private StringUtil() {
    }

    public static String concat(Object... parts) {
        StringBuilder builder = new StringBuilder();
        for (Object part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }

    /**
     * The int the text holds, or defaultValue when it is null or not an int.
     */
    public static int parse2Int(String text, int defaultValue) {
        if (text == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
