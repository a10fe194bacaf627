/*
 * Shows a portal's OAuth 2.0 authorize page in a WebView and turns the returned authorization code
 * into user credentials. Construction validates the client id and portal URL, installs a
 * WebViewClient and loads the page at once. That client reads each URL the page tries to open,
 * reports any "error" parameter, and hands a "code" parameter to a background task. The task
 * exchanges the code for a token and delivers the credentials or the failure through the shared
 * callback listener. HTTP authentication challenges get a native username and password dialog, and
 * SSL errors go to an optional listener.
 */
package com.esri.android.oauth;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.http.SslError;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.esri.core.internal.io.handler.CredentialStore;
import com.esri.core.internal.tasks.ThreadPools;
import com.esri.core.internal.tasks.oauth.GetTokenTaskParameters;
import com.esri.core.internal.tasks.oauth.GetTokenTask;
import com.esri.core.internal.tasks.oauth.Token;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;

/**
 * Setters for portal URL, client id and expiration only change fields. The page already loaded by
 * the constructor keeps the old values until refresh() reloads it.
 */
public class OAuthView extends WebView {

  /**
   * Receives the platform's SslErrorHandler, so the implementation decides whether the load
   * proceeds or is cancelled.
   */
  public interface OnSslErrorListener {

    void onReceivedSslError(OAuthView webView, SslErrorHandler handler,
        SslError error);
  }

  /**
   * Each key below names an app string resource that can replace the English default next to it.
   * getStringResource falls back to the default when the app defines no such resource.
   */
  private static final String titleKey = "ags_http_auth_request_dialog_title";
  private static final String titleText = "Authentication Required";

  private static final String usernameHintKey = "ags_http_auth_request_dialog_username_hint";
  private static final String usernameHint = "Username";

  private static final String passwordHintKey = "ags_http_auth_request_dialog_password_hint";
  private static final String passwordHint = "Password";

  private static final String loginButtonKey = "ags_http_auth_request_dialog_button1";
  private static final String loginButtonText = "Log in";

  private static final String cancelButtonKey = "ags_http_auth_request_dialog_button2";
  private static final String cancelButtonText = "Cancel";

  private static final String resourceType = "string";

  private static final String clientIdAttribute = "clientid";

  /**
   * The OAuth out-of-band redirect URI, sent as redirect_uri on the authorize request.
   */
  private static final String redirectUri = "urn:ietf:wg:oauth:2.0:oob";

  private CallbackListener<UserCredentials> callbackListener;

  private String clientId;

  private String portalUrl;

  private OnSslErrorListener sslErrorListener;

  /**
   * Only when true is an expiration parameter added to the authorize URL. It is set by the
   * expiration constructor and by setExpiration.
   */
  private boolean expirationEnabled = false;

  private int expiration;

  /**
   * Programmatic constructor without an expiration. initFromAttributes validates the values and
   * loads the authorize page before this returns.
   */
  public OAuthView(Context context, String portalUrl, String appId,
      CallbackListener<UserCredentials> callbackListener) {
    super(context);
    this.clientId = appId;
    this.portalUrl = portalUrl;
    this.callbackListener = callbackListener;
    expirationEnabled = false;
    initFromAttributes(context, null);
  }

  public OAuthView(Context context, String portalUrl, String clientId,
      int expiration, CallbackListener<UserCredentials> callbackListener) {
    super(context);
    this.clientId = clientId;
    this.portalUrl = portalUrl;
    this.callbackListener = callbackListener;
    this.expiration = expiration;
    expirationEnabled = true;
    initFromAttributes(context, null);
  }

  /**
   * Layout constructors read clientid and portalUrl from XML. They set no callback listener, so
   * one must be supplied through setCallbackListener before the code exchange finishes.
   */
  public OAuthView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initFromAttributes(context, attrs);
  }

  public OAuthView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initFromAttributes(context, attrs);
  }

  private void initFromAttributes(Context context, AttributeSet attrs) {

    if (attrs != null) {
      for (int i = 0; i < attrs.getAttributeCount(); i++) {
        // Attribute names match case-insensitively, so "ClientId" and "PORTALURL" are both
        // accepted.
        if (clientIdAttribute.compareToIgnoreCase(attrs.getAttributeName(i)) == 0)
          this.clientId = attrs.getAttributeValue(i);
        else if ("portalUrl".compareToIgnoreCase(attrs.getAttributeName(i)) == 0)
          this.portalUrl = attrs.getAttributeValue(i);
      }
    }

    // Empty or null values fail here, before any WebView setup or page load happens.
    if (TextUtils.isEmpty(clientId)) {
      throw new EsriServiceException("OAuthView requires an App ID.");
    }

    if (TextUtils.isEmpty(this.portalUrl)) {
      throw new EsriServiceException("OAuthView requires a portal URL.");
    }

    WebSettings settings = getSettings();
    // JavaScript is enabled so the portal's sign-in page can run its scripts.
    settings.setJavaScriptEnabled(true);
    settings.setBuiltInZoomControls(true);

    setFocusable(true);

    // Set webclient, intercept webpage load events.
    setWebViewClient(new WebViewClient() {

      // Called for each navigation the page starts. Returning true stops the WebView from loading
      // that URL itself.
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);

        // Retrieve authcode parameter from URL
        final String error = uri.getQueryParameter("error");
        String errorDesc = uri.getQueryParameter("error_description");
        final String authCode = uri.getQueryParameter("code");

        // An error parameter is reported, or thrown when no listener is set. The method then still
        // checks for a code, so a URL with an error and no code returns false and loads normally.
        if (!TextUtils.isEmpty(error)) {
          if (TextUtils.isEmpty(errorDesc)) {
            errorDesc = "unknown reason";
          }
          EsriServiceException esx = new EsriServiceException(
              "Unable to retrieve authcode due to: " + errorDesc + ".");
          if (callbackListener != null) {
            callbackListener.onError(esx);
          } else {
            throw esx;
          }
        }

        // URLs without a code, such as the portal's own sign-in pages, are left to the WebView.
        if (TextUtils.isEmpty(authCode)) {
          return false;
        }

        // Convert the authcode into a credential
        ThreadPools.executor.execute(new Runnable() {
          @Override
          public void run() {
            UserCredentials userCredentials;
            try {
              // The token request blocks on the network, so it runs on the shared thread pool. As
              // a result, onCallback and onError are called off the UI thread, and listeners must
              // post any UI work back to it.
              userCredentials = fetchCredentials(getSharingUrl(), authCode);
            } catch (Exception e) {
              if (callbackListener != null) {
                callbackListener.onError(e);
              }
              return;
            }

            if (callbackListener != null) {
              callbackListener.onCallback(userCredentials);
            }
          };
        });

        // Keep load handling to ourselves, instead of letting platform load the
        // URL.
        return true;
      }

      public void onPageFinished(WebView view, String url) {
      }

      // With no listener, load errors surface as a thrown EsriServiceException instead of a
      // callback.
      public void onReceivedError(WebView view, int errorCode,
          String description, String failingUrl) {
        EsriServiceException esx = new EsriServiceException(description);
        if (callbackListener != null) {
          callbackListener.onError(esx);
        } else {
          throw esx;
        }
      }

      // Without a listener, any certificate problem ends in an exception tagged
      // UNTRUSTED_SERVER_CERTIFICATE. The handler is then neither told to proceed nor to cancel.
      public void onReceivedSslError(WebView webView,
          SslErrorHandler errorHandler, SslError error) {
        // Let the SSL error listener handle the error if one is set,
        // otherwise bail.
        if (sslErrorListener != null) {
          sslErrorListener.onReceivedSslError((OAuthView) webView,
              errorHandler, error);
        } else {
          throw new EsriServiceException(EsriSecurityException.UNTRUSTED_SERVER_CERTIFICATE,
              error.toString());
        }
      }

      // The challenge is answered only through the dialog's buttons or its cancel listener.
      public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        showAuthDialog(context, handler, host);
      }

      /**
       * Shows a dialog asking for the username and password
       */
      private void showAuthDialog(final Context context, final HttpAuthHandler handler, String host) {

        // The application's package is used for resource lookup, so strings defined by the host
        // app override the defaults.
        String packageName = context.getApplicationContext().getPackageName();

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

        // Layout to host the username, password text fields
        LinearLayout base = new LinearLayout(context);
        base.setOrientation(LinearLayout.VERTICAL);

        int accentColor = Color.rgb(51, 181, 229);

        // Set the title of the dialog
        TextView titleTextView = new TextView(context);
        titleTextView.setText(getStringResource(titleKey, titleText, packageName));
        titleTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        titleTextView.setTextSize(22);
        titleTextView.setTextColor(accentColor);
        titleTextView.setTypeface(titleTextView.getTypeface(), Typeface.BOLD);
        titleTextView.setPadding(0, 10, 0, 5);
        base.addView(titleTextView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Add message text
        TextView messageTextView = new TextView(context);
        messageTextView.setText(host);
        messageTextView.setTextColor(accentColor);
        messageTextView.setPadding(0, 5, 0, 10);
        messageTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        base.addView(messageTextView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Add a line separator
        View lineView = new View(context);
        lineView.setBackgroundColor(accentColor);
        base.addView(lineView, ViewGroup.LayoutParams.MATCH_PARENT, 1);

        // Add the username field
        final EditText usernameEditText = new EditText(context);
        usernameEditText.setPadding(usernameEditText.getPaddingLeft(), 20, usernameEditText.getPaddingRight(), usernameEditText.getPaddingBottom());

        usernameEditText.setHint(getStringResource(usernameHintKey, usernameHint, packageName));
        // Each field is added to the vertical layout in turn, below the title, host and separator
        // line.
        base.addView(usernameEditText, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Add the password field
        final EditText passwordEditText = new EditText(context);
        passwordEditText.setHint(getStringResource(passwordHintKey, passwordHint, packageName));
        passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        base.addView(passwordEditText, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // One listener serves both buttons. Log in passes the typed values to the handler, and
        // Cancel rejects the challenge.
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
              handler.cancel();
              break;
            case DialogInterface.BUTTON_POSITIVE:
              handler.proceed(usernameEditText.getText().toString(), passwordEditText.getText().toString());
              break;
            }
          }
        };

        String logInText = getStringResource(loginButtonKey, loginButtonText, packageName);
        String cancelText = getStringResource(cancelButtonKey, cancelButtonText, packageName);

        // show() must come before getButton, because AlertDialog creates its buttons only when it
        // is shown.
        final AlertDialog dialog = dialogBuilder.setPositiveButton(logInText, buttonListener)
            .setNegativeButton(cancelText, buttonListener)
            .setView(base).show();

        // Touching outside cannot dismiss the dialog. It can only end through its buttons or a
        // cancel, each of which answers the handler.
        dialog.setCanceledOnTouchOutside(false);
        // Log in starts disabled because both fields start empty.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

        TextWatcher textWatcher = new TextWatcher() {

          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {
          }

          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {
          }

          @Override
          public void afterTextChanged(Editable s) {
            // Both fields share this watcher, so after any edit Log in is enabled only while both
            // fields are non-empty.
            boolean enabled = (usernameEditText.getText().length() > 0) && (passwordEditText.getText().length() > 0);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enabled);
          }
        };

        usernameEditText.addTextChangedListener(textWatcher);
        passwordEditText.addTextChangedListener(textWatcher);

        // Back-key cancellation also cancels the handler, so the WebView is not left waiting for
        // credentials.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dialog) {
            Log.i("ArcGIS", "onCancel");
            handler.cancel();
          }
        });
      }

      // Looks up resId as a string resource in appPackageName. getIdentifier returns 0 when no
      // such resource exists, and the English default is used then.
      private String getStringResource(String resId, String defaultValue, String appPackageName) {

        int identifier = getResources().getIdentifier(resId, resourceType, appPackageName);

        if (identifier == 0) {
          return defaultValue;
        } else {
          return getResources().getString(identifier);
        }
      }
    });

    loadAuthorizePage(getSharingUrl());
  }

  private void loadAuthorizePage(String portalAddress) {
    String url = String.format(
        "%1$s/oauth2/authorize?client_id=%2$s&response_type=code&redirect_uri="
            + redirectUri + "&hideCancel=true" + (expirationEnabled ? "&expiration=" + expiration : ""),
        portalAddress, clientId);
    loadUrl(url);
  }

  /**
   * Blocking network call, so keep it off the UI thread. The credentials hold the sharing URL and
   * the client id (and secret) in the order that their refresh reads them.
   */
  private UserCredentials fetchCredentials(String portalAddress, String authCode)
      throws Exception {
    // No client secret is passed, only the code and client id. The same parameter object then
    // supplies the client id and secret stored in the credentials.
    GetTokenTaskParameters tokenTaskParameters = new GetTokenTaskParameters(
        authCode, null, clientId);
    GetTokenTask getTokenTask = new GetTokenTask(tokenTaskParameters,
        portalAddress);

    // Any failure here propagates to the Runnable, which reports it through onError.
    Token token = getTokenTask.requestToken();

    return CredentialStore
        .createOAuthCredentials(portalAddress, tokenTaskParameters.getClientSecret(),
            tokenTaskParameters.getClientId(), token);
  }

  public void setCallbackListener(
      CallbackListener<UserCredentials> callbackListener) {
    this.callbackListener = callbackListener;
  }

  public void setOnSslErrorListener(OnSslErrorListener onSslErrorListener) {
    this.sslErrorListener = onSslErrorListener;
  }

  public void setPortalUrl(String portalUrl) {
    this.portalUrl = portalUrl;
  }

  /**
   * Sets the client id of the application.
   *
   * @deprecated use {@link #setClientId(String) setClientId}
   */

  @Deprecated
  public void setappID(String id) {
    clientId = id;
  }

  /**
   * Sets the client id of the application.
   */

  public void setClientId(String id) {
    clientId = id;
  }


  /**
   * Takes effect only on the next refresh(), since the page is loaded during construction.
   */
  public void setExpiration(int expiration) {
    this.expiration = expiration;
    this.expirationEnabled = true;
  }

  /**
   * Reloads the authorize page with the current portal URL, client id and expiration.
   */
  public void refresh() {
    loadAuthorizePage(getSharingUrl());
  }

  private String getSharingUrl() {
    if (portalUrl.endsWith("/sharing/") || portalUrl.endsWith("/sharing")) {
      return portalUrl.endsWith("/") ? portalUrl.substring(0, portalUrl.length() - 1) : portalUrl;
    }
    return portalUrl + "/sharing";
  }
}
