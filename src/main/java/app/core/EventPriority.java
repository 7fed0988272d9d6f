/*
 * Three event priorities; the example logs its screen event at NORMAL.
 */
package app.core;

public enum EventPriority {
    CRITICAL, HIGH, NORMAL
}
