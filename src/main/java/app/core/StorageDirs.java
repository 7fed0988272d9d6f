/*
 * An enum with the single constant EXCLUDED.
 */
package app.core;

public enum StorageDirs {
    EXCLUDED
}
