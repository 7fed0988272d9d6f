package app.core;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class NamedTagSet {

    public String name;
    public String label;
    public List<String> tags;

    public NamedTagSet(String name, String label, JSONArray tags) {
        this.name = name;
        this.label = label;
        this.tags = new ArrayList<>();

        if (tags != null && tags.length() > 0) {
            for (int i = 0; i < tags.length(); i++) {
                this.tags.add(tags.optString(i));
            }
        }
    }

    public String getLabel() {
        return label;
    }

    public String getName() {
        return name;
    }

    public List<String> getTags() {
        return tags;
    }

    public static String decodeString(String str) {
        char[] out = new char[str.length()];
        int i = str.length() - 1;
        while (i >= 0) {
            out[i] = (char)(str.charAt(i) ^ '8');
            i--;
            if (i < 0) break;
            out[i] = (char)(str.charAt(i) ^ 'S');
            i--;
        }
        return new String(out);
    }
}
