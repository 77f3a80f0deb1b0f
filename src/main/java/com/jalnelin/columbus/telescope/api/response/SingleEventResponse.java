package com.jalnelin.columbus.telescope.api.response;

import com.jalnelin.columbus.telescope.api.Event;

/**
 * Telescope's answer: {"event": ...}.
 */
public class SingleEventResponse {

    /**
     * The event that Telescope answered with.
     */
    private Event event;

    public Event getEvent() {
        return event;
    }
}
