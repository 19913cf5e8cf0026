package com.vivo.vcodeimpl.dataevent;

import com.vivo.vcode.bean.DataEvent;
import com.vivo.vcodeimpl.TrackerTestBase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Data events through TrackerImpl.onDataEvent. The module's first event asks for the config and is
 * kept as a delay event; the config makes "log" a realtime event, so later ones upload the waiting
 * files at once. One test per class: the file table's helper keeps the first test's context.
 */
abstract class DataEventTestBase extends TrackerTestBase {
    static final String REALTIME_LOG = "{\"eventId\":\"log\",\"postType\":\"1\"}";

    void report(String fileName, String data) {
        // data must not be null; its UTF-8 bytes are the file's content.
        tracker.onDataEvent(new DataEvent(MODULE_ID, "log", fileName, data.getBytes(StandardCharsets.UTF_8)));
        drain();
    }

    /** The retry counts of the module's file rows. */
    List<String> rows() {
        return query("VCodeFileEvent.db", "SELECT file_retry FROM file_event_" + MODULE_ID);
    }

    int files() {
        // A missing directory lists as null and counts as 0 files.
        String[] names = new File(context.getFilesDir(), "vcode/module_file").list();
        return names == null ? 0 : names.length;
    }
}
