/*
 * Extends EventTransferNative and overrides each event method to append one list to the public
 * calls list: the method name followed by its arguments in order. Tests can then check what
 * arrived by index. Nothing is forwarded or checked, and getASharedMemoryHolderCompat gives null.
 */
package com.vivo.vcodetransfer;

import com.vivo.vcodetransfer.ashmemholder.ASharedMemoryHolderCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The "vcode" service side for tests: records each call as its method name and arguments. */
public class RecordingService extends EventTransferNative {
    /**
     * Filled in arrival order. Long and int arguments are boxed, so tests compare them with values
     * such as 10L or an int.
     */
    public final List<List<Object>> calls = new ArrayList<>();

    @Override
    public void singleEvent(String module, String event, long startTime, long endTime, Map attributes) {
        calls.add(Arrays.asList("singleEvent", module, event, startTime, endTime, attributes));
    }

    @Override
    public void traceEvent(String module, String event, Map start, Map end) {
        calls.add(Arrays.asList("traceEvent", module, event, start, end));
    }

    @Override
    public void dataEvent(String module, String event, String attributes, byte[] data, int length) {
        // The byte array is stored as the reference passed in, so tests compare its contents with
        // assertArrayEquals, not with list equality.
        calls.add(Arrays.asList("dataEvent", module, event, attributes, data, length));
    }

    @Override
    public void simpleEvent(String module, String event, String attributes) {
        calls.add(Arrays.asList("simpleEvent", module, event, attributes));
    }

    @Override
    public void dispatchEvent(String module, String event, Map data) {
        calls.add(Arrays.asList("dispatchEvent", module, event, data));
    }

    @Override
    public void dataEventAShMem(String module, String event, String attributes, byte[] data, int length) {
        calls.add(Arrays.asList("dataEventAShMem", module, event, attributes, data, length));
    }

    @Override
    public ASharedMemoryHolderCompat getASharedMemoryHolderCompat() {
        return null;
    }
}
