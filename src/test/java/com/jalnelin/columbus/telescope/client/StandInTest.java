package com.jalnelin.columbus.telescope.client;

import com.jalnelin.columbus.telescope.api.Event;
import com.jalnelin.columbus.telescope.stub.TelescopeStandIn;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.time.Instant;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Runs a test class against a Telescope stand-in on a free port.
 */
abstract class StandInTest {

    static HttpServer standIn;
    static ThreadPoolExecutor executor;

    @BeforeAll
    static void startStandIn() throws IOException {
        // Port 0 lets the system pick a free port, which host then reads back from the bound
        // address.
        standIn = TelescopeStandIn.start(0);
        // A single thread with an unbounded queue runs async sends one at a time in submission
        // order and never rejects one.
        executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    }

    @AfterAll
    static void stopStandIn() {
        standIn.stop(0);
        executor.shutdownNow();
    }

    static String host() {
        return "localhost:" + standIn.getAddress().getPort();
    }

    static TelescopeClientImpl connect(String appId) {
        TelescopeClientImpl client = TelescopeClientImpl.create(host(), executor, null, null);
        client.setRequestingAppId(appId);
        return client;
    }

    static Event event(String taskId, EntityType type, String payload) {
        return Event.multiStageBuilder().withTaskId(taskId).withTimestamp(Instant.now())
                .withType(type).withPayload(payload).build();
    }
}
