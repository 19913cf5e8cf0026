/*
 * Checks that failed realtime uploads of data events leave each row with a retry count of 1, and
 * that with too little free storage a new event is dropped and counted under discard key n, adding
 * no row or file.
 */
package com.vivo.vcodeimpl.dataevent;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;

public class DataEventRulesTest extends DataEventTestBase {

    @Test
    public void aFailedUploadRaisesTheRetryCountAndLowStorageDropsTheEventAsDiscard1() throws Exception {
        serveConfig(MODULE_ID, "1", REALTIME_LOG);
        server.setFailUploads(true);
        report("a.txt", "first");
        report("b.txt", "second");
        assertEquals(2, uploads("/single/real").size());
        assertEquals("[1, 1]", rows().toString());

        // 4 MB free, under the 300M a data event needs.
        ShadowStatFs.registerStats(context.getFilesDir(), 1 << 20, 1000, 1000);
        report("c.txt", "third");
        assertEquals("[1, 1]", rows().toString());
        assertEquals(2, files());
        assertEquals(1, discards(MODULE_ID, "n"));
    }
}
