package com.bun.miitmdid.core;

import android.content.Context;

/**
 * Plain stand-in for the device-id SDK's JLibrary (outside code, not in this repo). The real one
 * loads the SDK's native part; this stand-in has none to load.
 */
public final class JLibrary {

    private JLibrary() {
    }

    public static void InitEntry(Context context) {
    }
}
