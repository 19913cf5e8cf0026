/*
 * Handler for SDK levels O_MR1 and later, backed by SharedMemory. On the sending side,
 * createHolder allocates 10000 bytes and maps them read-write. writeToParcel writes a size int and
 * then the SharedMemory itself. On the receiving side, readFromParcel reads them back and maps the
 * region read-only. getData copies the mapped bytes into an array, and release unmaps and closes
 * the region.
 */
package com.vivo.vcodetransfer.ashmemholder;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.SharedMemory;
import android.system.ErrnoException;

import com.vivo.vcodetransfer.util.LogUtils;

import java.nio.ByteBuffer;

@SuppressLint("NewApi")
public class SharedMemoryHolder implements AshMemHandler {
    private static final String TAG = "VCode/AsmHolder/sm";

    private SharedMemory sharedMemory;
    /**
     * Read-write mapping on the creating side, read-only mapping on the receiving side; null if
     * mapping failed.
     */
    private ByteBuffer mappedBuffer;


    @Override
    public void readFromParcel(Parcel source) {
        // Size int is read only to stay in step with what writeToParcel writes.
        @SuppressWarnings("unused") final int size = source.readInt();
        sharedMemory = source.readParcelable(SharedMemory.class.getClassLoader());

        if (sharedMemory != null) {
            try {
                // If mapping fails, mappedBuffer stays null and getData returns null.
                mappedBuffer = sharedMemory.mapReadOnly();
            } catch (ErrnoException e) {
                LogUtils.logError(TAG, "read" + e);
            }
        }

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            dest.writeInt(10000);
            // The size is written before the SharedMemory, the order readFromParcel reads them.
            dest.writeParcelable(sharedMemory, flags);
        } catch (Exception e) {
            release();
            LogUtils.logError(TAG, "write" + e);
        }
    }

    @Override
    public void release() {
        // Unmaps before closing; both fields are then nulled, so a second call, such as from the
        // compat holder's finalize, does nothing.
        if (sharedMemory != null) {
            if (mappedBuffer != null) {
                SharedMemory.unmap(mappedBuffer);
            }
            sharedMemory.close();
            mappedBuffer = null;
            sharedMemory = null;
        }

    }

    @Override
    public byte[] getData() {
        byte[] data = null;
        if (sharedMemory != null && mappedBuffer != null) {
            // Copies the whole region, e.g. 10000 bytes for a holder from createHolder, using
            // absolute get(i) so the buffer's position does not move.
            data = new byte[sharedMemory.getSize()];
            final int len = data.length;
            for (int i = 0; i < len; i++) {
                data[i] = mappedBuffer.get(i);
            }
        }
        return data;
    }

    public static SharedMemoryHolder createHolder() {
        SharedMemoryHolder holder = new SharedMemoryHolder();
        try {
            holder.sharedMemory = SharedMemory.create(TAG, 10000);
            // If create or map throws, the holder is returned with whatever fields were already
            // set.
            holder.mappedBuffer = holder.sharedMemory.mapReadWrite();
        } catch (Exception e) {
            LogUtils.logError(TAG, "createHoldSharedMemoryType " + e);
        }
        return holder;
    }
}
