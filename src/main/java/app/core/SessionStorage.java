/*
 * Keeps the library's settings in one JSONObject, loaded from the state file on first use and
 * rewritten whole after every change through put. Typed getters and setters sit on four keys: the
 * offline policy as an enum ordinal, the stored and current configurations, and the server's valid
 * hash.
 */
package app.core;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

// The library's persisted state: one JSON file in the library's cache directory.
// A failed write is logged and the state stays in memory.
public class SessionStorage {
    public static final String FILE_NAME = "state.json";
    public static final String OFFLINE_POLICY = "offlinePolicy";
    public static final String STORED_CONFIGURATION = "storedConfiguration";
    public static final String CURRENT_CONFIGURATION = "currentConfiguration";
    public static final String VALID_HASH = "validHash";

    /**
     * Null until the first getState; resetState replaces it.
     */
    public static JSONObject state;

    public static synchronized JSONObject getState() {
        if (state == null) {
            String saved = FileCache.readString(FileCache.getFile(FILE_NAME));
            try {
                // A null read means nothing was saved and gives an empty state. Unparsable text is
                // logged and also replaced by an empty state, which the next put writes over the
                // file.
                state = saved == null ? new JSONObject() : new JSONObject(saved);
            } catch (JSONException e) {
                ErrorLog.logException(e, ObfuscatedStrings.decodeString(""));
                state = new JSONObject();
            }
        }
        return state;
    }

    public static synchronized void flush() {
        try {
            FileCache.saveBytes(FILE_NAME, TextUtils2.toBytes(getState().toString()));
        } catch (IOException e) {
            ErrorLog.logException(e, ObfuscatedStrings.decodeString(""));
        }
    }

    public static synchronized void put(String key, Object value) {
        try {
            // Every put ends in flush, so each change rewrites the whole file. A value org.json
            // rejects is logged, and the unchanged state is still written.
            getState().put(key, value);
        } catch (JSONException e) {
            ErrorLog.logException(e, ObfuscatedStrings.decodeString(""));
        }
        flush();
    }

    public static OfflinePolicy getOfflinePolicy() {
        int index = getState().optInt(OFFLINE_POLICY, -1);
        // The policy is stored as its ordinal, so the enum order must not change:
        // STORED_WITH_FALLBACK saves as 1 and reads back from 1. A missing key gives -1 and a null
        // policy.
        return index < 0 ? null : OfflinePolicy.values()[index];
    }

    public static void setOfflinePolicy(OfflinePolicy policy) {
        put(OFFLINE_POLICY, policy.ordinal());
    }

    public static JSONObject getStoredConfiguration() {
        return getState().optJSONObject(STORED_CONFIGURATION);
    }

    public static void setStoredConfiguration(JSONObject configuration) {
        put(STORED_CONFIGURATION, configuration);
    }

    public static void clearStoredConfiguration() {
        // org.json removes a key that is put with null, so this deletes the stored configuration
        // instead of storing null.
        put(STORED_CONFIGURATION, null);
    }

    public static void setCurrentConfiguration(JSONObject configuration) {
        put(CURRENT_CONFIGURATION, configuration);
    }

    public static void setServerValidHash(String hash) {
        put(VALID_HASH, hash);
    }

    public static String getValidHash() {
        // A missing hash gives null.
        return getState().optString(VALID_HASH, null);
    }

    // A fresh state: everything but the hash the server called valid
    public static synchronized void resetState() {
        String validHash = getValidHash();
        state = new JSONObject();
        // If no valid hash was saved, putting null leaves the fresh state empty; either way the
        // reset is flushed to the file.
        put(VALID_HASH, validHash);
    }

    public static void clearEntry(String name) throws JSONException {
        // Removes the named key, as putting null does, and flushes.
        put(name, null);
    }
}
