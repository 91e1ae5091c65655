/*
 * Used as a trust manager, this refuses every client chain. It accepts a server chain only when
 * the first certificate's public key, hex-encoded, equals the string given at construction, and it
 * reports no accepted issuers.
 */
package mellevel.alpha.app;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts a server only when its leaf certificate's encoded public key is the pinned one, given
 * as lower-case hex.
 */
public class PubKeyManager implements X509TrustManager {
    private final String pinnedPubKey;

    public PubKeyManager(String pinnedPubKey) {
        this.pinnedPubKey = pinnedPubKey;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        throw new CertificateException("Client certificates are not trusted.");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (chain == null || chain.length == 0) {
            throw new CertificateException("No server certificate.");
        }
        StringBuilder encoded = new StringBuilder();
        for (byte b : chain[0].getPublicKey().getEncoded()) {
            // Each byte becomes two lower-case digits, negative bytes included: 0x0A gives "0a"
            // and -1 gives "ff". The pin must therefore be lower-case with no separators to match.
            encoded.append(String.format("%02x", b));
        }
        if (!pinnedPubKey.equals(encoded.toString())) {
            throw new CertificateException("Server public key is not the pinned one.");
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
