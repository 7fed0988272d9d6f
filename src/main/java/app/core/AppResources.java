/*
 * Its one method, xorDecode, returns the given string unchanged.
 */
package app.core;

public class AppResources {
    public static String xorDecode(String str) {
        return str;
    }
}
