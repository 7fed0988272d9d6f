/*
 * Its one method, decodeString, returns the given string unchanged.
 */
package app.core;

public class RecorderController {
    public static String decodeString(String str) {
        return str;
    }
}
