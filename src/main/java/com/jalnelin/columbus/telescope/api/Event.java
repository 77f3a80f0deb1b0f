/*
 * Holds one event as optional fields and builds it through a staged builder: multiStageBuilder
 * hands out a StageThreeBuilder typed as StageOneBuilder, so the compiler allows only withTaskId
 * first. Its StageTwoBuilder result allows only withTimestamp, and only after that are withType,
 * withPayload and build reachable. Every getter wraps its field in Optional because any field may
 * be unset, the id above all until Telescope assigns it.
 */
package com.jalnelin.columbus.telescope.api;

import com.jalnelin.columbus.telescope.client.EntityType;

import java.time.Instant;
import java.util.Optional;

/**
 * A progress report within a task. Telescope assigns the id when the event is created.
 */
public class Event {

    private String id;
    private String taskId;
    private Instant timestamp;
    /**
     * The kind of entity the event is about.
     */
    private EntityType type;
    /**
     * Free-form content of the report.
     */
    private String payload;

    private Event() {
    }

    /**
     * Sets the task id, then the timestamp, then the rest.
     */
    public static StageOneBuilder multiStageBuilder() {
        // One builder object plays all three stages; the narrowed return types, not separate
        // classes, enforce the order.
        return new StageThreeBuilder();
    }

    public Optional<String> getId() {
        return Optional.ofNullable(id);
    }

    public Optional<String> getTaskId() {
        return Optional.ofNullable(taskId);
    }

    public Optional<Instant> getTimestamp() {
        return Optional.ofNullable(timestamp);
    }

    public Optional<EntityType> getType() {
        return Optional.ofNullable(type);
    }

    public Optional<String> getPayload() {
        return Optional.ofNullable(payload);
    }

    @Override
    public String toString() {
        return "Event{id=" + id + ", taskId=" + taskId + ", timestamp=" + timestamp + ", type=" + type
                + ", payload=" + payload + '}';
    }

    public interface StageOneBuilder {
        StageTwoBuilder withTaskId(String taskId);
    }

    public interface StageTwoBuilder {
        StageThreeBuilder withTimestamp(Instant timestamp);
    }

    public static class StageThreeBuilder implements StageOneBuilder, StageTwoBuilder {
        private final Event event = new Event();

        private StageThreeBuilder() {
        }

        @Override
        public StageTwoBuilder withTaskId(String taskId) {
            event.taskId = taskId;
            return this;
        }

        @Override
        public StageThreeBuilder withTimestamp(Instant timestamp) {
            event.timestamp = timestamp;
            return this;
        }

        public StageThreeBuilder withType(EntityType type) {
            event.type = type;
            return this;
        }

        public StageThreeBuilder withPayload(String payload) {
            event.payload = payload;
            return this;
        }

        /**
         * Returns the builder's own Event rather than a copy, so a builder serves one event: later
         * with calls on it change the event already built.
         */
        public Event build() {
            return event;
        }
    }
}
