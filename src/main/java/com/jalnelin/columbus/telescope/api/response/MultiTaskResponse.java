package com.jalnelin.columbus.telescope.api.response;

import com.jalnelin.columbus.telescope.api.Task;

import java.util.List;

/**
 * Telescope's answer: {"tasks": ...}.
 */
public class MultiTaskResponse {

    /**
     * The tasks that Telescope found, in the order it keeps them.
     */
    private List<Task> tasks;

    public List<Task> getTasks() {
        return tasks;
    }
}
