package app.core;

import org.json.JSONException;
import org.json.JSONObject;

public class EventRecord2 implements JsonSource {
    public String name;
    public EventPriority type;
    public long timestamp;
    public long parentId = -1;
    public boolean active;

    public EventRecord2(String name, long dateTaken, boolean active, EventPriority type) {
        this.name = name;
        this.timestamp = dateTaken;
        this.active = active;
        this.type = type;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject record = new JSONObject();
        record.put(RepeatingTask.unscramble(""), name);
        record.put(StringTableC.decodeString(""), active);
        record.put(RepeatingTask.unscramble(""), type.ordinal());
        record.put(StringTableC.decodeString(""), timestamp);
        if (parentId != -1) {
            record.put(RepeatingTask.unscramble(""), parentId);
        }
        return record;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public EventPriority getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }
}
