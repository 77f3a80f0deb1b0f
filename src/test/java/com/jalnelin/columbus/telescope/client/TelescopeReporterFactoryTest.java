package com.jalnelin.columbus.telescope.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.jalnelin.columbus.telescope.api.Environment;
import com.jalnelin.columbus.telescope.api.Event;
import com.jalnelin.columbus.telescope.api.Process;
import com.jalnelin.columbus.telescope.api.Task;
import com.jalnelin.columbus.telescope.api.query.EventQuery;
import com.jalnelin.columbus.telescope.api.response.SingleEventResponse;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class TelescopeReporterFactoryTest extends StandInTest {

    private static final TelescopeReporterName NAME = new TelescopeReporterName() {
        @Override
        public String getReporterKey() {
            return "key";
        }

        @Override
        public String getReporterName() {
            return "name";
        }
    };
    private static final EventQuery ALL_EVENTS = EventQuery.builder().withLimit(10).withOffset(0).build();

    private static TelescopeReporterFactory factory(String env, String appId, ThreadPoolExecutor executor) {
        TelescopeReporterFactory factory = new TelescopeReporterFactoryBuilder()
                .setEnv(env).setHost(host()).setExecutor(executor).createTelescopeReporterFactory();
        factory.getClient().setRequestingAppId(appId);
        return factory;
    }

    private static Optional<Future<SingleEventResponse>> report(TelescopeReporter reporter) {
        return reporter.reportEvent(reporter.getEventBuilder().withType(EntityType.ITEM).withPayload("p").build());
    }

    @Test
    void reportsOneRun() throws Exception {
        TelescopeReporterFactory factory = factory("STAGE", "reporting", executor);
        TelescopeReporter reporter = factory.getTelescopeReporter(NAME);
        reporter.startReporting();
        report(reporter).get().get(10, TimeUnit.SECONDS);
        report(reporter).get().get(10, TimeUnit.SECONDS);
        reporter.endReporting();

        // Exactly one task for this app shows startReporting and endReporting worked on the same
        // task rather than creating a second.
        List<Task> tasks = factory.getClient().getAllTasks(10, 0).getTasks();
        assertEquals(1, tasks.size());
        Task task = tasks.get(0);
        Process process = task.getProcess().get();
        // The process takes its key and name from the reporter name and its environment from the
        // "STAGE" string.
        assertEquals(List.of("key", "name", Environment.STAGE), List.of(process.getKey(), process.getName(), process.getEnvironment()));
        assertTrue(task.getStart().isPresent() && task.getEnd().isPresent());
        assertEquals(Optional.of(reporter.getTaskId()), task.getId());
        assertEquals(List.of(task.getId(), task.getId()),
                factory.getClient().findEvents(ALL_EVENTS).getEvents().stream().map(Event::getTaskId).toList());
        // getReporterName returns the reporter key, not the display name.
        assertEquals("key", reporter.getReporterName());
    }

    @Test
    void badSetupLeavesReportersInert() {
        // NOWHERE is no Environment constant, so the factory yields an inert reporter: reports
        // give an empty Optional, the name is empty and no task is created.
        TelescopeReporterFactory unknownEnv = factory("NOWHERE", "nowhere", executor);
        TelescopeReporter inert = unknownEnv.getTelescopeReporter(NAME);
        inert.startReporting();
        assertEquals(Optional.empty(), report(inert));
        assertEquals("", inert.getReporterName());
        assertEquals(List.of(), unknownEnv.getClient().getAllTasks(10, 0).getTasks());

        TelescopeReporterFactory factory = factory("DEV", "not-started", executor);
        // A reporter that was never started also returns an empty Optional and stores nothing.
        assertEquals(Optional.empty(), report(factory.getTelescopeReporter(NAME)));
        assertEquals(List.of(), factory.getClient().findEvents(ALL_EVENTS).getEvents());
    }

    @Test
    void registersQueueSizeGauge() {
        ThreadPoolExecutor idle = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<>(5));
        // Adding straight to the queue bypasses execute, so no worker starts and the runnable
        // stays queued, giving the gauge a size of 1.
        idle.getQueue().add(() -> { });
        MetricRegistry registry = new MetricRegistry();
        TelescopeReporterFactoryBuilder builder = new TelescopeReporterFactoryBuilder()
                .setEnv("DEV").setHost(host()).setExecutor(idle).setMetricsRegistry(registry);
        builder.setMetricsPrefix("ingest").createTelescopeReporterFactory();
        // A blank prefix falls back to unnamed, so both factories register in the same registry
        // under distinct names.
        builder.setMetricsPrefix(" ").createTelescopeReporterFactory();

        Gauge<?> gauge = registry.getGauges().get("ingest-telescope-reporter.current-queue-size");
        assertEquals(1, gauge.getValue());
        assertTrue(registry.getGauges().containsKey("unnamed-telescope-reporter.current-queue-size"));
    }

    @Test
    void fullQueueDropsEvent() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // One thread and a queue of one: the blocking task below holds the thread and the empty
        // task fills the queue, so the next send is rejected.
        ThreadPoolExecutor full = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<>(1),
                new TelescopeReporterFactory.RejectedExecutionHandlerImpl());
        full.execute(() -> {
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
        });
        full.execute(() -> { });
        TelescopeReporterFactory factory = factory("DEV", "overflow", full);
        TelescopeReporter reporter = factory.getTelescopeReporter(NAME);
        reporter.startReporting();

        // The rejected send still yields a present Future, and the rejection is not thrown to the
        // caller.
        assertTrue(report(reporter).isPresent());
        release.countDown();
        full.shutdown();
        assertTrue(full.awaitTermination(10, TimeUnit.SECONDS));
        // After the pool drains, no event was stored, so the rejected send was dropped rather than
        // retried.
        assertEquals(List.of(), factory.getClient().findEvents(ALL_EVENTS).getEvents());
    }
}
