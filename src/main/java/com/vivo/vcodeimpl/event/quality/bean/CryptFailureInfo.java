/*
 * Holds counters of cryptography failures by cause, serialized by Gson under the short keys of
 * each @SerializedName; increment is the only way to change them.
 */
package com.vivo.vcodeimpl.event.quality.bean;

import com.google.gson.annotations.SerializedName;
import com.vivo.vcodeimpl.event.quality.IIncrementation;

public class CryptFailureInfo implements IIncrementation {
    @SerializedName("gs")
    private long mGenRsa; // 生成RSA失败次数
    @SerializedName("ac")
    private long mAesCrypt; // aes加解密失败次数
    @SerializedName("rc")
    private long mRsaCrypt; // rsa加解密失败次数
    @SerializedName("ip")
    private long mInvalidParams; // 入参非法
    @SerializedName("np")
    private long mNoPermission; //没有权限
    @SerializedName("u")
    private long mOthers; // 其它失败

    @Override
    public boolean increment(int incrementationId, long incrementationValue) {
        switch (incrementationId) {
            case 0:
                mGenRsa += incrementationValue;
                break;
            case 1:
                mAesCrypt += incrementationValue;
                break;
            case 2:
                mRsaCrypt += incrementationValue;
                break;
            case 3:
                mInvalidParams += incrementationValue;
                break;
            case 4:
                mNoPermission += incrementationValue;
                break;
            case 5:
                mOthers += incrementationValue;
                break;
            default:
                return false;
        }
        return true;
    }
}
