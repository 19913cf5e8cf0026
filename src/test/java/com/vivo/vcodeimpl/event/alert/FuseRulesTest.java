/*
 * Checks a file-only limit. With wifiMaxF 0, one failed file upload fuses the module's file
 * uploads, while the tracker-wide fuse stays off. The module's events keep being sent.
 */
package com.vivo.vcodeimpl.event.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.vivo.vcode.bean.DataEvent;
import com.vivo.vcodeimpl.TrackerTestBase;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class FuseRulesTest extends TrackerTestBase {

    @Test
    public void failedFileBytesPastTheLimitFuseTheModulesFilesAlone() {
        serveModuleConfig(MODULE_ID, "1", "\"wifiMaxF\":0", "{\"eventId\":\"e1\"}", "{\"eventId\":\"log\"}");
        reportAndFlush("first");
        assertEquals(1, uploads("/single/delay").size());

        // Makes the server fail uploads, so the file's bytes count as failed bytes.
        server.setFailUploads(true);
        tracker.onDataEvent(new DataEvent(MODULE_ID, "log", "a.txt", "bytes".getBytes(StandardCharsets.UTF_8)));
        drain();
        tracker.manualReport();
        drain();
        // One request reaches /single/real while uploads fail, and the tracker as a whole is not
        // fused.
        assertEquals(1, uploads("/single/real").size());
        assertFalse(trackerConfig.isFused());

        // Files fused: events still go, the file waits.
        server.setFailUploads(false);
        reportAndFlush("second");
        assertEquals(2, uploads("/single/delay").size());
        // Still one: the file is not sent again once uploads succeed, while the second event goes
        // out normally.
        assertEquals(1, uploads("/single/real").size());
    }

    private void reportAndFlush(String value) {
        report("e1", params("k", value));
        tracker.manualReport();
        drain();
    }
}
