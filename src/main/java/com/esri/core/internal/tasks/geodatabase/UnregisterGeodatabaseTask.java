/*
 * Posts the UnregisterGeodatabaseParams to the feature service's unRegisterReplica operation and
 * turns the reply into a GeodatabaseTaskResult. The parameters are checked with validate() first.
 */
package com.esri.core.internal.tasks.geodatabase;

import com.esri.core.internal.io.handler.ServiceRequestHandler2;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.geodatabase.GeodatabaseTaskResult;
import com.esri.core.tasks.geodatabase.UnregisterGeodatabaseParams;

import org.codehaus.jackson.JsonParser;

/**
 * Removes the registration of a geodatabase (a replica) from its feature service.
 */
public class UnregisterGeodatabaseTask extends ServiceTask<GeodatabaseTaskResult> {

  private static final long serialVersionUID = 1L;

  public UnregisterGeodatabaseTask(UnregisterGeodatabaseParams params, String serviceURL,
      UserCredentials credentials, TaskListener<GeodatabaseTaskResult> listener) {
    super(params, serviceURL, credentials, listener);
  }

  /** {@inheritDoc} */
  @Override
  public GeodatabaseTaskResult execute() throws Exception {
    // Failing validation throws before any request is made, so nothing reaches the service.
    if (!actionInput.validate()) {
      throw new EsriServiceException("The id of the geodatabase to unregister is missing.");
    }
    JsonParser parser = ServiceRequestHandler2.sendPostRequest(getServiceURL() + "/unRegisterReplica",
        actionInput.generateRequestParams(), false, getServiceCredentials());
    try {
      return GeodatabaseTaskResult.fromJson(parser);
    } finally {
      // Runs whether fromJson returns or throws, so the parser is closed on both paths.
      parser.close();
    }
  }
}
