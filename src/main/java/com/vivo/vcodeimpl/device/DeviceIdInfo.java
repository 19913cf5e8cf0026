/*
 * Immutable pair of an advertising ID and its limit-tracking flag; the constructor is
 * package-private, so only this package creates instances.
 */
package com.vivo.vcodeimpl.device;

public final class DeviceIdInfo {
    private final String advertisingId;
    private final boolean limitTracking;

    DeviceIdInfo(String advertisingId, boolean limitTracking) {
        this.advertisingId = advertisingId;
        this.limitTracking = limitTracking;
    }

    /**
     * 获取Gaid
     */
    public String getAdvertisingId() {
        return advertisingId;
    }

    public boolean isLimitTracking() {
        return limitTracking;
    }
}
