package com.vivo.vcodeimpl.dataevent;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DataEventFailedUploadTest extends DataEventTestBase {

    @Test
    public void aFailedUploadKeepsTheRowWithItsRetryCountRaised() {
        serveConfig(MODULE_ID, "1", REALTIME_LOG);
        server.setFailUploads(true);
        report("a.txt", "first");
        report("b.txt", "second");

        assertEquals(2, uploads("/single/real").size());
        assertEquals("[1, 1]", rows().toString());
        assertEquals(2, files());
    }
}
