package com.esri.core.internal.io.handler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Creates TLS sockets for HttpClient from a given context or the JVM default. It checks the host
 * name with browser-compatible rules after each connect.
 */
public class CustomSSLSocketFactory implements LayeredSocketFactory
{
  private SSLContext sslContext = null;

  private final X509HostnameVerifier hostnameVerifier =
      SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

  /**
   * Creates a secure context from the given key store, its password and trust store.
   */
  public CustomSSLSocketFactory(KeyStore keyStore, String password, KeyStore trustStore)
  {
    try
    {
      // If creation fails, construction fails as well, so the given stores are never replaced by
      // the JVM default.
      sslContext = SslContextFactory.createSslContext(keyStore, password, trustStore);
    }
    catch (Exception ex)
    {
      throw new IllegalStateException("Could not create SSL context from the given key stores", ex);
    }
  }

/**
 * Default constructor. The context is created on first use.
 */
public CustomSSLSocketFactory()
{
  //empty
}

/**
 * Returns the ssl context, creating it if none is set yet.
 * @return SSLContext used for the sockets
 * @throws IOException if the context cannot be created
 */
private SSLContext getSslContext() throws IOException
{

  if(sslContext == null) {
    try {
      sslContext = SSLContext.getDefault();
    } catch (NoSuchAlgorithmException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  return sslContext;
}

@Override
public Socket connectSocket(final Socket sock, final String host,
    final int port, final InetAddress localAddress, final int localport,
    final HttpParams params) throws IOException, UnknownHostException,
    ConnectTimeoutException
{
  int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
  int soTimeout = HttpConnectionParams.getSoTimeout(params);
  int localPort = localport;

  final InetSocketAddress remoteAddress =
      new InetSocketAddress(host, port);

  // A socket passed in must be an SSLSocket, otherwise the cast throws ClassCastException.
  SSLSocket sslsock = (SSLSocket) ((sock != null) ? sock : createSocket());

  // The socket is bound only when a local address or a positive port is requested. A negative port
  // becomes 0, which lets the system choose.
  if ((localAddress != null) || (localPort > 0))
  {

    // we need to bind explicitly
    if (localPort < 0)
    {
      localPort = 0; // indicates "any"
    }

    final InetSocketAddress isa =
        new InetSocketAddress(localAddress, localPort);
    sslsock.bind(isa);
  }

  sslsock.connect(remoteAddress, connTimeout);
  sslsock.setSoTimeout(soTimeout);
  // A host mismatch closes the socket and rethrows, so no unverified socket is returned.
  verifyHostname(host, sslsock);
  return sslsock;

}

private void verifyHostname(final String host, final SSLSocket sslsock) throws IOException
{
  try
  {
    hostnameVerifier.verify(host, sslsock);
  }
  catch (IOException e)
  {
    try
    {
      sslsock.close();
    }
    catch (IOException ignore)
    {
      // ignore
    }
    throw e;
  }
}

@Override
public Socket createSocket() throws IOException
{
  return getSslContext().getSocketFactory().createSocket();
}

@Override
public boolean isSecure(final Socket socket) throws IllegalArgumentException
{
  // Every socket is reported as secure, whatever socket is passed in.
  return true;
}

@Override
public Socket createSocket(final Socket socket, final String host,
    final int port, final boolean autoClose) throws IOException,
    UnknownHostException
{
  // Wraps an already connected socket in TLS for the given host and port, then checks the host
  // name.
  SSLSocket sslsock = (SSLSocket) getSslContext().getSocketFactory().createSocket(socket, host,
      port, autoClose);
  verifyHostname(host, sslsock);
  return sslsock;
}

}
