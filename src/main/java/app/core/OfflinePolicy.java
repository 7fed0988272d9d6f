/*
 * Four policies that SessionStorage saves as their ordinal, so their order matters.
 */
package app.core;

public enum OfflinePolicy {
    STORED_ONLY, STORED_WITH_FALLBACK, OFFLINE_FILE, DISABLED
}
