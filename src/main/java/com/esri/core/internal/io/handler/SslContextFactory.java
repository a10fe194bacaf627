/*
 * Builds TLS SSLContext instances whose trust decisions come from KeyStoreTrustManager, optionally
 * with client key managers taken from a KeyStore. Any failure is rethrown as an IOException that
 * carries only the original message.
 */
package com.esri.core.internal.io.handler;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class SslContextFactory {

	public static SSLContext createTrustAllContext() throws IOException {
		try {
			SSLContext ctx = SSLContext.getInstance("TLS");
			// Passes a null store to KeyStoreTrustManager and supplies no key managers.
			TrustManager[] trustAllCerts = new TrustManager[] { new KeyStoreTrustManager(
					null) };
			// A null SecureRandom lets the context use its default source of randomness.
			ctx.init(null, trustAllCerts, null);
			return ctx;
		} catch (Exception ex) {
			throw new IOException(ex.getMessage());
		}
	}

	public static SSLContext createSslContext(KeyStore crt, String password,
			KeyStore trustStore) throws IOException {
		try {
			KeyManager[] km = null;
			// Key managers are built only when a client key store is given; otherwise null leaves
			// key manager selection to the installed providers.
			if (crt != null) {
				km = createKeyManagers(crt, password);
			}

			TrustManager[] tm = createTrustManagers(trustStore);

			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(km, tm, null);
			return ctx;
		} catch (Exception ex) {
			throw new IOException(ex.getMessage());
		}
	}

	private static KeyManager[] createKeyManagers(KeyStore ks, String password)
			throws KeyStoreException, NoSuchAlgorithmException,
			UnrecoverableKeyException {
		if (ks == null) {
			throw new IllegalArgumentException("Keystore may not be null");
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// A null password is passed on as a null char array.
		factory.init(ks, password != null ? password.toCharArray() : null);
		return factory.getKeyManagers();
	}

	private static TrustManager[] createTrustManagers(KeyStore ts)
			throws KeyStoreException, NoSuchAlgorithmException {
		// The trust store may be null; it is handed to KeyStoreTrustManager unchanged.
		KeyStoreTrustManager tm = new KeyStoreTrustManager(ts);
		return new TrustManager[] { tm };
	}
}
