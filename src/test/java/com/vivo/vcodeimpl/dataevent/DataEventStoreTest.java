/*
 * Checks that realtime data events wait on a mobile network and that the first report on wifi
 * uploads every waiting file, after which the file rows and stored files are gone.
 */
package com.vivo.vcodeimpl.dataevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.net.Uri;

import collectserver.CollectionServer;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DataEventStoreTest extends DataEventTestBase {

    @Test
    public void keptOnMobileAndSentOnWifiThenFileAndRowAreGone() {
        serveConfig(MODULE_ID, "1", REALTIME_LOG);
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        report("a.txt", "first");
        report("b.txt", "second");
        // On mobile nothing is sent; each event keeps both a row and a file.
        assertTrue(uploads("/single/real").isEmpty());
        assertEquals(2, rows().size());
        assertEquals(2, files());

        setNetwork(ConnectivityManager.TYPE_WIFI);
        report("c.txt", "third");
        List<String> sent = new ArrayList<>();
        for (CollectionServer.Request request : server.getRequests()) {
            if (request.getPath().equals("/single/real")) {
                // Prefixing /? lets Uri parse the bare query string, so eventId and fileName can
                // be read as parameters.
                Uri query = Uri.parse("/?" + request.getQuery());
                sent.add(query.getQueryParameter("eventId") + " " + query.getQueryParameter("fileName") + " "
                        + new String(request.getBody(), StandardCharsets.UTF_8));
            }
        }
        // Sorted because the three uploads are compared as a set, not in the order they were sent.
        Collections.sort(sent);
        assertEquals("[log a.txt first, log b.txt second, log c.txt third]", sent.toString());
        assertTrue(rows().isEmpty());
        assertEquals(0, files());
    }
}
