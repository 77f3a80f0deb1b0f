package com.jalnelin.columbus.telescope.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalnelin.columbus.telescope.api.Environment;
import com.jalnelin.columbus.telescope.api.Event;
import com.jalnelin.columbus.telescope.api.Process;
import com.jalnelin.columbus.telescope.api.query.EventQuery;

import java.util.List;

import org.junit.jupiter.api.Test;

class IngestTelescopeClientImplTest extends StandInTest {

    @Test
    void ingestRun() {
        TelescopeClientImpl client = connect("ingest");
        IngestTelescopeClient ingest = IngestTelescopeClientImpl.create(client);
        String id = ingest.startIngest(Process.create("ingest", "Ingest", Environment.DEV)).getId().get();

        List<Event> events = ingest.createEvents(List.of(
                event(id, EntityType.ITEM, "one"), event(id, EntityType.ITEM, "two")));
        assertEquals(2, events.size());
        // Each returned event carries an id, which the events passed in lacked.
        assertTrue(events.stream().allMatch(event -> event.getId().isPresent()));
        ingest.endIngest(id);
        assertTrue(client.getTask(id).getTask().getEnd().isPresent());
    }

    @Test
    void createEventsRefusesAllWhenOneLacksTaskId() {
        TelescopeClientImpl client = connect("ingest-without-task");
        IngestTelescopeClient ingest = IngestTelescopeClientImpl.create(client);
        assertThrows(IllegalArgumentException.class, () -> ingest.createEvents(List.of(
                event("t1", EntityType.ITEM, "one"), event(null, EntityType.ITEM, "two"))));
        // Nothing is stored, not even the first event with its valid task id, so the whole list is
        // checked before anything is sent. The separate app id keeps other tests' events out of
        // this query.
        assertEquals(List.of(), client.findEvents(EventQuery.builder().withLimit(10).withOffset(0).build()).getEvents());
    }
}
