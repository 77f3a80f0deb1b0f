package com.jalnelin.columbus.telescope.api;

/**
 * The deployment environment a process runs in. Users pass the constant name, e.g. "STAGE".
 */
public enum Environment {
    PRODUCTION,
    STAGE,
    DEV
}
