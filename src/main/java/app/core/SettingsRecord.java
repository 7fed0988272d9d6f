package app.core;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsRecord implements JsonSource {

    public String label;
    public String value;
    public boolean visible;
    public boolean enabled;

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject data = new JSONObject();
        data.put(NamedTagSet.decodeString(""), label);
        data.put(AppResources.xorDecode(""), value);
        data.put(NamedTagSet.decodeString(""), visible);
        data.put(AppResources.xorDecode(""), enabled);
        return data;
    }

    public void setLabel(String s) {
        this.label = s;
    }

    public void setEnabled(boolean b) {
        this.enabled = b;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setVisible(boolean visible) {this.visible = visible;}
}
