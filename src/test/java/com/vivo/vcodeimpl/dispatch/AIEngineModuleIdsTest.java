package com.vivo.vcodeimpl.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.vivo.vcode.bean.SingleEvent;
import com.vivo.vcodeimpl.TrackerTestBase;
import com.vivo.vcodeimpl.database.single.SingleEventStore;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Numeric module ids in the AIEngine app, read with the asset logsystemids.json of the test
 * resources (1001 in F, 1002 in N, 1003 in K). Robolectric 4.18 has no app assets without a
 * resource APK, so the asset is put into a zip that is added as an asset path.
 */
@Config(application = AIEngineModeTest.AIEngineApp.class)
public class AIEngineModuleIdsTest extends TrackerTestBase {

    @Override
    protected void beforeInit() {
        try {
            // The zip must exist while the asset manager reads it, so it is deleted only when the
            // JVM exits.
            File apk = File.createTempFile("assets", ".apk");
            apk.deleteOnExit();
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
                 InputStream in = getClass().getResourceAsStream("/assets/logsystemids.json")) {
                zip.putNextEntry(new ZipEntry("assets/logsystemids.json"));
                // With the resource missing, "in" is null and this throws, which fails init
                // instead of running with no list.
                in.transferTo(zip);
            }
            context.getAssets().addAssetPath(apk.getPath());
        } catch (Exception e) {
            // beforeInit declares no checked exceptions, so the failure is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    @Test
    public void listedIdsTakeTheirListsReportTypeOthersFour() {
        // The id in the F list gets 3, in N 2, in K 1; an id in no list gets 4.
        assertEquals(3, ModuleIdManager.getReportType("1001"));
        assertEquals(2, ModuleIdManager.getReportType("1002"));
        assertEquals(1, ModuleIdManager.getReportType("1003"));
        assertEquals(4, ModuleIdManager.getReportType("1004"));
    }

    @Test
    public void unknownListedModuleIsAddedOnDemandUnlistedIsNot() {
        // 1003 is in a list but was never registered: its first event adds it. 1004 is in none and
        // gets no module info.
        tracker.onSingleEvent(new SingleEvent("1003", "x1", 1000L, 0L, params("k", "v")));
        tracker.onSingleEvent(new SingleEvent("1004", "x1", 1000L, 0L, params("k", "v")));
        drain();
        assertEquals(1, SingleEventStore.getInstance().getCount("1003"));
        assertNull(ModuleIdManager.getModuleInfo("1004"));
    }
}
