/*
 * Two storage modes: kept in memory, or written to files.
 */
package app.core;

public enum StorageMode {
    MEMORY, FILES
}
