package com.bun.miitmdid.core;

import com.bun.miitmdid.supplier.IdSupplier;

/**
 * Plain stand-in for the device-id SDK's IIdentifierListener (outside code, not in this repo):
 * told whether the device gives ids, with the supplier that reads them.
 */
public interface IIdentifierListener {

    void OnSupport(boolean supported, IdSupplier idSupplier);
}
