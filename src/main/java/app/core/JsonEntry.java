/*
 * Pairs a configuration object with the ConfigSource it came from, both fixed once built.
 */
package app.core;

import org.json.JSONObject;

public class JsonEntry {
    public final JSONObject configuration;
    public final ConfigSource source;

    public JsonEntry(JSONObject configuration, ConfigSource source) {
        this.configuration = configuration;
        this.source = source;
    }
}
