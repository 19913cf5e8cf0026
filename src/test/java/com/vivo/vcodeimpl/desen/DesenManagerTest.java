/*
 * Checks that the desensitize rules in an event's config mask an email and a card number in the
 * _s_info param, while the plain info param keeps the same text.
 */
package com.vivo.vcodeimpl.desen;

import static org.junit.Assert.assertEquals;

import com.vivo.vcode.bean.SingleEvent;
import com.vivo.vcodeimpl.TrackerTestBase;

import org.json.JSONObject;
import org.junit.Test;

public class DesenManagerTest extends TrackerTestBase {

    @Test
    public void anEmailAndACardNumberInAnSParamAreMasked() throws Exception {
        serveConfig(MODULE_ID, "1", "{\"eventId\":\"d\",\"postType\":\"1\","
                + "\"desensitize\":\"{\\\"email\\\":\\\"email\\\",\\\"bankCard\\\":\\\"creditCard\\\"}\"}");
        // Sent before the config is loaded, this event does not reach /single/real, so the first
        // upload read below is the second event's.
        tracker.onSingleEvent(new SingleEvent(MODULE_ID, "d", 1000L, 0L, null));
        drain();
        String text = " 6222021234567890 ab@x.com";
        tracker.onSingleEvent(new SingleEvent(MODULE_ID, "d", 2000L, 0L, params("_s_info", text, "info", text)));
        drain();

        JSONObject params = new JSONObject(uploads("/single/real").get(0))
                .getJSONArray("events").getJSONObject(0).getJSONObject("params");
        // Trace: the 16-digit card keeps its first 6 digits with the other 10 masked, and the
        // email's local part ab becomes ***.
        assertEquals(" 622202********** ***@x.com", params.getString("_s_info"));
        assertEquals(text, params.getString("info"));
    }
}
