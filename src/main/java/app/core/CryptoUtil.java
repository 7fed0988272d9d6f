/*
 * Turns encrypted bytes and a key string back into plain bytes. Every failure surfaces as one of
 * the checked exceptions decrypt declares.
 */
package app.core;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// The offline configuration's cipher: AES/CBC/PKCS5Padding, the key the SHA-256 of the key string,
// the data the 16-byte IV followed by the cipher text
public class CryptoUtil {

    public static byte[] decrypt(byte[] data, String key) throws UnsupportedEncodingException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, BadPaddingException,
            IllegalBlockSizeException {
        // Fewer than 16 bytes cannot hold even the IV.
        if (data.length < 16) {
            throw new IllegalBlockSizeException();
        }
        // Any key string hashes to 32 bytes, so the cipher always runs as AES-256.
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(Arrays.copyOf(data, 16)));
        // Example: 48 bytes of data leave 32 bytes, two blocks, of cipher text, which decrypt to
        // 16 to 31 bytes once the padding is stripped.
        return cipher.doFinal(data, 16, data.length - 16);
    }
}
