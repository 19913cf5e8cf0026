package com.bun.miitmdid.supplier;

/**
 * Plain stand-in for the device-id SDK's IdSupplier (outside code, not in this repo): the ids the
 * device's id service gives.
 */
public interface IdSupplier {

    boolean isSupported();

    String getOAID();

    String getVAID();

    String getAAID();

    /**
     * Lets go of the id service; the ids read before stay readable.
     */
    void shutDown();
}
