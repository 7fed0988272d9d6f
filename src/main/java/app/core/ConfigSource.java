/*
 * Names where a configuration came from; JsonEntry pairs one with each configuration.
 */
package app.core;

public enum ConfigSource {
    STORED, OFFLINE_FILE
}
