/*
 * Counts discarded events, one counter per discard cause, serialized by Gson under the short keys
 * of each @SerializedName. increment is the only mutator: it maps a numeric reason id to a field
 * and reports whether the id was known.
 */
package com.vivo.vcodeimpl.event.quality.bean;

import com.google.gson.annotations.SerializedName;
import com.vivo.vcodeimpl.event.quality.IIncrementation;

/**
 * 数据丢弃信息
 */
public class DiscardInfo implements IIncrementation {
    @SerializedName("r")
    private long mReachSaveNumThreshold; // 磁盘缓存事件条数达到上限
    @SerializedName("n")
    private long mNoLeftSpace; // 空间不足丢弃事件
    @SerializedName("e")
    private long mEventSizeOverLimit; // 单条事件长度过大
    @SerializedName("de")
    private long mDbError; // 操作数据库抛出异常丢弃事件
    @SerializedName("rs")
    private long mReachStNumThreshold; // 磁盘缓存会话条数达到上限
    @SerializedName("fnp")
    private long mFileNoPermission; // 文件无权限丢弃
    @SerializedName("frm")
    private long mFileRetryMax; // 文件多次修改名称后失败达到上限丢弃
    @SerializedName("toof")
    private long mTooFrequently; // 事件频率太高,达到配置值,超过后丢弃
    @SerializedName("dtn")
    private long mGetDbError; // 获取数据库抛出异常丢弃
    @SerializedName("ecn")
    private long mEventConfigIsNull; // 事件规则缺失丢弃
    @SerializedName("eic")
    private long mEventIsClose; // 事件规则配置了close丢弃
    @SerializedName("u")
    private long mOthers; // 其它原因无法确定丢弃

    @Override
    public boolean increment(int incrementationId, long incrementationValue) {
        switch (incrementationId) {
            case 0:
                mReachSaveNumThreshold += incrementationValue;
                break;
            case 1:
                mNoLeftSpace += incrementationValue;
                break;
            case 2:
                mEventSizeOverLimit += incrementationValue;
                break;
            case 3:
                mDbError += incrementationValue;
                break;
            case 4:
                mReachStNumThreshold += incrementationValue;
                break;
            case 5:
                mFileNoPermission += incrementationValue;
                break;
            case 6:
                mFileRetryMax += incrementationValue;
                break;
            case 7:
                mTooFrequently += incrementationValue;
                break;
            // The ids are sparse: 0 to 7, 11, 12, 15 and 100 are handled, while 8 to 10, 13, 14
            // and everything else fall to default. For example, increment(15, 2) adds 2 to
            // mGetDbError, but increment(9, 2) returns false.
            case 15:
                mGetDbError += incrementationValue;
                break;
            case 11:
                mEventConfigIsNull += incrementationValue;
                break;
            case 12:
                mEventIsClose += incrementationValue;
                break;
            // Id 100 is the catch-all bucket for causes the caller cannot classify; an unknown id
            // does not land here but is rejected.
            case 100:
                mOthers += incrementationValue;
                break;
            default:
                return false;
        }
        return true;
    }
}
