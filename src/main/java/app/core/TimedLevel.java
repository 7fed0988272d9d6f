/*
 * Holds a timestamp and an Orientation and serializes them as a two-entry JSON object, with the
 * orientation stored as its enum ordinal, so reordering the Orientation constants changes the
 * output.
 */
package app.core;

import org.json.JSONException;
import org.json.JSONObject;

public class TimedLevel implements JsonSource {
    public long timestamp;
    public Orientation orientation;

    public TimedLevel(final long timestamp, final Orientation orientation) {
        this.timestamp = timestamp;
        this.orientation = orientation;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public Orientation getOrientation() {
        return this.orientation;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put(FramePool.decodeString(""), this.getTimestamp());
        // A null orientation throws NullPointerException here.
        jsonObject.put(SessionTracker2.decodeString(""), this.orientation.ordinal());
        return jsonObject;
    }
}
