/*
 * Reads OAID, VAID and AAID from a supplier handed over by the SDK's listener callback. init
 * starts the SDK and marks the provider usable only when the start code is not one of the rejected
 * ones; getters return "" until both that flag and a supported supplier are present.
 */
package com.vivo.vcodeimpl.identifier;

import android.content.Context;

import com.bun.miitmdid.core.IIdentifierListener;
import com.bun.miitmdid.core.JLibrary;
import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.supplier.IdSupplier;
import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.logcat.LogUtil;

public class MsaIdProvider implements IdProvider {
    private static final String logTag = RuleUtil.genTag(MsaIdProvider.class);
    /**
     * Stays false when InitSdk throws, since code then remains -1.
     */
    private boolean initialized = false;
    private IdSupplier supplier;

    @Override
    public void init(Context context) {
        try {
            // Throwable is caught so a failing or missing library does not stop the SDK start
            // below.
            JLibrary.InitEntry(context);
        } catch (Throwable e) {
            LogUtil.e(logTag, e.toString());
        }
        int code = -1;
        try {
            LogUtil.i(logTag, "init msa sdk");
            code = MdidSdkHelper.InitSdk(context, true, new MsaListener());
        } catch (Throwable e) {
            LogUtil.e(logTag, e.toString());
        }
        LogUtil.i(logTag, "init msa code: " + code);
        if (code == -1 || code == 1008611 || code == 1008612 || code == 1008613 || code == 1008615) {
            // if bad code, disable getids method
            initialized = false;
        } else {
            initialized = true;
        }
    }

    public boolean isSupported() {
        if (supplier != null && initialized) {
            return supplier.isSupported();
        }
        return false;
    }

    @Override
    public String getOaid() {
        return isSupported() ? supplier.getOAID() : "";
    }

    @Override
    public String getVaid() {
        return isSupported() ? supplier.getVAID() : "";
    }

    @Override
    public String getAaid() {
        return isSupported() ? supplier.getAAID() : "";
    }

    class MsaListener implements IIdentifierListener {
        @Override
        public void OnSupport(boolean supported, IdSupplier idSupplier) {
            // May store null, which isSupported checks before any getter reads from the supplier.
            supplier = idSupplier;
            if (idSupplier != null) {
                idSupplier.shutDown();
            }
        }
    }
}
