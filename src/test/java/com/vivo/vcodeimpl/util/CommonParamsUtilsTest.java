/*
 * Checks the common fields the core adds to uploads. The device here has an id SDK that reports
 * oaid, vaid and aaid, and has READ_PHONE_STATE granted; beforeInit sets all of this. Each test
 * serves a module config, then reports events through sendRealtime. It then reads back either the
 * JSON body of the last /single/real upload or the query of a data upload, both taken from the
 * requests the server recorded.
 */
package com.vivo.vcodeimpl.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.vivo.vcode.bean.DataEvent;
import com.vivo.vcodeimpl.Build;
import com.vivo.vcodeimpl.TrackerTestBase;
import com.vivo.vcodeimpl.storage.sp.records.DeviceIdRecord;

import collectserver.CollectionServer;

import org.json.JSONObject;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The common params of uploads. The device-id SDK stand-in gives ids; the IMEI is a placeholder
 * until a test changes it.
 */
public class CommonParamsUtilsTest extends TrackerTestBase {
    private static final String REALTIME = "{\"eventId\":\"e1\",\"postType\":\"1\"}";

    /**
     * Each id follows the pattern key + "-1", so the first test can check oaid, vaid and aaid in
     * one loop.
     */
    @Override
    protected void beforeInit() {
        MdidSdkHelper.supported = true;
        MdidSdkHelper.oaid = "oaid-1";
        MdidSdkHelper.vaid = "vaid-1";
        MdidSdkHelper.aaid = "aaid-1";
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        setImei("123456789012345");
    }

    @Test
    public void singleAndDataUploadsCarryTheIdsAndDeviceFields() throws Exception {
        // Both e1 and log are served with postType 1 under config version "9". The data event's
        // upload is then found by its fileName=a.txt query; if several requests match, the last
        // one wins.
        serveConfig(MODULE_ID, "9", REALTIME, "{\"eventId\":\"log\",\"postType\":\"1\"}");
        JSONObject single = sendRealtime();
        tracker.onDataEvent(new DataEvent(MODULE_ID, "log", "a.txt", "x".getBytes(StandardCharsets.UTF_8)));
        drain();
        Uri data = null;
        for (CollectionServer.Request request : server.getRequests()) {
            if (request.getQuery() != null && request.getQuery().contains("fileName=a.txt")) {
                // The "/?" prefix turns the raw query into a parsable Uri, so getQueryParameter
                // can read each field by name.
                data = Uri.parse("/?" + request.getQuery());
            }
        }
        assertNotNull(data);
        for (String key : new String[] {"oaid", "vaid", "aaid"}) {
            assertEquals(key + "-1", single.getString(key));
            assertEquals(key + "-1", data.getQueryParameter(key));
        }
        assertEquals("1", single.getString("sdk"));
        assertEquals(String.valueOf(Build.VERSION_CODE), single.getString("implVer"));
        assertEquals("1", single.getString("nr"));
        assertEquals(MODULE_ID, single.getString("mid"));
        // The data upload must carry the same device and module fields as the realtime body. The
        // key is passed as the assertion message, so a mismatch names the field.
        for (String key : new String[] {"adro", "model", "p", "sdk", "implVer", "ps", "nr", "mid", "mpkg"}) {
            assertEquals(key, single.getString(key), data.getQueryParameter(key));
        }
    }

    @Test
    public void commonParamListLimitsTheFields() throws Exception {
        // args lists the common params the module wants. The body then holds only oaid and mid
        // plus events, so any default field that slips in breaks the set comparison.
        serveModuleConfig(MODULE_ID, "9", "\"args\":[\"oaid\",\"mid\"]", REALTIME);
        Set<String> keys = new HashSet<>();
        for (Iterator<String> it = sendRealtime().keys(); it.hasNext(); ) {
            keys.add(it.next());
        }
        assertEquals(new HashSet<>(Arrays.asList("oaid", "mid", "events")), keys);
    }

    @Test
    public void placeholderImeiIsNotStoredButARealOneIs() throws Exception {
        serveConfig(MODULE_ID, "9", REALTIME);
        sendRealtime();
        // After a realtime upload with the placeholder IMEI, the stored device id is still empty.
        // Once a different IMEI is set, both the next body's did and the record carry it.
        assertEquals("", DeviceIdRecord.getDeviceId());
        setImei("860000000000001");
        assertEquals("860000000000001", sendRealtime().getString("did"));
        assertEquals("860000000000001", DeviceIdRecord.getDeviceId());
    }

    private void setImei(String imei) {
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setImei(imei);
    }

    /**
     * Reports e1 twice (the module's first event asks for the config, which makes e1 realtime) and
     * gives the body of the last realtime upload.
     */
    private JSONObject sendRealtime() throws Exception {
        for (int i = 0; i < 2; i++) {
            report("e1", params());
        }
        // The bodies come back in upload order, so get(size - 1) is the latest. With no realtime
        // upload the list is empty and get(-1) throws.
        List<String> bodies = uploads("/single/real");
        return new JSONObject(bodies.get(bodies.size() - 1));
    }
}
