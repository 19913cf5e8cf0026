package com.vivo.vcodeimpl.event.listener;

import java.util.ArrayList;

/**
 * Told of the event ids the host names as its first-launch events.
 */
public interface FirstLaunchConfigListener {

    /**
     * EventListenerProvider replaces all ids given before with this list.
     */
    void update(ArrayList<String> eventIds);
}
