/*
 * Wraps one of two shared-memory handlers in a Parcelable so a memory region can be passed through
 * a Parcel. On SDK level O_MR1 and later, createAshMem picks SharedMemoryHolder; on older levels
 * it picks MemoryFileHolder. writeToParcel writes an int type tag and then hands the rest of the
 * parcel to the handler. The reading constructor reads that tag to choose which handler to build,
 * then lets it read the rest. The sender wraps the handler from createAshMem with
 * createAshMemCompat, and the receiver gets its bytes through getAshMemData. release, which
 * finalize also calls, frees the memory.
 */
package com.vivo.vcodetransfer.ashmemholder;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;

import com.vivo.vcodetransfer.util.LogUtils;

/**
 * Parcelable compat and Share memory class.
 */
@Keep
public class ASharedMemoryHolderCompat implements Parcelable {

    private static final String TAG = "VCode/AsmHolder";

    /**
     * Set by createAshMemCompat on the sending side or chosen from the type tag on the receiving
     * side; an unknown tag leaves it null.
     */
    private AshMemHandler mAshMem;
    private static final int TYPE_FILE_DESCRIPTOR = 0;
    private static final int TYPE_SHARED_MEMORY = 1;


    private ASharedMemoryHolderCompat() {
    }

    private ASharedMemoryHolderCompat(Parcel in) {
        // The tag must be the first int, in the order writeToParcel writes it; for example, 1
        // selects SharedMemoryHolder.
        int typeAshMem = in.readInt();
        LogUtils.log(TAG, "create:" + in + "[type=" + typeAshMem + "]");
        switch (typeAshMem) {
            case TYPE_FILE_DESCRIPTOR:
                mAshMem = new MemoryFileHolder();
                break;
            case TYPE_SHARED_MEMORY:
                mAshMem = new SharedMemoryHolder();
                break;
            default:
                LogUtils.logError(TAG, "ASharedMemoryCompat invalid type");
                return;
        }

        // Delegates the rest of the parcel to the chosen handler, which reads its own size int and
        // memory object.
        mAshMem.readFromParcel(in);

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The tag follows the running SDK level, the same test createAshMem uses to pick the
        // handler.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            dest.writeInt(TYPE_SHARED_MEMORY);
        } else {
            dest.writeInt(TYPE_FILE_DESCRIPTOR);
        }
        mAshMem.writeToParcel(dest, flags);
    }

    public void release() {
        if (mAshMem != null)
            mAshMem.release();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Frees the memory when the holder is collected, in case release was not called earlier;
        // release itself skips a null handler.
        release();
        LogUtils.log(TAG, "finalize");
    }

    public byte[] getAshMemData() {
        return mAshMem.getData();
    }

    /**
     * Create ASharedMemoryCompat from a handler made by {@link com.vivo.vcodetransfer.ashmemholder.ASharedMemoryHolderCompat#createAshMem()}
     * @param handler AshMemHandler
     * @return ASharedMemoryHolderCompat
     */
    public static ASharedMemoryHolderCompat createAshMemCompat(AshMemHandler handler) {
        ASharedMemoryHolderCompat holder = new ASharedMemoryHolderCompat();
        holder.mAshMem = handler;
        return holder;
    }

    public static AshMemHandler createAshMem() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            return SharedMemoryHolder.createHolder();
        } else {
            return MemoryFileHolder.createHolder();
        }
    }

    /**
     * Creator that Parcel uses to rebuild holders on the receiving side; every holder is built by
     * the reading constructor.
     */
    public static final Parcelable.Creator<ASharedMemoryHolderCompat> CREATOR = new Parcelable.Creator() {
        public ASharedMemoryHolderCompat createFromParcel(Parcel in) {
            return readCompat(in);
        }

        public ASharedMemoryHolderCompat[] newArray(int size) {
            return newCompatArray(size);
        }

        public ASharedMemoryHolderCompat readCompat(Parcel in) {
            return new ASharedMemoryHolderCompat(in);
        }

        public ASharedMemoryHolderCompat[] newCompatArray(int size) {
            return new ASharedMemoryHolderCompat[size];
        }
    };
}
