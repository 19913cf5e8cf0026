/*
 * Shared-memory backend that can be parcelled, read back, released and copied out.
 */
package com.vivo.vcodetransfer.ashmemholder;

import android.os.Parcel;

public interface AshMemHandler {
    void readFromParcel(Parcel source);

    void writeToParcel(Parcel dest, int flags);

    void release();

    byte[] getData();
}
