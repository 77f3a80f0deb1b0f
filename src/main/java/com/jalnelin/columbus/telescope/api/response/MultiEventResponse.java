package com.jalnelin.columbus.telescope.api.response;

import com.jalnelin.columbus.telescope.api.Event;

import java.util.List;

/**
 * Telescope's answer: {"events": ...}.
 */
public class MultiEventResponse {

    /**
     * The events that Telescope found, in the order it keeps them.
     */
    private List<Event> events;

    public List<Event> getEvents() {
        return events;
    }
}
