package com.jalnelin.columbus.telescope.api;

import com.google.common.base.Preconditions;

/**
 * A process that reports to Telescope: each of its runs is a task.
 */
public class Process {

    /**
     * Identifies the process across its runs.
     */
    private String key;
    /**
     * Human-readable name of the process.
     */
    private String name;
    private Environment environment;

    private Process() {
    }

    /**
     * Throws NullPointerException when any argument is missing.
     */
    public static Process create(String key, String name, Environment environment) {
        Process process = new Process();
        process.key = Preconditions.checkNotNull(key);
        process.name = Preconditions.checkNotNull(name);
        process.environment = Preconditions.checkNotNull(environment);
        return process;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public Environment getEnvironment() {
        return environment;
    }

    @Override
    public String toString() {
        return "Process{key=" + key + ", name=" + name + ", environment=" + environment + '}';
    }
}
