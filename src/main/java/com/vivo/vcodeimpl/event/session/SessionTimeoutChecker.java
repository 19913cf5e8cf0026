/*
 * Reports whether two times differ, in either direction, by more than the configured session
 * timeout, which is read again on every call.
 */
package com.vivo.vcodeimpl.event.session;

import com.vivo.vcodeimpl.TrackerConfigImpl;

public final class SessionTimeoutChecker {

    public static boolean isSessionExpired(long currentTime, long historyTime) {
        return Math.abs(currentTime - historyTime) > TrackerConfigImpl.getInstance().getSessionTimeoutMillis();
    }
}
