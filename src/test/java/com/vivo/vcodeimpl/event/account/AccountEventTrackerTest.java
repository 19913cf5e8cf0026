/*
 * Checks that onAccountSignIn reports a "vcode_account_sign_in" single event carrying the account
 * id, sent by manualReport. It also checks that after setTrackerEnable(false) a sign-out, a plain
 * event and a manual report together send nothing more.
 */
package com.vivo.vcodeimpl.event.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vivo.vcode.bean.SingleEvent;
import com.vivo.vcodeimpl.TrackerTestBase;

import org.junit.Test;

import java.util.List;

public class AccountEventTrackerTest extends TrackerTestBase {

    @Test
    public void aSignInIsReportedAndADisabledTrackerReportsNothing() {
        serveConfig(MODULE_ID, "1", "{\"eventId\":\"vcode_account_sign_in\"}",
                "{\"eventId\":\"vcode_account_sign_out\"}", "{\"eventId\":\"click\",\"postType\":\"1\"}");
        tracker.onAccountSignIn("acc-1", 10001, 2L, 3L, 1_000_000L);
        drain();
        tracker.manualReport();
        drain();
        List<String> uploads = uploads("/single/delay");
        assertEquals(1, uploads.size());
        assertTrue(uploads.get(0), uploads.get(0).contains("vcode_account_sign_in"));
        assertTrue(uploads.get(0), uploads.get(0).contains("acc-1"));

        trackerConfig.setTrackerEnable(false);
        tracker.onAccountSignOut(1_100_000L, 2L, 3L);
        tracker.onSingleEvent(new SingleEvent(MODULE_ID, "click", 1_100_000L, 0, null));
        tracker.manualReport();
        drain();
        // Still one request: even the click event, whose postType 1 would send it at once, did not
        // reach the server.
        assertEquals(1, server.getRequests().size());
    }
}
