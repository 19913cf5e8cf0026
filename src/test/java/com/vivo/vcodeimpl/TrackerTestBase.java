package com.vivo.vcodeimpl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import com.vivo.vcode.bean.SingleEvent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import collectserver.CollectionServer;

/**
 * Starts the server stand-in and the tracker the way the host SDK does: the app's meta-data names
 * its module and the server, both classes are made through their private constructors, and init
 * runs. Each test class runs in a JVM of its own (see the pom), since the core keeps process-wide
 * state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TrackerTestBase {
    protected static final String MODULE_ID = "A10001";

    protected CollectionServer server;
    protected Application context;
    protected TrackerConfigImpl trackerConfig;
    protected TrackerImpl tracker;

    @Before
    public void startTracker() throws Exception {
        server = new CollectionServer();
        server.start();
        context = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("vcode_module_id", MODULE_ID);
        metaData.putString("vcode_server_url", server.url());
        // A new bundle on every run, so a subclass's beforeInit can change entries before init
        // reads them.
        context.getApplicationInfo().metaData = metaData;
        setNetwork(ConnectivityManager.TYPE_WIFI);
        // 4 GiB free: data events need 300M (ConfigCenter.isStorageSufficient reads StatFs).
        ShadowStatFs.registerStats(context.getFilesDir(), 1 << 20, 1 << 20, 1 << 20);
        // Meta-data, network and storage are already set here, and the tracker classes are not
        // made yet.
        beforeInit();
        trackerConfig = create(TrackerConfigImpl.class, context);
        tracker = create(TrackerImpl.class);
        // Both objects are made before init runs, so init finds the tracker in place.
        trackerConfig.init(1L, Build.VERSION_CODE, context);
        drain();
    }

    @After
    public void stopServer() {
        drain();
        server.stop();
    }

    /** Runs before the tracker is made, for settings that init reads. */
    protected void beforeInit() {
    }

    /**
     * Picks the first declared constructor with a matching parameter count. Parameter types are
     * not checked.
     */
    protected static <T> T create(Class<T> clazz, Object... args) throws Exception {
        for (Constructor<?> constructor : clazz.getDeclaredConstructors()) {
            if (constructor.getParameterCount() == args.length) {
                constructor.setAccessible(true);
                return clazz.cast(constructor.newInstance(args));
            }
        }
        throw new IllegalArgumentException("no constructor of " + args.length + " args");
    }

    /** -1 for no network, else a ConnectivityManager network type. */
    protected void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type leaves no active network at all.
        NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /** Runs every task that is due on every looper, until none is left. */
    protected static void drain() {
        // A task run on one looper can post to another, so every looper is run again each round.
        // After 20 rounds it stops without failing.
        for (int round = 0; round < 20; round++) {
            boolean ran = false;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                ShadowLooper shadow = shadowOf(looper);
                if (!shadow.isIdle()) {
                    shadow.idle();
                    ran = true;
                }
            }
            if (!ran) {
                return;
            }
        }
    }

    /** Serves the module a config whose events are given as JSON objects. */
    protected void serveConfig(String moduleId, String version, String... events) {
        serveModuleConfig(moduleId, version, "", events);
    }

    /** As serveConfig, with more module fields given as JSON members, e.g. "\"frq\":1". */
    protected void serveModuleConfig(String moduleId, String version, String moduleFields, String... events) {
        String url = server.url();
        // Module fields go before the URLs, with a comma after them. For example, "\"pcq\":4"
        // gives "module":{"pcq":4,"singleDelayUrl":...}.
        server.setConfig(moduleId, "{\"mid\":\"" + moduleId + "\",\"mvs\":\"" + version + "\",\"module\":{"
                + (moduleFields.isEmpty() ? "" : moduleFields + ",") + "\"singleDelayUrl\":\"" + url
                + "/single/delay\",\"singleRealUrl\":\"" + url + "/single/real\",\"pathDelayUrl\":\"" + url
                + "/path/delay\",\"pathRealUrl\":\"" + url + "/path/real\"},"
                + "\"events\":[" + String.join(",", events) + "]}");
    }

    /** The bodies of the uploads the server received on the path, as text. */
    protected List<String> uploads(String path) {
        List<String> bodies = new ArrayList<>();
        for (CollectionServer.Request request : server.getRequests()) {
            if (request.getPath().equals(path)) {
                bodies.add(new String(request.getBody(), StandardCharsets.UTF_8));
            }
        }
        return bodies;
    }

    /** The first column of each row a query on one of the core's databases gives, as text. */
    protected List<String> query(String dbName, String sql, String... args) {
        List<String> values = new ArrayList<>();
        // Opened read-only and closed after each query, so it cannot change what the core stores.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath(dbName).getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
        } finally {
            db.close();
        }
        return values;
    }

    /** Reports a single event of the app's module, made now, and runs what it queues. */
    protected void report(String eventId, Map<String, String> params) {
        // The duration is 0.
        tracker.onSingleEvent(new SingleEvent(MODULE_ID, eventId, System.currentTimeMillis(), 0, params));
        drain();
    }

    /** A param map of the keys and values given in turn. */
    protected static Map<String, String> params(String... keysAndValues) {
        Map<String, String> params = new HashMap<>();
        // An odd count of arguments throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return params;
    }

    /** The module's count of one discard reason, by its key in QualityManager's stored counts. */
    protected long discards(String moduleId, String key) throws Exception {
        String json = context.getSharedPreferences("vcode_quality", Context.MODE_PRIVATE).getString("m_" + moduleId, "{}");
        JSONObject discards = new JSONObject(json).optJSONObject("d");
        // A missing module entry, group or key each count as 0.
        return discards == null ? 0 : discards.optLong(key);
    }
}
