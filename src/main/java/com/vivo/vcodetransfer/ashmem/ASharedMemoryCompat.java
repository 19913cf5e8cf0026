package com.vivo.vcodetransfer.ashmem;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.MemoryFile;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.SharedMemory;
import android.support.annotation.Keep;

import com.vivo.vcodetransfer.util.CloseUtils;
import com.vivo.vcodetransfer.util.DebugFlags;
import com.vivo.vcodetransfer.util.LogUtils;

import java.io.FileDescriptor;
import java.nio.ByteBuffer;

/**
 * Carries a byte array through a parcel in shared memory, for data too large for the binder
 * buffer: the parcel holds only the length and the region's descriptor. SharedMemory from O_MR1,
 * MemoryFile below; writer and reader run on the same device, so both take the same branch.
 */
@Keep
@SuppressLint("NewApi")
public class ASharedMemoryCompat implements Parcelable {
    private static final String TAG = "VCode/AShMem";
    private static final String REGION_NAME = "vcode_data";

    private byte[] mData;

    public ASharedMemoryCompat() {
    }

    /**
     * Reads in the order writeToParcel writes: the length, then the region as a parcelable. On any
     * failure mData stays null, which getData reports.
     */
    private ASharedMemoryCompat(Parcel in) {
        int length = in.readInt();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            SharedMemory sharedMemory = in.readParcelable(SharedMemory.class.getClassLoader());
            if (sharedMemory == null) {
                return;
            }
            try {
                ByteBuffer buffer = sharedMemory.mapReadOnly();
                // The array takes the length from the parcel, which the writer also used as the
                // region's size, so get fills it exactly.
                byte[] data = new byte[length];
                buffer.get(data);
                // Unmapped before the finally closes the region, so no mapping outlives the
                // region's descriptor.
                SharedMemory.unmap(buffer);
                mData = data;
            } catch (Exception e) {
                LogUtils.logThrowable(TAG, "read shared memory error", e);
            } finally {
                CloseUtils.closeQuietly(TAG, sharedMemory);
            }
        } else {
            ParcelFileDescriptor pfd = in.readParcelable(ParcelFileDescriptor.class.getClassLoader());
            if (pfd == null) {
                return;
            }
            MemoryFile memoryFile = null;
            try {
                // Prot 1 opens the region read-only; the reader never writes to it.
                memoryFile = DebugFlags.openMemoryFile(pfd.getFileDescriptor(), length, 1);
                if (memoryFile != null) {
                    byte[] data = new byte[length];
                    // The arguments are the target array, the offset in the region, the offset in
                    // the array, and the count.
                    memoryFile.readBytes(data, 0, 0, length);
                    mData = data;
                }
            } catch (Exception e) {
                LogUtils.logThrowable(TAG, "read memory file error", e);
            } finally {
                if (memoryFile != null) {
                    memoryFile.close();
                }
                CloseUtils.closeQuietly(TAG, pfd);
            }
        }
    }

    public void setData(byte[] data) {
        mData = data;
    }

    /**
     * @return the bytes, or null when the region could not be read
     */
    public byte[] getData() {
        return mData;
    }

    @Override
    public int describeContents() {
        // The parcel carries a file descriptor, so this flag must be reported.
        return CONTENTS_FILE_DESCRIPTOR;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // setData must have been given a non-null array before the parcel is written.
        int length = mData.length;
        dest.writeInt(length);
        // The parcel takes its own copy of the region's descriptor, so the writer's is closed
        // once written.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            SharedMemory sharedMemory = null;
            try {
                sharedMemory = SharedMemory.create(REGION_NAME, length);
                ByteBuffer buffer = sharedMemory.mapReadWrite();
                buffer.put(mData);
                SharedMemory.unmap(buffer);
            } catch (Exception e) {
                LogUtils.logThrowable(TAG, "write shared memory error", e);
                // The half-made region is closed here so its descriptor is not leaked once the
                // reference is dropped.
                CloseUtils.closeQuietly(TAG, sharedMemory);
                sharedMemory = null;
            }
            // A region that could not be made is written as null; the reader then gets no data.
            dest.writeParcelable(sharedMemory, flags);
            CloseUtils.closeQuietly(TAG, sharedMemory);
        } else {
            MemoryFile memoryFile = null;
            ParcelFileDescriptor pfd = null;
            try {
                memoryFile = new MemoryFile(REGION_NAME, length);
                memoryFile.writeBytes(mData, 0, 0, length);
                // MemoryFile.getFileDescriptor is not public API below O_MR1, so it is reached
                // by reflection
                pfd = ParcelFileDescriptor.dup((FileDescriptor) MemoryFile.class
                        .getDeclaredMethod("getFileDescriptor").invoke(memoryFile));
            } catch (Exception e) {
                LogUtils.logThrowable(TAG, "write memory file error", e);
            }
            // A null pfd, after any failure above, is written as null, and the reader then gets no
            // data.
            dest.writeParcelable(pfd, flags);
            CloseUtils.closeQuietly(TAG, pfd);
            if (memoryFile != null) {
                // Closed only after the parcel holds its dup, so the region stays reachable
                // through that copy.
                memoryFile.close();
            }
        }
    }

    public static final Parcelable.Creator<ASharedMemoryCompat> CREATOR = new Parcelable.Creator<ASharedMemoryCompat>() {
        @Override
        public ASharedMemoryCompat createFromParcel(Parcel in) {
            return new ASharedMemoryCompat(in);
        }

        @Override
        public ASharedMemoryCompat[] newArray(int size) {
            return new ASharedMemoryCompat[size];
        }
    };
}
