/*
 * String helpers: blank and normalized-equality checks, UTF-8 bytes, SHA-256 hex digests,
 * file-extension extraction and joining.
 */
package app.core;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class TextUtils2 {

    public static boolean isBlank(CharSequence text) {
        // Null, "" and "  " are all blank.
        return text == null || text.toString().trim().isEmpty();
    }

    public static boolean equalsNormalized(String a, String b) {
        if (a == null || b == null) {
            // Two nulls count as equal and one null as not; otherwise " Home " equals "home".
            return a == b;
        }
        return a.trim().equalsIgnoreCase(b.trim());
    }

    public static byte[] toBytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    public static String hashStringHex(String text) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(toBytes(text));
        StringBuilder hex = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // %02x writes each byte as two lowercase digits, a negative byte as unsigned (-1 gives
            // "ff"), so the 32-byte digest becomes 64 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static String truncatedHex(String text, int length) throws NoSuchAlgorithmException {
        // length must be 0 to 64, else substring throws.
        return hashStringHex(text).substring(0, length);
    }

    // The extension in lower case: from the first dot when whole ("mp4.zip"), else from the last ("zip")
    public static String suffixLower(String name, boolean whole) {
        int dot = whole ? name.indexOf('.') : name.lastIndexOf('.');
        // With no dot, the result is empty.
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }

    public static String joinArray(String[] parts, String separator) {
        return String.join(separator, parts);
    }
}
