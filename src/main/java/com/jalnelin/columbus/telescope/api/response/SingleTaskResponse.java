package com.jalnelin.columbus.telescope.api.response;

import com.jalnelin.columbus.telescope.api.Task;

/**
 * Telescope's answer: {"task": ...}.
 */
public class SingleTaskResponse {

    /**
     * The task that Telescope answered with.
     */
    private Task task;

    public Task getTask() {
        return task;
    }
}
