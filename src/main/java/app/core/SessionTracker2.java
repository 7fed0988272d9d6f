/*
 * Its one method, decodeString, returns the given string unchanged.
 */
package app.core;

public class SessionTracker2 {
    public static String decodeString(String str) {
        return str;
    }
}
