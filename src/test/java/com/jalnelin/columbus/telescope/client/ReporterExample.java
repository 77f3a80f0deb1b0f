/*
 * Runs a TelescopeReporter end to end: builds a STAGE reporter factory on a small thread pool,
 * starts a task and reports two events asynchronously. It waits for both, ends the task, then
 * reads the task and its events back through the factory's client.
 */
package com.jalnelin.columbus.telescope.client;

import com.jalnelin.columbus.telescope.api.Event;
import com.jalnelin.columbus.telescope.api.Task;
import com.jalnelin.columbus.telescope.api.query.EventQuery;
import com.jalnelin.columbus.telescope.api.response.SingleEventResponse;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Reports one run through a TelescopeReporter, then reads it back. Takes the Telescope host as its
 * argument, localhost:8080 by default.
 */
public class ReporterExample {

    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "localhost:8080";
        // One to two threads with a queue of 100; when that fills, the factory's rejection handler
        // takes the overflowing report instead of throwing to the caller.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 2, 500, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(100), new TelescopeReporterFactory.RejectedExecutionHandlerImpl());
        try {
            TelescopeReporterFactory factory = new TelescopeReporterFactoryBuilder()
                    .setEnv("STAGE")
                    .setHost(host)
                    .setExecutor(executor)
                    .createTelescopeReporterFactory();
            TelescopeClientImpl client = factory.getClient();
            // The requesting app id is set before any report, so the task and events are created
            // under it.
            client.setRequestingAppId("reporter-example");

            TelescopeReporter reporter = factory.getTelescopeReporter(new TelescopeReporterName() {
                @Override
                public String getReporterKey() {
                    return "example-ingest";
                }

                @Override
                public String getReporterName() {
                    return "Example ingest";
                }
            });
            reporter.startReporting();
            // A null task id here means startReporting left the reporter without a task, so
            // nothing would be reported.
            if (reporter.getTaskId() == null) {
                System.out.println("No task was started: is Telescope running at " + host + "?");
                return;
            }
            Optional<Future<SingleEventResponse>> brand = reporter.reportEvent(reporter.getEventBuilder()
                    .withType(EntityType.BRAND).withPayload("brand " + TelescopeReporter.encode(1001L)).build());
            Optional<Future<SingleEventResponse>> episode = reporter.reportEvent(reporter.getEventBuilder()
                    .withType(EntityType.EPISODE).withPayload("episode " + TelescopeReporter.encode(987654321L)).build());
            // Waiting for both sends before endReporting keeps the events inside the run and makes
            // them visible to the reads below; a timeout throws TimeoutException.
            brand.get().get(10, TimeUnit.SECONDS);
            episode.get().get(10, TimeUnit.SECONDS);
            reporter.endReporting();

            Task task = client.getTask(reporter.getTaskId()).getTask();
            System.out.println("Task " + reporter.getTaskId() + " of " + task.getProcess().get()
                    + " ran from " + task.getStart().get() + " to " + task.getEnd().get());
            EventQuery query = EventQuery.builder().withLimit(10).withOffset(0)
                    .withTaskIds(List.of(reporter.getTaskId())).build();
            for (Event found : client.findEvents(query).getEvents()) {
                // The event is fetched again with the flag set, since only then does getEvent
                // return the payload.
                Event event = client.getEvent(found.getId().get(), true).getEvent();
                System.out.println("  event " + event.getId().get() + " " + event.getType().get().name()
                        + ": " + event.getPayload().get());
            }
        } finally {
            // The pool's core thread would otherwise keep the JVM alive, including after the early
            // return above.
            executor.shutdown();
        }
    }
}
