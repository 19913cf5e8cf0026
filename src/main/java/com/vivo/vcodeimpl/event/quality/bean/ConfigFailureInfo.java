/*
 * Holds counters of configuration-fetch outcomes, one per cause, which Gson writes under the short
 * keys of each @SerializedName. The only way to change them is increment, whose id picks the
 * field.
 */
package com.vivo.vcodeimpl.event.quality.bean;

import com.google.gson.annotations.SerializedName;
import com.vivo.vcodeimpl.event.quality.IIncrementation;

public class ConfigFailureInfo implements IIncrementation {
    @SerializedName("s")
    private long mSuccess; // 成功
    @SerializedName("s5")
    private long mSrv500; // 服务器异常
    @SerializedName("s4")
    private long mSrv400; // 请求错误
    @SerializedName("sr")
    private long mSrv501; // 服务器处于流量控制期间
    @SerializedName("sd")
    private long mServerDataError; // 服务器下发的数据解析错误
    @SerializedName("dp")
    private long mDataParse; // 客户端拉取成功，但解析异常
    @SerializedName("cf")
    private long mConnectFail; // 网络错误连接失败
    @SerializedName("u")
    private long mOthers; // 其它错误

    @Override
    public boolean increment(int incrementationId, long incrementationValue) {
        switch (incrementationId) {
            case 0:
                mSuccess += incrementationValue;
                break;
            case 1:
                mSrv500 += incrementationValue;
                break;
            case 2:
                mSrv400 += incrementationValue;
                break;
            // The switch matches on value, so placing this case between 2 and 3 changes nothing;
            // only id 7 reaches mSrv501.
            case 7:
                mSrv501 += incrementationValue;
                break;
            case 3:
                mServerDataError += incrementationValue;
                break;
            case 4:
                mDataParse += incrementationValue;
                break;
            case 5:
                mConnectFail += incrementationValue;
                break;
            case 6:
                mOthers += incrementationValue;
                break;
            default:
                return false;
        }
        return true;
    }
}
