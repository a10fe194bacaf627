package com.esri.core.tasks.ags.identify;

import com.esri.core.internal.tasks.ags.identify.IdentifyExecutor;
import com.esri.core.internal.tasks.ags.identify.IdentifyRequestParams;
import com.esri.core.io.UserCredentials;

/**
 * IdentifyTask runs an identify operation against a service.
 */
@Deprecated
public class IdentifyTask  {
  private String _url;
  /**
   * Stays null when the one-argument constructor is used.
   */
  private UserCredentials credential = null;

  /**
   *  Creates a new instance of IdentifyTask, given a URL to a service.
   * @param url A URL string that represents an Identify task.
   */
  public IdentifyTask(String url) {
    _url = url;
  }

  /**
   * Creates a new instance of IdentifyTask, given a URL to a service.
   * An optional user credential is specified.
   * @param url A URL string that represents an Identify task.
   * @param cred User credentials to access secured services.
   */
  public IdentifyTask(String url, UserCredentials cred) {
    _url = url;
    // Copies the credentials, so later changes to the caller's object do not affect this task.
    credential = (cred == null) ? null : cred.getCopy();
  }

  /**
   * Issues an identify operation against the task and returns an array of IdentifyResult.
   * 
   *
   * @param identifyInput Input parameters for performing an identify operation.
   * 
   * @return Array of IdentifyResult containing the results of executing the Identify task.
   * @throws Exception 
   */
  public IdentifyResult[] execute (IdentifyParameters identifyInput) throws Exception {
    // A null argument throws NullPointerException here. The parameters object is passed on
    // directly, not copied.
    IdentifyRequestParams requestParams = identifyInput.getParams();
    IdentifyExecutor executor = new IdentifyExecutor(requestParams, _url, credential);
    return executor.execute();
  }
}
