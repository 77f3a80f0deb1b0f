package com.jalnelin.columbus.telescope.api.query;

import java.time.Instant;
import java.util.Optional;

/**
 * Pages through tasks, keeping those whose start lies from {@code from} to {@code to} where these
 * are given.
 */
public class TaskQuery {

    /**
     * Most tasks to return; null when not set.
     */
    private Integer limit;
    /**
     * Matching tasks to skip first; null when not set.
     */
    private Integer offset;
    private Instant from;
    private Instant to;

    private TaskQuery() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Integer getLimit() {
        return limit;
    }

    public Integer getOffset() {
        return offset;
    }

    public Optional<Instant> getFrom() {
        return Optional.ofNullable(from);
    }

    public Optional<Instant> getTo() {
        return Optional.ofNullable(to);
    }

    public static class Builder {
        private final TaskQuery query = new TaskQuery();

        public Builder withLimit(int limit) {
            query.limit = limit;
            return this;
        }

        public Builder withOffset(int offset) {
            query.offset = offset;
            return this;
        }

        public Builder withFrom(Instant from) {
            query.from = from;
            return this;
        }

        public Builder withTo(Instant to) {
            query.to = to;
            return this;
        }

        public TaskQuery build() {
            return query;
        }
    }
}
