/*
 * Holds one set of service credentials: a username and password or a token with its referer and
 * expiry, plus token service URL, server URL, SSL flag and authentication type. Once a token is
 * set, setUsernameAndPassword will not add a username and password. One key store is shared by all
 * instances through a static field and is passed on to EsriHttpUtils when set. The copy
 * constructor, equals, hashCode and serialization all work over the same nine instance fields, and
 * writeObject and readObject must keep one field order.
 */
package com.esri.core.internal.io.handler;

import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials.AuthenticationType;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.KeyStore;

public class CredentialsInternal implements Serializable{
	private static final long serialVersionUID = 5661154003751399898L;
	
	protected String username = null;
	private String password = null;
	private String token = null;
	private String tokenServiceUrl = null;
	private String referer = null;
	/**
	 * Static, so one key store applies to every instance and is never part of copies, equality or
	 * the serialized form.
	 */
	private static KeyStore keyStore = null;
	protected boolean sslRequired;
	private AuthenticationType authenticationType = null;
	/**
	 * Stays 0 until setToken runs.
	 */
	private long tokenExpiration;
	/**
	 * Starts as an empty string rather than null, so equals and hashCode tell a fresh object apart
	 * from one whose serverUrl was set to null.
	 */
	private String serverUrl = "";
	

	public CredentialsInternal() {
		
	}

	/**
	 * Copies the nine instance fields by reference; a null argument leaves every default in place,
	 * including the empty serverUrl.
	 */
	public CredentialsInternal(CredentialsInternal credentials){
		if (credentials != null) {
			this.token = credentials.token;
			this.username = credentials.username;
			this.password = credentials.password;
			this.tokenServiceUrl = credentials.tokenServiceUrl;
			this.tokenExpiration = credentials.tokenExpiration;
			this.referer = credentials.referer;
			this.sslRequired = credentials.sslRequired;
			this.authenticationType = credentials.authenticationType;
			this.serverUrl = credentials.serverUrl;
		}
	}
	
	public CredentialsInternal copy() {
		return new CredentialsInternal(this);
	}

	public static void setKeyStore(KeyStore keyStore) throws EsriSecurityException{
		CredentialsInternal.setKeyStoreWithPassword(null, null, keyStore);
	}
	
	/**
	 * The key store is kept here and also handed on to EsriHttpUtils. setKeyStore reaches
	 * this method with a null client key store and a null password.
	 */
	public static void setKeyStoreWithPassword(KeyStore clientKeyStore, String clientKeyStorePassword, KeyStore keyStore) throws EsriSecurityException {
		CredentialsInternal.keyStore = keyStore;
		EsriHttpUtils.setSecureKeyStores(clientKeyStore, clientKeyStorePassword, keyStore);
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public void setUsernameAndPassword(String username, String password) {
		// A token takes precedence: the call prints a warning and returns with both fields
		// unchanged, and because this runs before validation, blank input is ignored here rather
		// than rejected.
		if (this.token != null) {
			System.err
					.println("Credentials have been set with a token. Username and password will not be applied. Please create a new credentials object and set username and password on it.");
			return;
		}
		// trim() makes whitespace-only values count as empty, so "  " is rejected just like null.
		if (username == null || username.trim().length() == 0
				|| password == null || password.trim().length() == 0) {
			throw new IllegalArgumentException(
					"Username and password must be non-empty strings");
		}
		this.username = username;
		this.password = password;
	}

	/**
	 * Unlike setUsernameAndPassword, this does not check for an existing token and leaves the
	 * password as it was.
	 */
	public void setUsername(String username) {
		if (username == null || username.trim().length() == 0) {
			throw new IllegalArgumentException(
					"Username and password must be non-empty strings");
		}
		this.username = username;
	}

	public void setTokenAndReferer(String token, String referer) {
		// Passes -1 as the expiration, so getTokenExpiration() then returns -1.
		setToken(token, -1, referer);
	}

	/**
	 * Both strings must be non-blank; the expiration is stored unchecked, and any username and
	 * password already set are kept.
	 */
	public void setToken(String token, long expiration, String referer) {
		if (token == null || token.trim().length() == 0 || referer == null
				|| referer.trim().length() == 0) {
			throw new IllegalArgumentException(
					"Token and referer must be a non-empty string");
		}
		this.token = token;
		this.referer = referer;
		this.tokenExpiration = expiration;
	}

	public void setTokenServiceUrl(String tokenServiceUrl) {
		if (tokenServiceUrl == null || tokenServiceUrl.trim().length() == 0) {
			throw new IllegalArgumentException("Token service URL is invalid "
					+ tokenServiceUrl);
		}
		this.tokenServiceUrl = tokenServiceUrl;
	}

	public String getToken() {
		return this.token;
	}

	public long getTokenExpiration() {
		return tokenExpiration;
	}

	public String getReferer() {
		return this.referer;
	}

	public String getTokenServiceUrl() {
		return this.tokenServiceUrl;
	}

	public String getUsername() {
		return this.username;
	}

	public String getPassword() {
		return this.password;
	}

	public boolean isSslRequired() {
		return this.sslRequired;
	}

	public void setSslRequired(boolean sslRequired) {
		this.sslRequired = sslRequired;
	}

	public static AuthenticationType parseAuthenticationType(String authType) {
		return EsriHttpUtils.detectAuthenticationType(authType);
	}
	
	public AuthenticationType getAuthenticationType() {
		return authenticationType;
	}

	public void setAuthenticationType(AuthenticationType authenticationType) {
		this.authenticationType = authenticationType;
	}

	/**
	 * Only username and token are consulted, so a password alone leaves the credentials anonymous.
	 * Example: username "  " with token "abc" gives false, as the blank username falls through to
	 * the token check.
	 */
	public boolean isAnonymous(){
		boolean anonymous = true;
		
		if ((username != null) && (username.trim().length() > 0))
			anonymous = false;
		else if ((token != null) && (token.trim().length() > 0)){
			anonymous = false;
		}
		
		return anonymous;
	}
	
	/**
	 * Uses the same fields as equals, so equal objects hash alike. The long is folded by xoring
	 * its two halves: -1 gives 0xFFFFFFFF00000000, which casts to int 0.
	 */
	@Override
	public int hashCode() {
		int result = 1;
		result = 31 * result + (sslRequired ? 1231 : 1237);
		result = 31 * result
				+ ((serverUrl == null) ? 0 : serverUrl.hashCode());
		result = 31 * result + ((referer == null) ? 0 : referer.hashCode());
		result = 31 * result + ((token == null) ? 0 : token.hashCode());
		result = 31 * result
				+ (int) (tokenExpiration ^ (tokenExpiration >>> 32));
		result = 31 * result
				+ ((tokenServiceUrl == null) ? 0 : tokenServiceUrl.hashCode());
		result = 31 * result
				+ ((authenticationType == null) ? 0 : authenticationType
						.hashCode());
		result = 31 * result + ((password == null) ? 0 : password.hashCode());
		result = 31 * result + ((username == null) ? 0 : username.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CredentialsInternal other = (CredentialsInternal) obj;
		if (sslRequired != other.sslRequired)
			return false;
		if (serverUrl == null) {
			if (other.serverUrl != null)
				return false;
		} else if (!serverUrl.equals(other.serverUrl))
			return false;
		if (referer == null) {
			if (other.referer != null)
				return false;
		} else if (!referer.equals(other.referer))
			return false;
		if (token == null) {
			if (other.token != null)
				return false;
		} else if (!token.equals(other.token))
			return false;
		if (tokenExpiration != other.tokenExpiration)
			return false;
		if (tokenServiceUrl == null) {
			if (other.tokenServiceUrl != null)
				return false;
		} else if (!tokenServiceUrl.equals(other.tokenServiceUrl))
			return false;
		// Compared with != rather than equals, so the two values must be the same instance.
		if (authenticationType != other.authenticationType)
			return false;
		if (password == null) {
			if (other.password != null)
				return false;
		} else if (!password.equals(other.password))
			return false;
		if (username == null) {
			if (other.username != null)
				return false;
		} else if (!username.equals(other.username))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Only the username is included, so password and token never appear in the text.
		return "UserCredentials [Username=" + username + "]";
	}
	
	/**
	 * Fields are written one by one instead of through defaultWriteObject, so any field added to
	 * the class must be added here and in readObject at the same position.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeBoolean(this.sslRequired);
		out.writeLong(this.tokenExpiration);
		out.writeObject(this.referer);
		out.writeObject(this.token);
		out.writeObject(this.tokenServiceUrl);
		out.writeObject(this.authenticationType);
		out.writeObject(this.serverUrl);
		out.writeObject(this.password);
		out.writeObject(this.username);
	  }
	
	private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
		// writeObject writes the fields one by one, so they are read back in the same sequence.
		this.sslRequired = in.readBoolean();
		this.tokenExpiration = in.readLong();
		this.referer = (String) in.readObject();
		this.token = (String) in.readObject();
		this.tokenServiceUrl = (String) in.readObject();
		this.authenticationType = (AuthenticationType) in.readObject();
		this.serverUrl = (String) in.readObject();
		this.password = (String) in.readObject();
		this.username = (String) in.readObject();
	  }
}
