package app.core;

import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignedBatch implements JsonSource {

    public String signature;
    public List<String> items;
    public String appId;
    public String sessionId;

    public SignedBatch(String appId, String sessionId, List<String> items) throws NoSuchAlgorithmException {
        this.appId = appId;
        this.sessionId = sessionId;
        this.items = items;

        if (this.appId == null) this.appId = "";
        if (this.sessionId == null) this.sessionId = "";

        computeSignature();
    }

    private void computeSignature() throws NoSuchAlgorithmException {
        int count = items != null ? items.size() : 0;
        StringBuilder sb = new StringBuilder();

        sb.append(count);

        if (appId != null) sb.append(appId);
        if (sessionId != null) sb.append(sessionId);

        if (items != null) {
            for (String item : items) {
                sb.append(item);
            }
        }

        String hashHex = TextUtils2.hashStringHex(sb.toString());
        signature = String.format(StringTableC.decodeString(""), hashHex);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject data = new JSONObject();
        JSONArray arr = new JSONArray();

        if (items != null) {
            for (String item : items) {
                arr.put(item);
            }
        }

        data.put(StringTableC.decodeString(""), signature);
        data.put(NamedTagSet.decodeString(""), appId);
        data.put(StringTableC.decodeString(""), sessionId);
        data.put(NamedTagSet.decodeString(""), arr);
        return data;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getSignature() {
        return signature;
    }
}
