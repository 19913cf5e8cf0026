/*
 * Tallies traffic by purpose together with a running total; QualityEventInfo keeps one instance
 * for mobile and one for wifi.
 */
package com.vivo.vcodeimpl.event.quality.bean;

import com.google.gson.annotations.SerializedName;
import com.vivo.vcodeimpl.event.quality.IIncrementation;

/**
 * 网络流量统计信息
 */
public class NetworkUsedInfo implements IIncrementation {
    @SerializedName("t")
    private long mTotal; // 总流量
    @SerializedName("u")
    private long mUpload; // 上传消耗流量
    @SerializedName("c")
    private long mConfig; // 拉取规则消耗流量
    @SerializedName("h")
    private long mHotfix; // 拉取补丁或修复消耗流量
    @SerializedName("f")
    private long mFile; // 文件流量
    @SerializedName("o")
    private long mOthers; // 其它原因消耗流量，无法归纳

    public long getTotal() {
        return mTotal;
    }

    public long getFile() {
        return mFile;
    }

    @Override
    public boolean increment(int incrementationId, long incrementationValue) {
        // The total is raised first and rolled back in default, so while changes go only through
        // increment, mTotal equals the sum of the five category fields. Example: increment(0, 100)
        // adds 100 to mUpload and mTotal; increment(9, 100) adds and then subtracts 100 and
        // returns false.
        mTotal += incrementationValue;
        switch (incrementationId) {
            case 0:
                mUpload += incrementationValue;
                break;
            case 1:
                mConfig += incrementationValue;
                break;
            case 2:
                mHotfix += incrementationValue;
                break;
            case 3:
                mOthers += incrementationValue;
                break;
            case 4:
                mFile += incrementationValue;
                break;
            default:
                mTotal -= incrementationValue; //回退总和
                return false;
        }
        return true;
    }
}
