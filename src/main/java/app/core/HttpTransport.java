/*
 * Decides whether a certificate chain is accepted by looking for a certificate whose public-key
 * hash is among the pins. One match anywhere in the chain is enough. When none matches, the caller
 * chooses between a false result and an SSLException.
 */
package app.core;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.SSLException;

// Certificate pinning: the pins are base64 SHA-256 hashes of the accepted certificates' public keys
public class HttpTransport {
    public final Set<String> pins;

    public HttpTransport(String... pins) {
        // Duplicate pins collapse in the set, and an empty list leaves every chain unpinned.
        this.pins = new HashSet<>(Arrays.asList(pins));
    }

    public boolean verifyCertificates(Certificate[] chain, boolean throwIfUnpinned) throws SSLException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (Certificate certificate : chain) {
                // digest() resets the MessageDigest, so one instance hashes each certificate in
                // turn; an empty chain skips the loop and counts as no match.
                byte[] hash = digest.digest(certificate.getPublicKey().getEncoded());
                // NO_WRAP keeps the base64 on one line, so it can equal a pin string.
                if (pins.contains(Base64.encodeToString(hash, Base64.NO_WRAP))) {
                    return true;
                }
            }
        } catch (NoSuchAlgorithmException e) {
            throw new SSLException(e);
        }
        if (throwIfUnpinned) {
            throw new SSLException(JsonUtils.decodeString(""));
        }
        return false;
    }
}
