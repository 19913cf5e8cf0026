/*
 * Holds a single counter, serialized as "ex", that increment raises only for id 0; every other id
 * returns false with no change.
 */
package com.vivo.vcodeimpl.event.quality.bean;

import com.google.gson.annotations.SerializedName;
import com.vivo.vcodeimpl.event.quality.IIncrementation;

public class ParamFailureInfo implements IIncrementation {
    @SerializedName("ex")
    private long mExtra; // 额外信息

    @Override
    public boolean increment(int incrementationId, long incrementationValue) {
        if (incrementationId == 0) {
            mExtra += incrementationValue;
            return true;
        } else {
            return false;
        }
    }
}
