/*
 * Checks that an event named by setFirstLaunchEvent triggers one upload of the held events the
 * first time it is reported, and does not trigger again.
 */
package com.vivo.vcodeimpl.event.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vivo.vcodeimpl.TrackerTestBase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;

public class EventListenerProviderTest extends TrackerTestBase {

    @Test
    public void firstLaunchEventUploadsWhatIsWaitingOnce() {
        serveConfig(MODULE_ID, "1", "{\"eventId\":\"launch\"}", "{\"eventId\":\"buy\"}");
        report("buy", params("k", "waiting"));
        assertEquals(0, uploads("/single/delay").size());

        trackerConfig.setFirstLaunchEvent(new ArrayList<>(Collections.singletonList("launch")));
        // An empty list is refused: "launch" stays listed.
        trackerConfig.setFirstLaunchEvent(new ArrayList<String>());

        report("launch", params("k", "first"));
        // The launch event itself sets off the upload, which includes the held "buy" event.
        assertEquals(1, uploads("/single/delay").size());
        assertTrue(uploads("/single/delay").get(0).contains("waiting"));

        report("launch", params("k", "second"));
        // A second launch event sends nothing more: the trigger fires only once.
        assertEquals(1, uploads("/single/delay").size());
    }
}
