package com.vivo.vcodeimpl.dataevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;

public class DataEventLowStorageTest extends DataEventTestBase {

    @Test
    public void lowStorageDropsTheEventAsDiscard1() throws Exception {
        // 4 MB free, under the 300M a data event needs.
        ShadowStatFs.registerStats(context.getFilesDir(), 1 << 20, 1000, 1000);
        report("a.txt", "first");

        assertTrue(rows().isEmpty());
        assertEquals(0, files());
        String quality = context.getSharedPreferences("vcode_quality", Context.MODE_PRIVATE)
                .getString("m_" + MODULE_ID, "{}");
        assertEquals(1, new JSONObject(quality).getJSONObject("d").getLong("n"));
    }
}
