/*
 * Masker that discards any input, null included, and always returns the empty string.
 */
package com.vivo.vcodeimpl.desen.mask;

/**
 * 空字符串脱敏
 */
public class EmptyMasker extends Masker {

    @Override
    public String mask(String value) {
        return "";
    }
}
