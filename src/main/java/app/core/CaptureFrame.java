/*
 * Its one method, unscramble, returns the given string unchanged.
 */
package app.core;

public class CaptureFrame {
    public static String unscramble(String str) {
        return str;
    }
}
