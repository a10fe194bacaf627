/*
 * Socket factory for Apache HttpClient that produces TLS sockets from one SSLContext. With the key
 * store constructor, the context is built from a client key store feeding key managers and a trust
 * store wrapped in KeyStoreTrustManager. With the no-argument constructor, a plain TLS context is
 * built on first use instead. connectSocket and the layered createSocket both check the server
 * certificate against the host name with the browser-compatible verifier, and close the sockets
 * they created when that check or the connection fails.
 */
package com.esri.core.internal.io.handler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class SslSocketFactory implements LayeredSocketFactory
{
  /**
   * Null until the key store constructor sets it or getSslContext builds a default one.
   */
  private SSLContext sslContext = null;

  public SslSocketFactory()
  {

  }

  public SslSocketFactory(final KeyStore keystorePKCS12, final String password, final KeyStore keystoreTrust)
  {
    try
    {
      KeyManager[] keyManagers = null;
      // Without a client key store keyManagers stays null, which SSLContext.init treats as the
      // default key managers.
      if(keystorePKCS12 != null)
      {
        keyManagers = createKeyManagers(keystorePKCS12, password);
      }
      TrustManager[] trustManagers = createTrustManagers(keystoreTrust);
      sslContext = SSLContext.getInstance("TLS");
      sslContext.init(keyManagers, trustManagers, null);
    }
    catch(Exception ex)
    {
      // Every failure, including a wrong key store password, surfaces as an unchecked
      // IllegalStateException.
      throw new IllegalStateException("Could not create SSL context from the given key stores", ex);
    }
  }

  private static SSLContext createTrustAllContext() throws IOException
  {
    try
    {
      SSLContext context = SSLContext.getInstance("TLS");
      
      // Null arguments make the context use the JSSE default key managers, trust managers and
      // random source.
      context.init(null, null, null);

      return context;
    }
    catch(Exception ex)
    {
      // Only the message is kept; the cause is not attached.
      throw new IOException(ex.getMessage());
    }
  }

  private SSLContext getSslContext() throws IOException
  {
    if (sslContext == null)
    {
      sslContext = createTrustAllContext();
    }

    return sslContext;
  }

  private static KeyManager[] createKeyManagers(final KeyStore keystore, final String password) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
  {
    if (keystore == null)
    {
      throw new IllegalArgumentException("Keystore may not be null");
    }
    KeyManagerFactory kmfactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    // A null password is passed as a null char array rather than an empty one.
    kmfactory.init(keystore, password != null ? password.toCharArray(): null);
    return kmfactory.getKeyManagers();
  }

  private static TrustManager[] createTrustManagers(final KeyStore keystore) throws KeyStoreException, NoSuchAlgorithmException
  {
    KeyStoreTrustManager tm = new KeyStoreTrustManager(keystore);
    return new TrustManager[] { tm };
  }

  public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException, UnknownHostException, ConnectTimeoutException
  {
    // Both timeouts come from the client parameters, and 0 means no timeout for each.
    int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
    int soTimeout = HttpConnectionParams.getSoTimeout(params);

    InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
    SSLSocket sslsock = (SSLSocket)((sock != null) ? sock : createSocket());

    try
    {
      // Binds only when a local address or a positive port is given. A negative port becomes 0 so
      // the system picks one.
      if ((localAddress != null) || (localPort > 0))
      {
        // we need to bind explicitly
        if (localPort < 0)
        {
          localPort = 0; // indicates "any"
        }
        InetSocketAddress isa = new InetSocketAddress(localAddress, localPort);
        sslsock.bind(isa);
      }

      sslsock.connect(remoteAddress, connTimeout);
      sslsock.setSoTimeout(soTimeout);
      // A host name mismatch throws an SSLException, which is an IOException, so the catch below
      // closes the socket.
      SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(host, sslsock);
    }
    catch (IOException ex)
    {
      // A socket passed in by the caller is left open for the caller to handle.
      if (sock == null)
      {
        try
        {
          sslsock.close();
        }
        catch (IOException ignore)
        {
        }
      }
      throw ex;
    }
    return sslsock;

  }

  @Override
  public boolean isSecure(Socket socket) throws IllegalArgumentException
  {
    // Returns true for any socket without inspecting it.
    return true;
  }

  @Override
  public Socket createSocket() throws IOException
  {
    return getSslContext().getSocketFactory().createSocket();
  }

  /**
   * Wraps an already connected socket, for example one tunnelled through a proxy, in TLS.
   * autoClose decides whether closing the TLS socket also closes the underlying one.
   */
  @Override
  public Socket createSocket(Socket sock, String host, int port, boolean autoClose) throws IOException, UnknownHostException
  {
    SSLSocket sslsock = (SSLSocket)getSslContext().getSocketFactory().createSocket(sock, host, port, autoClose);
    try
    {
      SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(host, sslsock);
    }
    catch (IOException ex)
    {
      try
      {
        sslsock.close();
      }
      catch (IOException ignore)
      {
      }
      throw ex;
    }
    return sslsock;
  }
}
