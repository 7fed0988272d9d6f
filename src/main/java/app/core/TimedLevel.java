package app.core;

import org.json.JSONException;
import org.json.JSONObject;

public class TimedLevel implements JsonSource {
    public long timestamp;
    public Orientation level;

    public TimedLevel(final long timestamp, final Orientation level) {
        this.timestamp = timestamp;
        this.level = level;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public Orientation getLevel() {
        return this.level;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put(FramePool.decodeString(""), this.getTimestamp());
        jsonObject.put(SessionTracker2.decodeString(""), this.level.ordinal());
        return jsonObject;
    }
}
