/*
 * Token credentials for a server federated with a portal, derived from the portal's own
 * credentials. The constructor copies the parent user name and password when both are non-empty
 * and inherits the token service URL. By default it also fetches a token straight away, and
 * renewTokenIfExpired repeats that fetch once the stored expiry has passed. CredentialStore
 * creates these per root URL, and equality is decided by source URL, root URL, parent credentials
 * and portal URL.
 */
package com.esri.core.internal.io.handler;

import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.Portal;

class PortalTokenCredentials extends UserCredentials
{
    private static final long serialVersionUID = -2557709773935397308L;
    /**
     * URL the token is requested for; rootUrl is the server root that CredentialStore caches this
     * object under.
     */
    private String sourceUrl;
    private String rootUrl;
    private UserCredentials parentCredentials;
    Portal portal;

    public PortalTokenCredentials(String sourceURL, Portal portal, String rootURL) throws EsriSecurityException
    {
        this(sourceURL, portal, rootURL, true);
    }

    public PortalTokenCredentials(String sourceURL, Portal portal, String rootURL, boolean renew) throws EsriSecurityException
    {
        this.portal = portal;
        sourceUrl = sourceURL;
        this.parentCredentials = portal.getCredentials();
        rootUrl = rootURL;
        setAuthenticationType(UserCredentials.AuthenticationType.TOKEN);

        // The account is copied only if the user name has non-whitespace characters and the
        // password is non-empty.
        if (parentCredentials != null && (parentCredentials.getUserName() != null
                && parentCredentials.getUserName().trim().length() > 0) && (parentCredentials.getPassword() != null && parentCredentials.getPassword().length() > 0))
        {
            setUserAccount(parentCredentials.getUserName(), parentCredentials.getPassword());
        }

        if (parentCredentials != null)
        {
            if (parentCredentials instanceof OAuthCredentials)
            {
                OAuthCredentials oauthCreds = (OAuthCredentials)parentCredentials;
                if (oauthCreds.getServerUrl() != null)
                    setTokenServiceUrl(oauthCreds.getServerUrl() + "/generateToken");
            }
            else
            {
                if (parentCredentials.getTokenServiceUrl() != null)
                    setTokenServiceUrl(parentCredentials.getTokenServiceUrl());
            }
        }

        // With renew false, no token is held until renewTokenIfExpired requests one.
        if (renew)
            requestToken();

        // Runs after the token request, so a user name still missing, as when the parent had no
        // password, falls back to the parent's.
        if (parentCredentials != null && (getUserName() == null || getUserName().trim().length() == 0))
            setUserName(parentCredentials.getUserName());
    }

    /**
     * Copies references, so the copy shares the same parent credentials and portal objects. A null
     * other leaves these fields null.
     */
    public PortalTokenCredentials(PortalTokenCredentials other)
    {
        super(other);
        if (other != null)
        {
            sourceUrl = other.sourceUrl;
            rootUrl = other.rootUrl;
            parentCredentials = other.parentCredentials;
            portal = other.portal;
        }
    }

    UserCredentials getParentCredentials()
    {
        return parentCredentials;
    }

    String getRootUrl()
    {
        return rootUrl;
    }

    @Override
    public UserCredentials getCopy()
    {
        return new PortalTokenCredentials(this);
    }

    /**
     * Runs a token fetch against the portal URL with the parent credentials before a new server
     * token is requested.
     */
    private void validateCredentials() throws EsriSecurityException
    {
        EsriHttpUtils.fetchToken(AuthenticatedUrl.create(portal.getUrl(),parentCredentials), 1);
    }

    private String requestToken() throws EsriSecurityException
    {
        String token = null;
        // fetchToken works on a copy, so the token, expiry, referer and token service URL are
        // copied back into this object only after it returns.
        AuthenticatedUrl au = AuthenticatedUrl.create(sourceUrl,getCopy());
        if (au != null)
        {
            EsriHttpUtils.fetchToken(au, 2);
            UserCredentials newCreds = au.credentials;
            token = newCreds.getToken();
            setUserToken(token, newCreds.getTokenExpiry(), newCreds.getReferer());
            setTokenServiceUrl(newCreds.getTokenServiceUrl());
        }

        return token;
    }

    /**
     * The portal is compared by its URL, not by identity, and the same four values feed both
     * hashCode and equals.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((sourceUrl == null) ? 0 : sourceUrl.hashCode());
        result = prime * result + ((rootUrl == null) ? 0 : rootUrl.hashCode());
        result = prime * result + ((parentCredentials == null) ? 0 : parentCredentials.hashCode());
        result = prime * result + ((portal.getUrl() == null) ? 0 : portal.getUrl().hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        PortalTokenCredentials other = (PortalTokenCredentials)obj;
        if (sourceUrl == null)
        {
            if (other.sourceUrl != null)
                return false;
        }
        else if (!sourceUrl.equals(other.sourceUrl))
            return false;
        if (rootUrl == null)
        {
            if (other.rootUrl != null)
                return false;
        }
        else if (!rootUrl.equals(other.rootUrl))
            return false;
        if (parentCredentials == null)
        {
            if (other.parentCredentials != null)
                return false;
        }
        else if (!parentCredentials.equals(other.parentCredentials))
            return false;
        if (portal.getUrl() == null)
        {
            if (other.portal.getUrl() != null)
                return false;
        }
        else if (!portal.getUrl().equals(other.portal.getUrl()))
            return false;
        return true;
    }

    /**
     * Synchronized so concurrent callers renew one at a time, and a caller arriving after a
     * renewal sees the updated expiry. Returns null while the token is still valid.
     */
    synchronized String renewTokenIfExpired() throws EsriSecurityException
    {
        String token = null;

        long expire = getTokenExpiry();
        long timeNow = System.currentTimeMillis();
        // A current time equal to the expiry already counts as expired, and so does an expiry of
        // 0.
        if (timeNow >= expire)
        {
            validateCredentials();
            token = requestToken();
        }

        return token;
    }
}
