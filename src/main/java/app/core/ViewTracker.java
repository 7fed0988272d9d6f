package app.core;

public class ViewTracker {
    public static String decodeString(String str) {
        return str;
    }
}
