/*
 * Small org.json helpers: a shallow copy that can leave keys out, an array turned into a list, and
 * a shallow merge that overwrites keys.
 */
package app.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    public static JSONObject copy(JSONObject source) throws JSONException {
        // With no keys excluded, every top-level key is copied.
        return copyExcept(source);
    }

    public static JSONObject copyExcept(JSONObject source, String... keys) throws JSONException {
        List<String> excluded = Arrays.asList(keys);
        JSONObject copy = new JSONObject();
        for (Iterator<String> it = source.keys(); it.hasNext(); ) {
            String key = it.next();
            if (!excluded.contains(key)) {
                // Values are shared, not cloned: a nested object in the copy is the same instance
                // as in the source.
                copy.put(key, source.get(key));
            }
        }
        return copy;
    }

    public static List<Object> toList(JSONArray array) {
        List<Object> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            // opt keeps each element as stored, nested arrays and objects included, in index
            // order.
            list.add(array.opt(i));
        }
        return list;
    }

    // The keys of from overwrite those of into
    public static void merge(JSONObject into, JSONObject from) throws JSONException {
        for (Iterator<String> it = from.keys(); it.hasNext(); ) {
            String key = it.next();
            // Example: merging {"b":3} into {"a":1,"b":2} gives {"a":1,"b":3}; nested objects are
            // replaced whole, not merged.
            into.put(key, from.get(key));
        }
    }

    public static String decodeString(String str) {
        return str;
    }
}
