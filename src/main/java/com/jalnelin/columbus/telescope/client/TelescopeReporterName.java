/*
 * Supplies the key and name from which each reporter's Process is created.
 */
package com.jalnelin.columbus.telescope.client;

public interface TelescopeReporterName {

    String getReporterKey();

    String getReporterName();
}
