/*
 * Wraps a hostname verifier so that each check first runs the delegate's hostname match and then
 * asks HttpTransport to check the peer certificates. The three throwing overloads let a failure
 * from either step propagate as an exception, while the boolean SSLSession overload turns any
 * failure into false. The overload that receives only names has no certificates to check, so it
 * runs the hostname match alone.
 */
package app.core;

import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.X509HostnameVerifier;

public class PinningHostnameVerifier implements X509HostnameVerifier
{
    public final X509HostnameVerifier delegate;
    public final HttpTransport pinner;
    
    public PinningHostnameVerifier(final HttpTransport pinner, final X509HostnameVerifier delegate) {
        this.pinner = pinner;
        this.delegate = delegate;
    }

    @Override
    public void verify(final String host, final X509Certificate x509Certificate) throws SSLException {
        this.delegate.verify(host, x509Certificate);
        // The certificate check runs only after the hostname check has passed, because
        // delegate.verify throws on a mismatch.
        this.pinner.verifyCertificates(new Certificate[] { x509Certificate }, true);
    }
    
    @Override
    public void verify(final String host, final SSLSocket sslSocket) throws IOException {
        this.delegate.verify(host, sslSocket);
        this.pinner.verifyCertificates(sslSocket.getSession().getPeerCertificates(), true);
    }
    
    @Override
    public void verify(final String host, final String[] cns, final String[] subjectAlts) throws SSLException {
        this.delegate.verify(host, cns, subjectAlts);
    }
    
    @Override
    public boolean verify(final String host, final SSLSession sslSession) {
        // Returns before touching certificates when the hostname does not match.
        if (!this.delegate.verify(host, sslSession)) {
            return false;
        }
        try {
            return this.pinner.verifyCertificates(sslSession.getPeerCertificates(), false);
        }
        catch (Exception ex) {
            ErrorLog.logException(ex, JsonUtils.decodeString(""));
            return false;
        }
    }
}
