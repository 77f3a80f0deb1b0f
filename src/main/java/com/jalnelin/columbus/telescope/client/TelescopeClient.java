/*
 * Declares the calls for Telescope tasks and events: create, update, fetch by id, and page through
 * or search. Event creation has both a Future-returning form and a blocking form.
 */
package com.jalnelin.columbus.telescope.client;

import com.jalnelin.columbus.telescope.api.Event;
import com.jalnelin.columbus.telescope.api.Task;
import com.jalnelin.columbus.telescope.api.query.EventQuery;
import com.jalnelin.columbus.telescope.api.query.TaskQuery;
import com.jalnelin.columbus.telescope.api.response.MultiEventResponse;
import com.jalnelin.columbus.telescope.api.response.MultiTaskResponse;
import com.jalnelin.columbus.telescope.api.response.SingleEventResponse;
import com.jalnelin.columbus.telescope.api.response.SingleTaskResponse;

import java.util.concurrent.Future;

/**
 * Interface for creating, updating and retrieving of tasks and events from Telescope
 */
public interface TelescopeClient {

    SingleTaskResponse createTask(Task task);

    void updateTask(Task task);

    SingleTaskResponse getTask(String id);

    MultiTaskResponse getAllTasks(int limit, int offset);

    MultiTaskResponse findTasks(TaskQuery query);

    /**
     * Returns at once; the response arrives later through the Future.
     */
    Future<SingleEventResponse> createEvent(Event event);

    /**
     * Blocks until the response arrives.
     */
    SingleEventResponse createEventSync(Event event);

    SingleEventResponse getEvent(String id);

    /**
     * When joinPayload is true, the event's payload is asked for in the response.
     */
    SingleEventResponse getEvent(String id, boolean joinPayload);

    MultiEventResponse findEvents(EventQuery query);
}
