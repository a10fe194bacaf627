/*
 * Security failure exception that carries a numeric error code beside its message, for callers
 * that read errors through the EsriErrorCode interface. The code-only constructor builds its
 * message with getMSG, the other constructors take a message or cause as given, and getDescription
 * returns that same message. When built from a Throwable alone, the code stays at -1.
 */
package com.esri.core.io;

/**
 * Exceptions related to authentication or authorization.
 */
public class EsriSecurityException extends Exception implements EsriErrorCode {
  private static final long serialVersionUID = 1L;

  public static final int AUTHENTICATION_FAILED = -10001;
  public static final int TOKEN_INVALID = -10002;
  public static final int TOKEN_SERVICE_NOT_FOUND = -10003;
  public static final int UNTRUSTED_SERVER_CERTIFICATE = -10004;
  public static final int NTLM_NULL_DOMAIN = -10005;
  public static final int MISSING_CLIENT_CERTIFICATE = -10006;

  public static final String HTTP_AUTHENTICATION_FAIL_MESSAGE = "Invalid or missing user credentials";
  public static final String TOKEN_AUTHENTICATION_FAIL_MESSAGE = "Unauthorized access to a secure service";

  /**
   * Default of -1 matches none of the six constants, so an exception built only from a cause
   * reports no defined code.
   */
  int code = -1;

  public EsriSecurityException(int code)
  {
    // The message has to be computed statically because the super call must come first; for
    // TOKEN_INVALID (-10002) it begins "EsriSecurityException[code = -10002 msg = User supplied a
    // token".
    super(EsriSecurityException.getMSG(code));
    this.code = code;
  }

  public EsriSecurityException(Throwable e)
  {
    super(e);
  }

  public EsriSecurityException(int code, String message, Throwable cause)
  {
    super(message, cause);
    this.code = code;
  }

  public EsriSecurityException(int code, String message)
  {
    super(message);
    this.code = code;
  }

  @Override
  public int getCode()
  {
    return this.code;
  }

  public static String getMSG(int code)
  {
    // Each of the six constants gets its own text with the code embedded. Any other value,
    // including the default -1, falls through to the generic text below, which leaves the code
    // out.
    switch (code) {
    case MISSING_CLIENT_CERTIFICATE:
      return "EsriSecurityException[code = " + code + " msg = Client certificate is required but has not been set in the trust store.";
    case AUTHENTICATION_FAILED:
      return "EsriSecurityException[code = " + code + " msg = User credentials were invalid. Please supply a valid username and password in order to access the secure service.";
    case TOKEN_INVALID:
      return "EsriSecurityException[code = " + code + " msg = User supplied a token that was invalid or the validity of the token has expired.";
    case TOKEN_SERVICE_NOT_FOUND:
      return "EsriSecurityException[code = " + code + " msg = Unable to find a token service to generate a security token. A valid token service URL must be specified.";
    case UNTRUSTED_SERVER_CERTIFICATE:
      return "EsriSecurityException[code = " + code + " msg = Untrusted server certificate.";
    case NTLM_NULL_DOMAIN:
      return "EsriSecurityException[code = " + code + " msg = NTLM authentication attempted with a null domain.";
    }

    return "EsriSecurityException[Undefined error";
  }

  @Override
  public String getDescription()
  {
    // For the cause-only constructor this is the cause's toString, as Exception(Throwable) sets
    // it.
    return getMessage();
  }
}
