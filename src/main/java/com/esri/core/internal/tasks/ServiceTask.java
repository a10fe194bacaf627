package com.esri.core.internal.tasks;

import com.esri.core.internal.io.handler.AuthenticatedUrl;
import com.esri.core.internal.io.handler.ResponseListener;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;

import java.io.Serializable;
import java.util.concurrent.Callable;

/**
 * One request to a service: the input, the service URL and the credentials it is sent with. A
 * subclass does the work in {@link #execute()}; run through {@link #call()}, for example on an
 * executor, the task hands its result or its error to the listener it was given.
 */
public abstract class ServiceTask<T> implements Callable<T>, Serializable {
  private static final long serialVersionUID = 1L;

  protected final TaskParams actionInput;
  protected final String serviceURL;
  protected final UserCredentials credentials;
  private final transient TaskListener<T> listener;
  private transient ResponseListener responseListener;

  public ServiceTask(TaskParams actionInput, String serviceURL, UserCredentials credentials) {
    this(actionInput, serviceURL, credentials, null);
  }

  public ServiceTask(TaskParams actionInput, String serviceURL, UserCredentials credentials,
      TaskListener<T> listener) {
    this.actionInput = actionInput;
    this.serviceURL = serviceURL;
    this.credentials = credentials;
    this.listener = listener;
  }

  /** Does the work; a subclass may narrow the result to the task's type. */
  public abstract Object execute() throws Exception;

  /** Runs the task and tells the listener; without a listener an error leaves only a null result. */
  @Override
  @SuppressWarnings("unchecked")
  public T call() {
    T result;
    try {
      result = (T) execute();
    } catch (Exception e) {
      if (listener != null) {
        listener.onError(e);
      }
      return null;
    }
    if (listener != null) {
      listener.onCompletion((short) 1, result);
    }
    return result;
  }

  public TaskParams getActionInput() {
    return actionInput;
  }

  public String getServiceURL() {
    return serviceURL;
  }

  public UserCredentials getCredentials() {
    return credentials;
  }

  /** The service URL with its credentials, or null when the task has none. */
  public AuthenticatedUrl getServiceCredentials() throws EsriSecurityException {
    return AuthenticatedUrl.create(serviceURL, credentials);
  }

  public TaskListener<T> getListener() {
    return listener;
  }

  public ResponseListener getResponseListener() {
    return responseListener;
  }

  public void setResponseListener(ResponseListener responseListener) {
    this.responseListener = responseListener;
  }
}
