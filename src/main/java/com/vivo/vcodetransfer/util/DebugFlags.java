package com.vivo.vcodetransfer.util;

import android.os.Build;
import android.os.MemoryFile;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Debug switch, and access to the hidden MemoryFile members of older platform levels.
 */
public final class DebugFlags {
    private static final String TAG = "VCode/DebugFlags";

    /**
     * True on eng and userdebug builds of the platform.
     */
    public static final boolean DEBUG = "eng".equals(Build.TYPE) || "userdebug".equals(Build.TYPE);

    /**
     * The write bit of a prot mask. Only this bit decides between the "rw" and "r" modes.
     */
    private static final int PROT_WRITE = 0x2;

    private DebugFlags() {
    }

    /**
     * Opens an existing shared memory region through the hidden MemoryFile(FileDescriptor, int,
     * String) constructor of levels below O_MR1.
     *
     * @param prot PROT_READ (1), or with PROT_WRITE (2) for read-write
     * @return the MemoryFile, or null when the constructor is not there
     */
    public static MemoryFile openMemoryFile(FileDescriptor fd, int length, int prot) throws IOException {
        try {
            // The constructor is looked up again on every call; nothing is cached.
            Constructor<MemoryFile> constructor = MemoryFile.class
                    .getDeclaredConstructor(FileDescriptor.class, int.class, String.class);
            constructor.setAccessible(true);
            return constructor.newInstance(fd, length, (prot & PROT_WRITE) != 0 ? "rw" : "r");
        } catch (InvocationTargetException e) {
            // An IOException thrown by the constructor itself reaches the caller. Any other cause,
            // and any failed lookup, is logged and gives null.
            if (e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            }
            LogUtils.logError(TAG, "openMemoryFile " + e.getCause());
        } catch (ReflectiveOperationException e) {
            LogUtils.logError(TAG, "openMemoryFile " + e);
        }
        return null;
    }
}
