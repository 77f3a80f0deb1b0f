/*
 * Declares the three calls an ingest process makes against Telescope: open a task, post events
 * carrying that task's id, then close the task by its id.
 */
package com.jalnelin.columbus.telescope.client;

import com.jalnelin.columbus.telescope.api.Event;
import com.jalnelin.columbus.telescope.api.Process;
import com.jalnelin.columbus.telescope.api.Task;

import java.util.List;

/**
 * Methods allowing ingest processes to report to Telescope.
 */
public interface IngestTelescopeClient {

    Task startIngest(Process process);

    List<Event> createEvents(Iterable<Event> events);

    void endIngest(String ingestId);
}
