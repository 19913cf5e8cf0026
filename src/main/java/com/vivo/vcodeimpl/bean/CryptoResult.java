/*
 * Holds the result of one encryption as an encrypted key and encrypted data, both given to the
 * constructor.
 */
package com.vivo.vcodeimpl.bean;

import android.support.annotation.Keep;

/**
 * <p>Encryption result. </p>
 */
@Keep
public class CryptoResult {

    // 加密后的KEY
    private byte[] encryptedKey;

    // 加密后的上报数据
    private byte[] encryptedData;

    private int retCode;

    /**
     * Keeps the caller's array references without copying them, so later changes to those arrays
     * show through the getters.
     */
    public CryptoResult(byte[] encryptedKey, byte[] encryptedData) {
        this.encryptedKey = encryptedKey;
        this.encryptedData = encryptedData;
    }

    public byte[] getEncryptedKey() {
        return encryptedKey;
    }

    public byte[] getEncryptedData() {
        return encryptedData;
    }

    public int getRetCode() {
        return retCode;
    }
}
