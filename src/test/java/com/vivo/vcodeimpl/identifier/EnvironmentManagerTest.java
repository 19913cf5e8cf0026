/*
 * Checks that oaid, vaid and aaid from the device-id helper are stored and reused. After the
 * helper stops supplying them and init runs again, the next upload still carries the first values.
 */
package com.vivo.vcodeimpl.identifier;

import static org.junit.Assert.assertEquals;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.vivo.vcodeimpl.Build;
import com.vivo.vcodeimpl.TrackerTestBase;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

public class EnvironmentManagerTest extends TrackerTestBase {

    @Override
    protected void beforeInit() {
        // The helper's static fields supply the ids read during init.
        MdidSdkHelper.supported = true;
        MdidSdkHelper.oaid = "oaid-1";
        MdidSdkHelper.vaid = "vaid-1";
        MdidSdkHelper.aaid = "aaid-1";
    }

    @Test
    public void idsSurviveARestart() throws Exception {
        serveConfig(MODULE_ID, "9", "{\"eventId\":\"e1\",\"postType\":\"1\"}");
        // The first report only fetches the config and is stored; the second goes out at once,
        // which is why two bodies exist by the end.
        report("e1", params());
        report("e1", params());
        MdidSdkHelper.supported = false;
        MdidSdkHelper.oaid = null;
        MdidSdkHelper.vaid = null;
        MdidSdkHelper.aaid = null;
        // A restart: the ids can only come from what was stored.
        trackerConfig.init(1L, Build.VERSION_CODE, context);
        drain();
        report("e1", params());
        List<String> bodies = uploads("/single/real");
        assertEquals(2, bodies.size());
        // Index 1 is the body sent after the restart.
        JSONObject body = new JSONObject(bodies.get(1));
        for (String key : new String[] {"oaid", "vaid", "aaid"}) {
            assertEquals(key + "-1", body.getString(key));
        }
    }
}
