/*
 * Source of OAID, VAID and AAID strings; implementations get their Context through init before
 * being queried.
 */
package com.vivo.vcodeimpl.identifier;

import android.content.Context;

public interface IdProvider {
    /**
     * 初始化
     */
    void init(Context context);
    /**
     * 获得oaid
     */
    String getOaid();

    /**
     * 获得vaid
     */
    String getVaid();


    /**
     * 获得aaid
     */
    String getAaid();
}
