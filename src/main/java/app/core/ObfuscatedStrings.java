/*
 * Its one method, decodeString, returns the given string unchanged.
 */
package app.core;

public class ObfuscatedStrings {
    public static String decodeString(String str) {
        return str;
    }
}
