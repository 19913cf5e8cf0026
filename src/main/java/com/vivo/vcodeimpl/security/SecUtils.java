package com.vivo.vcodeimpl.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.logcat.LogUtil;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts short texts (such as config param names) with AES/GCM/NoPadding under a 256-bit key of
 * this app. The key is made once and kept, Base64 text, in the SharedPreferences file
 * "vcode_security" under "key". The encrypted text is Base64 (no wrap) of a random 12-byte IV
 * followed by the cipher text and its 16-byte tag; anyone holding the app's key (in the same
 * process: this class) can make or read it.
 */
public final class SecUtils {
    private static final String TAG = RuleUtil.genTag(SecUtils.class);
    private static final String PREFS_NAME = "vcode_security";
    private static final String KEY_NAME = "key";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    /**
     * Written under init's lock but read without it by encryptData and decryptData. Volatile makes
     * a key set by init visible to them.
     */
    private static volatile SecretKey sKey;

    private SecUtils() {
    }

    /**
     * Loads the app's key, making and keeping a new one the first time.
     */
    public static synchronized void init(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String keyText = prefs.getString(KEY_NAME, null);
        try {
            // A new key is made only when none is stored. A stored value that is not valid Base64
            // throws, is logged, and leaves sKey unset.
            if (keyText == null) {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256);
                SecretKey key = generator.generateKey();
                // The key is kept before it is used, so texts encrypted in this run can be read in
                // later runs.
                prefs.edit().putString(KEY_NAME, Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP)).apply();
                sKey = key;
            } else {
                sKey = new SecretKeySpec(Base64.decode(keyText, Base64.NO_WRAP), "AES");
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "init key error", e);
        }
    }

    /**
     * Returns the encrypted text, or null when there is no key or encryption fails.
     */
    public static String encryptData(String data) {
        if (sKey == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV on every call keeps an IV from being reused under the key.
            // Encrypting the same text twice gives different outputs, so outputs cannot be
            // compared for equality.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, sKey, new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
            // For "abc": 3 cipher bytes plus the 16-byte tag make 19, plus the 12-byte IV make 31
            // bytes, which is 44 Base64 characters.
            byte[] out = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            LogUtil.e(TAG, "encryptData error", e);
            return null;
        }
    }

    /**
     * Returns the plain text, or null when there is no key or the text cannot be decrypted.
     */
    public static String decryptData(String data) {
        if (sKey == null) {
            return null;
        }
        try {
            // Null data, bad Base64 or text shorter than the IV throws and gives null.
            byte[] in = Base64.decode(data, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, sKey, new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
            // If the text was altered or made under another key, the tag check fails and the
            // method gives null.
            byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            LogUtil.w(TAG, "decryptData error " + e);
            return null;
        }
    }
}
