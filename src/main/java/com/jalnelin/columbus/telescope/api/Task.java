/*
 * Holds one run of a process as optional fields filled through a Builder that, unlike Event's, has
 * no required order and checks nothing. A task sent for creation has no id, while an update can
 * carry just the id and the fields to change.
 */
package com.jalnelin.columbus.telescope.api;

import java.time.Instant;
import java.util.Optional;

/**
 * One run of a process. Telescope assigns the id when the task is created.
 */
public class Task {

    private String id;
    private Instant start;
    private Instant end;
    private Process process;

    private Task() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Optional<String> getId() {
        return Optional.ofNullable(id);
    }

    public Optional<Instant> getStart() {
        return Optional.ofNullable(start);
    }

    public Optional<Instant> getEnd() {
        return Optional.ofNullable(end);
    }

    public Optional<Process> getProcess() {
        return Optional.ofNullable(process);
    }

    public static class Builder {
        private final Task task = new Task();

        public Builder withId(String id) {
            task.id = id;
            return this;
        }

        public Builder withStart(Instant start) {
            task.start = start;
            return this;
        }

        public Builder withEnd(Instant end) {
            task.end = end;
            return this;
        }

        public Builder withProcess(Process process) {
            task.process = process;
            return this;
        }

        /**
         * Hands out the builder's own Task, not a copy, so reusing the builder changes tasks
         * already built.
         */
        public Task build() {
            return task;
        }
    }
}
