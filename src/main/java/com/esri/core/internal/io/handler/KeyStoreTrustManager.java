/*
 * Combines X509 trust managers made by the default TrustManagerFactory algorithm: first those
 * built from the given key store, then those built from the platform's defaults. Checks try the
 * managers in that order and pass as soon as one accepts the chain, so the key store's managers
 * get the first say. If every manager rejects the chain, the last rejection is thrown. The
 * accepted issuers are the union of every manager's issuers.
 */
package com.esri.core.internal.io.handler;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts a server certificate that either the given key store or the platform's trusted roots
 * vouch for. Without a key store it trusts what the platform trusts.
 */
public class KeyStoreTrustManager implements X509TrustManager {

  private final List<X509TrustManager> managers = new ArrayList<X509TrustManager>();

  public KeyStoreTrustManager(KeyStore keyStore) throws KeyStoreException, NoSuchAlgorithmException {
    if (keyStore != null) {
      add(keyStore);
    }
    // Passing null makes the factory use the platform's default trust material, so the default
    // managers always come last in the list.
    add(null);
  }

  private void add(KeyStore keyStore) throws KeyStoreException, NoSuchAlgorithmException {
    TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    factory.init(keyStore);
    for (TrustManager manager : factory.getTrustManagers()) {
      if (manager instanceof X509TrustManager) {
        managers.add((X509TrustManager) manager);
      }
    }
  }

  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    check(chain, authType, false);
  }

  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    check(chain, authType, true);
  }

  private void check(X509Certificate[] chain, String authType, boolean server) throws CertificateException {
    // Thrown only when the list holds no X509 manager; otherwise each rejection replaces it, and
    // the last one is thrown.
    CertificateException last = new CertificateException("No trust manager");
    for (X509TrustManager manager : managers) {
      try {
        if (server) {
          manager.checkServerTrusted(chain, authType);
        } else {
          manager.checkClientTrusted(chain, authType);
        }
        // One acceptance is enough, and the later managers are not consulted.
        return;
      } catch (CertificateException e) {
        last = e;
      }
    }
    throw last;
  }

  @Override
  public X509Certificate[] getAcceptedIssuers() {
    List<X509Certificate> issuers = new ArrayList<X509Certificate>();
    for (X509TrustManager manager : managers) {
      for (X509Certificate issuer : manager.getAcceptedIssuers()) {
        issuers.add(issuer);
      }
    }
    return issuers.toArray(new X509Certificate[issuers.size()]);
  }
}
