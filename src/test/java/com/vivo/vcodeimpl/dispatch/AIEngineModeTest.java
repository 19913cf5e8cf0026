package com.vivo.vcodeimpl.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.vivo.vcode.bean.SingleEvent;
import com.vivo.vcodeimpl.TrackerTestBase;
import com.vivo.vcodeimpl.config.ConfigCenter;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The core inside the AIEngine app. Robolectric 4.18 takes an app's package name only from a
 * resource APK, so the application class gives it.
 */
@Config(application = AIEngineModeTest.AIEngineApp.class)
public class AIEngineModeTest extends TrackerTestBase {
    private static final String NO_NET = "K20002";
    private static final String DB = "VCodeSingleEvent.db";

    /**
     * Fixing the package name puts the whole class in AIEngine mode before init runs.
     */
    public static class AIEngineApp extends Application {
        @Override
        public String getPackageName() {
            return "com.vivo.aiengine";
        }
    }

    /**
     * Runs before init, so the installed package and the served configs already exist when init
     * refreshes every module's config.
     */
    @Override
    protected void beforeInit() {
        // An installed app whose module has no network of its own (type 2).
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "com.example.nonet";
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = pkg.packageName;
        pkg.applicationInfo.metaData = new Bundle();
        pkg.applicationInfo.metaData.putString("vcode_module_id", NO_NET);
        pkg.applicationInfo.metaData.putInt("vcode_module_type", 2);
        // The module is found through the package's meta-data, so the package must be installed
        // before init.
        shadowOf(context.getPackageManager()).installPackage(pkg);
        serveConfig(NO_NET, "0", "{\"eventId\":\"n1\"}");
        serveConfig("N-----1", "1", "{\"eventId\":\"b1\"}");
    }

    @Test
    public void noNetModuleEventIsStoredAndUploaded() {
        // Init refreshed every module's config; the built-in modules have configs but no tables.
        assertTrue(ConfigCenter.getInstance().hasUpdatedConfig(NO_NET));
        assertTrue(ConfigCenter.getInstance().hasUpdatedConfig("N-----1"));
        assertNotNull(ConfigCenter.getInstance().getModuleConfig("F-----1"));
        assertNotNull(ConfigCenter.getInstance().getModuleConfig("K-----1"));
        // No table name ends in "-----1": the built-in modules keep no events in this database.
        assertEquals("[]", query(DB, "SELECT name FROM sqlite_master WHERE name LIKE '%-----1'").toString());

        // A K module goes over binder in other apps; here it is handled in-process.
        tracker.onSingleEvent(new SingleEvent(NO_NET, "n1", 1000L, 0L, params("k", "v")));
        drain();
        // With no postType the event is a delay event, kept in the module's own table.
        assertEquals("[n1]", query(DB, "SELECT event_id FROM single_event_" + NO_NET).toString());
        // The delay upload is only triggered here; the row is deleted once it has gone out.
        tracker.manualReport();
        drain();
        List<String> bodies = uploads("/single/delay");
        assertEquals(1, bodies.size());
        // The body is the failure message, to show what was sent instead.
        assertTrue(bodies.get(0), bodies.get(0).contains(NO_NET) && bodies.get(0).contains("\"k\":\"v\""));
        assertEquals("[]", query(DB, "SELECT event_id FROM single_event_" + NO_NET).toString());
    }
}
