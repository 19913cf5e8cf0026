/*
 * Holds fixed build metadata constants for the implementation library, kept by @Keep; DEBUG copies
 * the transfer utility's debug flag so both layers share one switch.
 */
package com.vivo.vcodeimpl;

import android.support.annotation.Keep;

import com.vivo.vcodetransfer.util.DebugFlags;

@Keep
public class Build {

    public static final boolean DEBUG = DebugFlags.DEBUG;

    public static final String BUILD_TIME = "20200401145934";

    public static final String BUILD_TYPE = "release";

    public static final String APPLICATION_ID = "com.vivo.vcodeimpl";

    public static final String GIT_SHA = "93050bb";

    public static final String FLAVOR = "";

    public static final String VERSION_NAME = "2.3.0.0";

    public static final int VERSION_CODE = 2300;

}
