/*
 * Masks a value according to the type string fixed at construction: emails keep the part from the
 * at sign, phone numbers keep four leading digits, ID cards and credit cards keep fixed prefixes,
 * and any other type turns every character into a star.
 */
package com.vivo.vcodeimpl.desen.mask;

import android.text.TextUtils;

/**
 * 根据程序内置的脱敏类型，进行数据脱敏
 */
public class TypedMasker extends Masker {
    private String type;

    /**
     * 构造函数
     *
     * @param type 内置脱敏类型
     */
    public TypedMasker(String type) {
        this.type = type;
    }

    @Override
    public String mask(String value) {
        // Null and empty values are returned unchanged for every type.
        if (TextUtils.isEmpty(value)) {
            return value;
        }
        switch (type) {
            case "email": {
                int atIndex = value.indexOf("@");
                if (atIndex != -1) {
                    String postfix = value.substring(atIndex, value.length());
                    value = "***" + postfix;
                }
                break;
            }
            case "phoneNum": {
                // +86,86
                String number = value;
                // Strips one leading plus and then a leading 86, so "+8613812345678" becomes
                // "13812345678" and masks to "1381********"; a bare 86 prefix is stripped too.
                if (value.startsWith("+")) {
                    number = value.substring(1, value.length());
                }
                if (number.startsWith("86")) {
                    number = number.substring(2, number.length());
                }
                value = number.substring(0, 4) + "********";
                break;
            }
            case "idCard": {
                // 15/18
                if (value.length() == 15) {
                    // A 15-character ID keeps its first 12 and its last character, with two stars
                    // between; an 18-character ID keeps 14, masks two, keeps the 17th and masks
                    // the last; other lengths pass through.
                    value = value.substring(0, 12) + "**" + value.charAt(14);
                } else if (value.length() == 18) {
                    value = value.substring(0, 14) + "**" + value.charAt(16) + "*";
                }
                break;
            }
            case "creditCard": {
                int len = value.length();
                // A 16-digit card keeps 6 digits and gets 10 stars; values of 6 characters or
                // fewer are unchanged.
                if (len > 6) {
                    value = value.substring(0, 6) + repeatStars(len - 6);
                }
                break;
            }
            default:
                value = repeatStars(value.length());
                break;
        }
        return value;
    }

    /**
     * 重复生成*
     */
    private String repeatStars(int len) {
        // Builds a string of len stars; zero or negative len gives the empty string.
        String result = "";
        for (int i = 0; i < len; i++) {
            result += "*";
        }
        return result;
    }
}
