package com.jalnelin.columbus.telescope.api.query;

import com.google.common.collect.ImmutableList;
import com.jalnelin.columbus.telescope.client.EntityType;

import java.util.List;
import java.util.Optional;

/**
 * Pages through events, keeping those of the given type and task ids where these are given.
 */
public class EventQuery {

    /**
     * Most events to return; null when not set.
     */
    private Integer limit;
    /**
     * Matching events to skip first; null when not set.
     */
    private Integer offset;
    private EntityType type;
    /**
     * An event matches when its task id is one of these; empty matches any.
     */
    private List<String> taskIds = ImmutableList.of();

    private EventQuery() {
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

    public Optional<EntityType> getType() {
        return Optional.ofNullable(type);
    }

    public List<String> getTaskIds() {
        return taskIds;
    }

    public static class Builder {
        private final EventQuery query = new EventQuery();

        public Builder withLimit(int limit) {
            query.limit = limit;
            return this;
        }

        public Builder withOffset(int offset) {
            query.offset = offset;
            return this;
        }

        public Builder withType(EntityType type) {
            query.type = type;
            return this;
        }

        public Builder withTaskIds(List<String> taskIds) {
            query.taskIds = ImmutableList.copyOf(taskIds);
            return this;
        }

        public EventQuery build() {
            return query;
        }
    }
}
