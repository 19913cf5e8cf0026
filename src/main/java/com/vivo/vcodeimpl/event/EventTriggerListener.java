package com.vivo.vcodeimpl.event;

/**
 * Told of each event reported to the tracker, before it is checked and routed.
 */
public interface EventTriggerListener {

    /**
     * This runs for every reported event id, including ones later rejected.
     */
    void onEvent(String eventId);
}
