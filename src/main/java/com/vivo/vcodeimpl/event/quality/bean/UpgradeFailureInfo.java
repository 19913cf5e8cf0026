/*
 * Counts upgrade outcomes by cause, serialized under short Gson keys; increment maps a sparse set
 * of ids to the eight fields.
 */
package com.vivo.vcodeimpl.event.quality.bean;

import com.google.gson.annotations.SerializedName;
import com.vivo.vcodeimpl.event.quality.IIncrementation;

public class UpgradeFailureInfo implements IIncrementation {
    @SerializedName("s")
    private long mSuccess; // 成功
    @SerializedName("n")
    private long mNoLeftSpace; // 空间不足
    @SerializedName("cf")
    private long mCheckUpgradeFail; // 检查升级失败
    @SerializedName("df")
    private long mDownloadFail; // 下载失败
    @SerializedName("v")
    private long mVerifyFail; // sdk补丁包校验失败
    @SerializedName("g")
    private long mGetLockFail; // 获取热更新工作状态和文件锁失败
    @SerializedName("um")
    private long mUpgradeMsgErr; // 升级消息存储异常
    @SerializedName("dc")
    private long mDownloadCancel; // 下载取消

    @Override
    public boolean increment(int incrementationId, long incrementationValue) {
        // Only ids 0, 2, 4, 5, 7, 8, 9 and 11 are handled; 1, 3, 6, 10 and any other id return
        // false. The mapping does not follow field order: id 4 goes to mUpgradeMsgErr and id 5 to
        // mCheckUpgradeFail.
        switch (incrementationId) {
            case 0:
                mSuccess += incrementationValue;
                break;
            case 2:
                mNoLeftSpace += incrementationValue;
                break;
            case 4:
                mUpgradeMsgErr += incrementationValue;
                break;
            case 5:
                mCheckUpgradeFail += incrementationValue;
                break;
            case 7:
                mDownloadCancel += incrementationValue;
                break;
            case 8:
                mDownloadFail += incrementationValue;
                break;
            case 9:
                mVerifyFail += incrementationValue;
                break;
            case 11:
                mGetLockFail += incrementationValue;
                break;
            default:
                return false;
        }

        return true;
    }
}
