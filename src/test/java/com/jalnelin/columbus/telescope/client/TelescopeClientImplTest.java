package com.jalnelin.columbus.telescope.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalnelin.columbus.telescope.api.Environment;
import com.jalnelin.columbus.telescope.api.Event;
import com.jalnelin.columbus.telescope.api.Process;
import com.jalnelin.columbus.telescope.api.Task;
import com.jalnelin.columbus.telescope.api.query.EventQuery;
import com.jalnelin.columbus.telescope.api.query.TaskQuery;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class TelescopeClientImplTest extends StandInTest {

    @Test
    void tasks() {
        TelescopeClientImpl client = connect("tasks");
        Process process = Process.create("key", "name", Environment.DEV);
        Instant now = Instant.now();
        // The early task starts an hour before now, so the window below excludes it while late,
        // starting at now, falls inside.
        Task early = client.createTask(Task.builder().withStart(now.minusSeconds(3600)).withProcess(process).build()).getTask();
        Task late = client.createTask(Task.builder().withStart(now).withProcess(process).build()).getTask();
        String id = early.getId().get();

        Task read = client.getTask(id).getTask();
        assertEquals("name", read.getProcess().get().getName());
        assertEquals(Environment.DEV, read.getProcess().get().getEnvironment());
        // An update carrying only the id and an end sets the end, which the next read returns.
        client.updateTask(Task.builder().withId(id).withEnd(now).build());
        assertEquals(Optional.of(now), client.getTask(id).getTask().getEnd());

        // Of the two tasks, with both arguments 1, only late comes back.
        assertEquals(List.of(late.getId()), client.getAllTasks(1, 1).getTasks().stream().map(Task::getId).toList());
        TaskQuery window = TaskQuery.builder().withLimit(10).withOffset(0)
                .withFrom(now.minusSeconds(60)).withTo(now.plusSeconds(60)).build();
        assertEquals(List.of(late.getId()), client.findTasks(window).getTasks().stream().map(Task::getId).toList());
        // A task read under a different app id gets a non-2xx answer, which HttpExecutor turns
        // into IllegalStateException.
        assertThrows(IllegalStateException.class, () -> connect("another-app").getTask(id));
    }

    @Test
    void events() throws Exception {
        TelescopeClientImpl client = connect("events");
        Event first = client.createEventSync(event("t1", EntityType.ITEM, "one")).getEvent();
        Event second = client.createEvent(event("t2", EntityType.ITEM, "two")).get(10, TimeUnit.SECONDS).getEvent();
        client.createEventSync(event("t1", EntityType.BRAND, "three"));
        client.createEventSync(event("t3", EntityType.ITEM, "four"));
        String id = first.getId().get();
        assertTrue(second.getId().isPresent());

        assertEquals(Optional.empty(), client.getEvent(id).getEvent().getPayload());
        assertEquals(Optional.of("one"), client.getEvent(id, true).getEvent().getPayload());
        EventQuery query = EventQuery.builder().withLimit(10).withOffset(0)
                .withType(EntityType.ITEM).withTaskIds(List.of("t1", "t2")).build();
        // The type filter drops the BRAND event "three" and the task-id filter drops "four" under
        // t3, leaving first and second in creation order.
        assertEquals(List.of(first.getId(), second.getId()),
                client.findEvents(query).getEvents().stream().map(Event::getId).toList());
    }

    @Test
    void retriesServerErrorsOnly() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        HttpServer flaky = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        flaky.createContext("/", exchange -> {
            int count = requests.incrementAndGet();
            // Paths ending in missing get 404; any other request gets 503 twice and 200 from the
            // third on, always with the same body.
            int status = exchange.getRequestURI().getPath().endsWith("missing") ? 404 : count <= 2 ? 503 : 200;
            byte[] body = "{\"task\":{\"id\":\"t\"}}".getBytes();
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        flaky.start();
        try {
            TelescopeClientImpl client = TelescopeClientImpl.create(
                    "localhost:" + flaky.getAddress().getPort(), executor, null, null);
            assertEquals(Optional.of("t"), client.getTask("t").getTask().getId());
            // Three requests, 503, 503 then 200, show the client retries server errors; getAndSet
            // resets the count for the next check.
            assertEquals(3, requests.getAndSet(0));
            assertThrows(IllegalStateException.class, () -> client.getTask("missing"));
            // A single request for the 404 shows a client error is not retried.
            assertEquals(1, requests.get());
        } finally {
            flaky.stop(0);
        }
    }
}
