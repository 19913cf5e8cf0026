/*
 * Handler for SDK levels below O_MR1, backed by a MemoryFile. On the sending side, createHolder
 * allocates a 10000-byte MemoryFile. writeToParcel writes a size int and then a duplicate of the
 * file's descriptor. On the receiving side, readFromParcel keeps that descriptor, and getData
 * reads 10000 bytes through it. release closes whichever of the two resources this side holds.
 */
package com.vivo.vcodetransfer.ashmemholder;

import android.os.MemoryFile;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;

import com.vivo.vcodetransfer.util.CloseUtils;
import com.vivo.vcodetransfer.util.DebugFlags;
import com.vivo.vcodetransfer.util.LogUtils;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Method;

public class MemoryFileHolder implements AshMemHandler {
    private static final String TAG = "VCode/AsmHolder/mf";
    /**
     * Set only on the creating side by createHolder; stays null if creation fails.
     */
    private MemoryFile memoryFile;
    /**
     * Set only on the receiving side by readFromParcel.
     */
    private ParcelFileDescriptor parcelDescriptor;

    @Override
    public void readFromParcel(Parcel source) {
        // Size int written by writeToParcel, read only to keep the parcel position in step.
        @SuppressWarnings("unused") final int size = source.readInt();
        parcelDescriptor = source.readFileDescriptor();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelFileDescriptor memoryFileDescriptor = null;
        try {
            // MemoryFile.getFileDescriptor is not public API, so it is reached by reflection
            Method getFileDescriptorMethod = MemoryFile.class.getDeclaredMethod("getFileDescriptor");
            // The duplicate is closed in the finally block after it is written, leaving
            // memoryFile's own descriptor open.
            memoryFileDescriptor = ParcelFileDescriptor.dup((FileDescriptor) getFileDescriptorMethod.invoke(memoryFile));
            dest.writeInt(10000);
            dest.writeFileDescriptor(memoryFileDescriptor.getFileDescriptor());
        } catch (Exception e) {
            // On failure the holder's memory is released and the error logged; nothing is
            // rethrown, so the parcel may hold only part of the entry.
            release();
            LogUtils.logThrowable(TAG, "write error", e);
        } finally {
            CloseUtils.closeQuietly(TAG, memoryFileDescriptor);
        }
    }

    @Override
    public void release() {
        if (memoryFile != null) {
            memoryFile.close();
            memoryFile = null;
        }
        CloseUtils.closeQuietly(TAG, parcelDescriptor);
        parcelDescriptor = null;
    }

    @Override
    public byte[] getData() {
        // Always a 10000-byte buffer, the size createHolder allocates; it is returned even when mf
        // is null, and an IOException returns null instead.
        byte[] data = new byte[10000];
        try {
            MemoryFile mf = DebugFlags.openMemoryFile(parcelDescriptor.getFileDescriptor(), 10000, 1);
            if (mf != null)
                mf.readBytes(data, 0, 0, 10000);
        } catch (IOException e) {
            LogUtils.logError(TAG, "getAshMemData" + e);
            data = null;
        }
        return data;
    }

    /**
     * Creates a holder backed by a new MemoryFile.
     *
     * @return MemoryFileHolder
     */
    public static MemoryFileHolder createHolder() {
        MemoryFileHolder holder = new MemoryFileHolder();
        try {
            // If this throws, memoryFile stays null and the holder is still returned.
            holder.memoryFile = new MemoryFile(TAG, 10000);
        } catch (Exception e) {
            LogUtils.logError(TAG, "ErrnoException " + e);
        }
        return holder;
    }
}
