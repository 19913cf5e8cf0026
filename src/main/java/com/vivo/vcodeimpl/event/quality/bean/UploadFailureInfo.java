/*
 * Counts upload attempts that failed or were not made, by cause, and serializes them under short
 * Gson keys; increment is the only way to change a count.
 */
package com.vivo.vcodeimpl.event.quality.bean;

import com.google.gson.annotations.SerializedName;
import com.vivo.vcodeimpl.event.quality.IIncrementation;

public class UploadFailureInfo implements IIncrementation {
    @SerializedName("n")
    private long mNotUploaded; // 未执行的上传
    @SerializedName("ne")
    private long mNetErr; // 网络故障
    @SerializedName("nnm")
    private long mNetNotMatch; // 网络不符合配置规则
    @SerializedName("af")
    private long mAuthenticationFail; // 鉴权失败
    @SerializedName("rl")
    private long mRateLimit; // 流量控制
    @SerializedName("ct")
    private long mCrypto; // 加解密标记异常
    @SerializedName("cm")
    private long mCompress; // 压缩标记异常
    @SerializedName("pi")
    private long mParamsIllegal; // 上传入参异常
    @SerializedName("u")
    private long mOthers; // 其它原因和未知原因

    @Override
    public boolean increment(int incrementationId, long incrementationValue) {
        switch (incrementationId) {
            case 0:
                mNotUploaded += incrementationValue;
                break;
            case 1:
                mNetErr += incrementationValue;
                break;
            case 2:
                mNetNotMatch += incrementationValue;
                break;
            case 3:
                mAuthenticationFail += incrementationValue;
                break;
            case 4:
                mRateLimit += incrementationValue;
                break;
            // From here the ids stop following field order: 5 is the catch-all mOthers, 6 is
            // compression, 7 is crypto and 8 is illegal parameters. For example, increment(7, 1)
            // raises mCrypto, not mCompress.
            case 5:
                mOthers += incrementationValue;
                break;
            case 6:
                mCompress += incrementationValue;
                break;
            case 7:
                mCrypto += incrementationValue;
                break;
            case 8:
                mParamsIllegal += incrementationValue;
                break;
            default:
                return false;
        }
        return true;
    }
}
