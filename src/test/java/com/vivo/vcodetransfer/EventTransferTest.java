/*
 * Checks the event transfer layer in two ways. First, EventTransferProxy, built around a
 * RecordingService, must pass each of its six calls through with every argument. Second,
 * EventTransferManager, once the service is registered with ShadowServiceManager, must pick the
 * ordinary or the shared-memory data call by size, and refuse bad ids, maps and lengths with
 * IllegalArgumentException.
 */
package com.vivo.vcodetransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class EventTransferTest {
    private static final String M = "K10001";

    @Test
    public void everyTransactionArrivesThroughAProxy() throws Exception {
        RecordingService service = new RecordingService();
        EventTransferProxy proxy = new EventTransferProxy(service);
        Map<String, String> map = new HashMap<>();
        map.put("k", "v");
        // 300 KiB of bytes from a Random seeded with 1, so they repeat on every run. This gives
        // the shared-memory call a large array whose contents are compared byte by byte.
        byte[] big = new byte[300 * 1024];
        new Random(1).nextBytes(big);
        proxy.singleEvent(M, "e1", 10L, 20L, map);
        proxy.traceEvent(M, "e2", map, map);
        proxy.dataEvent(M, "e3", "a.log", new byte[]{1, 2, 3}, 3);
        proxy.simpleEvent(M, "e4", "{}");
        proxy.dispatchEvent(M, "e5", map);
        proxy.dataEventAShMem(M, "e6", "b.log", big, big.length);

        List<List<Object>> calls = service.calls;
        assertEquals(Arrays.asList("singleEvent", M, "e1", 10L, 20L, map), calls.get(0));
        assertEquals(Arrays.asList("traceEvent", M, "e2", map, map), calls.get(1));
        // Lists compare byte arrays by identity, so arrays are checked on their own with
        // assertArrayEquals: index 4 holds the bytes and index 5 the length.
        assertEquals(Arrays.asList("dataEvent", M, "e3", "a.log"), calls.get(2).subList(0, 4));
        assertArrayEquals(new byte[]{1, 2, 3}, (byte[]) calls.get(2).get(4));
        assertEquals(3, calls.get(2).get(5));
        assertEquals(Arrays.asList("simpleEvent", M, "e4", "{}"), calls.get(3));
        assertEquals(Arrays.asList("dispatchEvent", M, "e5", map), calls.get(4));
        assertEquals(Arrays.asList("dataEventAShMem", M, "e6", "b.log"), calls.get(5).subList(0, 4));
        assertArrayEquals(big, (byte[]) calls.get(5).get(4));
        assertEquals(big.length, calls.get(5).get(5));
        // The recording service gives null here, and the proxy hands that same null back.
        assertNull(proxy.getASharedMemoryHolderCompat());
    }

    @Test
    public void dataOver128KIsSentThroughSharedMemory() {
        RecordingService service = new RecordingService();
        ShadowServiceManager.addBinderService(IEventTransfer.VCODE_SERVICE, IEventTransfer.class, service);
        // 131072 bytes, exactly 128 KiB, still goes through dataEvent. One byte more, 131073,
        // switches to dataEventAShMem, so the switch happens only above 128 KiB.
        EventTransferManager.getInstance().reportDataEvent(M, "e1", "a", new byte[131072], 131072);
        EventTransferManager.getInstance().reportDataEvent(M, "e2", "b", new byte[131073], 131073);
        assertEquals("dataEvent", service.calls.get(0).get(0));
        assertEquals("dataEventAShMem", service.calls.get(1).get(0));
    }

    @Test
    public void illegalIdsAndMapsAreRefused() {
        final EventTransferManager manager = EventTransferManager.getInstance();
        final Map<String, String> map = new HashMap<>();
        map.put("k", "v");
        // Each pair breaks one rule while the map stays valid: a null module, a null event, an
        // eleven-character module id, and a one-character event id.
        String[][] ids = {{null, "e1"}, {M, null}, {"K1234567890", "e1"}, {M, "e"}};
        for (final String[] id : ids) {
            assertRefused(() -> manager.reportSingleEvent(id[0], id[1], 0L, 0L, map));
        }
        assertRefused(() -> manager.reportSingleEvent(M, "e1", 0L, 0L, null));
        assertRefused(() -> manager.reportSingleEvent(M, "e1", 0L, 0L, new HashMap<>()));
        assertRefused(() -> manager.reportTraceEvent(M, "e1", map, null));
        // A length of 1 that differs from the array's 2 bytes is refused, as is 524289 bytes, one
        // over 512 KiB.
        assertRefused(() -> manager.reportDataEvent(M, "e1", "a", new byte[2], 1));
        assertRefused(() -> manager.reportDataEvent(M, "e1", "a", new byte[524289], 524289));
    }

    /**
     * Passes only when the call throws IllegalArgumentException. Any other exception propagates
     * and fails the test, and a normal return reaches fail.
     */
    private static void assertRefused(Runnable call) {
        try {
            call.run();
            fail("no IllegalArgumentException");
        } catch (IllegalArgumentException expected) {
        }
    }
}
