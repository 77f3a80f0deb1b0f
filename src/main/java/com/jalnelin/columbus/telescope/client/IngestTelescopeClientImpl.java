/*
 * Wraps a TelescopeClient so an ingest run opens a task stamped with the current start time, posts
 * its events one at a time with blocking calls, and closes the task with an update holding only
 * its id and end time. startIngest comes first because the id of the task it returns is what every
 * event and endIngest need.
 */
package com.jalnelin.columbus.telescope.client;

import com.google.common.base.Preconditions;
import com.jalnelin.columbus.telescope.api.Event;
import com.jalnelin.columbus.telescope.api.Process;
import com.jalnelin.columbus.telescope.api.Task;
import com.jalnelin.columbus.telescope.api.response.SingleEventResponse;
import com.jalnelin.common.stream.MoreCollectors;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.stream.StreamSupport;

/**
 * Reports events to Telescope to show progress of an ingest task.
 */
public class IngestTelescopeClientImpl implements IngestTelescopeClient {

    private final TelescopeClient client;

    private IngestTelescopeClientImpl(TelescopeClient client) {
        this.client = Preconditions.checkNotNull(client);
    }

    public static IngestTelescopeClientImpl create(TelescopeClient client) {
        return new IngestTelescopeClientImpl(client);
    }

    @Override
    public Task startIngest(Process process) {
        Task task = Task.builder()
                .withStart(Instant.now())
                .withProcess(process)
                .build();
        return client.createTask(task).getTask();
    }

    @Override
    public List<Event> createEvents(Iterable<Event> events) {
        // Walks the iterable once only to check that every event has a task id, so the iterable
        // must support a second iteration; one missing id fails the whole batch before any event
        // is sent.
        Preconditions.checkArgument(
                StreamSupport.stream(events.spliterator(), false)
                        .map(Event::getTaskId)
                        .allMatch(Optional::isPresent),
                "Task ID is mandatory when creating ingest events"
        );

        // Each event is posted with a blocking call in iteration order, and the immutable list
        // holds the returned events in that same order.
        return StreamSupport.stream(events.spliterator(), false)
                .map(client::createEventSync)
                .map(SingleEventResponse::getEvent)
                .collect(MoreCollectors.toImmutableList());
    }

    @Override
    public void endIngest(String ingestId) {
        // The update carries only the id and end time, so ingestId must be the id of the task
        // returned by startIngest.
        Task update = Task.builder()
                .withId(ingestId)
                .withEnd(Instant.now())
                .build();

        client.updateTask(update);
    }

}
