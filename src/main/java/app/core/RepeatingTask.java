/*
 * Its one method, unscramble, returns the given string unchanged.
 */
package app.core;

public class RepeatingTask {
    public static String unscramble(String str) {
        return str;
    }
}
