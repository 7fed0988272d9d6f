/*
 * Keeps one process-wide registry, created on first use, that maps string keys to Stopwatch
 * objects and creates a Stopwatch the first time a key is asked for. swapCounters hands the
 * current map to the caller and can replace it with an empty one. countersToJson then turns such a
 * map into a JSON object of averages. The instance methods lock both the registry and the map they
 * touch.
 */
package app.core;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CounterRegistry {
    public static CounterRegistry instance = null;
    public HashMap<String, Stopwatch> counters = new HashMap<>();

    public static synchronized CounterRegistry getInstance() {
        if (instance == null) {
            instance = new CounterRegistry();
        }

        return instance;
    }

    /**
     * Entries whose average is negative are omitted, so averages {a: 12, b: -1} produce {"a": 12}.
     */
    public static JSONObject countersToJson(HashMap<String, Stopwatch> counters) throws JSONException {
        JSONObject result = new JSONObject();
        for (Map.Entry<String, Stopwatch> pair : counters.entrySet()) {
            int average = pair.getValue().getAverage();
            if (average >= 0) {
                result.put(pair.getKey(), average);
            }
        }

        return result;
    }

    /**
     * Repeated calls with the same key return the same Stopwatch until the map is swapped out or
     * cleared.
     */
    public synchronized Stopwatch getCounter(String key) {
        synchronized (counters) {
            Stopwatch regCounter = counters.get(key);
            if (regCounter == null) {
                regCounter = new Stopwatch(key);
                counters.put(key, regCounter);
            }

            return regCounter;
        }
    }

    /**
     * Without clearing, the returned map stays live and keeps receiving new counters. With
     * clearing, the caller holds the old map and later getCounter calls fill a fresh one.
     */
    public synchronized HashMap<String, Stopwatch> swapCounters(boolean clearCurrentCounters) {
        HashMap<String, Stopwatch> originalList = this.counters;

        if (clearCurrentCounters) {
            synchronized (originalList) {
                this.counters = new HashMap<>();
            }
        }

        return originalList;
    }

    public synchronized void clear() {
        synchronized (counters) {
            counters.clear();
        }
    }
}
