/*
 * Maps a module name to a priority level using three name lists read from JSON under the keys F, N
 * and K. matchLevel checks F, then N, then K, so a module in several lists gets the level of the
 * first list that matches.
 */
package com.vivo.vcodeimpl.bean;

import com.google.gson.annotations.SerializedName;
import com.vivo.vcodeimpl.util.GsonUtils;

import java.util.List;

public class FilterList {

    @SerializedName("F")
    private List<String> listF;

    @SerializedName("K")
    private List<String> listK;

    @SerializedName("N")
    private List<String> listN;

    /**
     * 根据文件规则过滤.
     *
     * @param module 模块命名
     * @return 过滤规则优先级
     */
    public int matchLevel(String module) {
        // The lists are read while holding the object's lock. A null list is skipped, and a module
        // found in no list gives 0.
        synchronized (this) {
            if (null != listF && listF.contains(module)) {
                return 3;
            } else if (null != listN && listN.contains(module)) {
                // 隐私级别为2
                // 隐私
                return 2;
            } else if (null != listK && listK.contains(module)) {
                // 默认级别为1
                // 默认
                return 1;
            }
            return 0;
        }
    }

    @Override
    public String toString() {
        return GsonUtils.toJson(this);
    }
}
