package com.esri.android.geotrigger.internal.util;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Provides trust to a server based on the identity key of the server.
 * <p/>
 * The server certificate chain is first validated by the platform's default trust managers. The public key of the
 * server certificate must then match one of the pinned keys.
 */
public class CertificatePinningTrustManager implements X509TrustManager {

    /**
     * Each entry is a public key's encoded form as lowercase hex with no leading zeros, the format
     * built in checkServerTrusted. Matching is exact string equality, so a new key must be added
     * in that same form.
     */
    private final static Set<String> pinnedKeys = new HashSet<String>() {{
        add("30820122300d06092a864886f70d01010105000382010f003082010a0282010100ce27e646f6389a25f6fbff149759f94d6fc341dfd67b8210faa402284ffa0f01dadde8ace582a4275bf79231c29a1709b73b74039620a5d54f5b0404117ce8e11bfb7b559f40799adc360e58a53ca4000264755d58823a085c8c7456fa099be674da9efdd2941995149070e827e0242f936d8a0f7bec2e8995310dc798631a13dc1fda8dcf968946187762872173a4fc172daa0a5098b5ea2cad412a44836603c67597e71771a09ae6a03fb3f256a4b2973ddbfb7ccdab259c14bfa3e940afa197cdfe505a6f6a396ada847bcbbe78c1ef4fedc2a521bb9cd4432475936074e59aa683eb5da549e6ec57500dd1f5a13379b66b1964bb71cb9c2fe56d9e9ad66f0203010001");
        add("30820122300d06092a864886f70d01010105000382010f003082010a0282010100ae638e47ae72ba51a1072aca6baf2a80edd31f115c6d1ec5b26832e54c6c18a9105309077fd073f3fffb698d0536b2246e32dc099228aaac5b410c2a8ec30c174fda69ec1e27694d792415b2e9e20abb1bb9958884dc316d838340b3d469a388997fae5e5f93e037a5498564477cb824015c2ddf2f9550f74b36a1cb3c4721ae92e4d11102ceab7fb9f18cbef9066c8c5c8932b5ab20a6f6c71d64ffcffe79acf27d46959370edbaedefcfaa13a8aef5fc5b6f80222ecc16a5a48c3b349958a55c47ad13d2a6be2c2ed71a3ee8efb30b6c4e4fcfa52fbfa9e3c72a1a83f3f9fc209780133a84639d84f3fd11d026349a9abe085627d48dc7c7e7ac19ece035b90203010001");
    }};

    /**
     * Unused
     */
    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
        throw new UnsupportedOperationException("checkClientTrusted is not supported.");
    }

    /**
     * Unused
     */
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        throw new UnsupportedOperationException("getAcceptedIssuers is not supported.");
    }

    /**
     * Checks the certificate chain using the default Android trust managers. If OK, then it checks if the server
     * certificate's public key is one of the trusted identity keys above.
     *
     * @param chain    The certificate chain.
     * @param authType The key exchange authentication type.
     * @throws CertificateException The chain must be OK to Android and the server certificate must contain a trusted
     *                              identity key.
     */
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Null or empty chains raise IllegalArgumentException, not CertificateException.
        if (chain == null) {
            throw new IllegalArgumentException("X509Certificate array is null");
        }

        if (!(chain.length > 0)) {
            throw new IllegalArgumentException("X509Certificate array is empty");
        }

        // Checked before platform validation, so a non-RSA server key is refused without consulting
        // the system trust store.
        if (!(chain[0].getPublicKey() instanceof RSAPublicKey)) {
            throw new CertificateException("Server key is not RSA");
        }

        // First do the default validation with all registered certificates with Android
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
            // A null KeyStore loads the platform's default trusted roots.
            tmf.init((KeyStore) null);

            // Every default trust manager must accept the chain. Any failure, including an
            // unexpected runtime exception, is rethrown as CertificateException.
            for (TrustManager trustManager : tmf.getTrustManagers()) {
                ((X509TrustManager) trustManager).checkServerTrusted(chain, authType);
            }

        } catch (Exception e) {
            throw new CertificateException(e);
        }

        // Then check the server certificate's public key against the pinned keys
        RSAPublicKey key = (RSAPublicKey) chain[0].getPublicKey();
        // hex string
        String keyString = new BigInteger(1, key.getEncoded()).toString(16);

        // Only the leaf certificate's key is compared; intermediates and roots are not pinned.
        // Passing platform validation alone is not enough.
        if (!pinnedKeys.contains(keyString)) {
            throw new CertificateException("Unable to verify the identity of the remote server.");
        }
    }
}
