/*
 * Talks to a service-area layer. retrieveDefaultParams reads the layer's description, requested
 * with no parameters, into a fresh ServiceAreaRequestParams. execute posts this task's params to
 * solveServiceArea and parses the result.
 */
package com.esri.core.internal.tasks.na;

import com.esri.core.internal.io.handler.ServiceRequestHandler2;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.na.ServiceAreaResult;

import org.codehaus.jackson.JsonParser;

/**
 * The requests to a network-analysis service's service-area layer: its
 * defaults, from the layer's description, and the solve.
 */
public class ServiceAreaRequest extends ServiceTask<ServiceAreaResult> {
  private static final long serialVersionUID = 1L;

  public ServiceAreaRequest(ServiceAreaRequestParams params, String url, UserCredentials credentials) {
    super(params, url, credentials);
  }

  public ServiceAreaRequestParams retrieveDefaultParams() throws Exception {
    ServiceAreaRequestParams params = new ServiceAreaRequestParams();
    // readDefaults closes the parser it is handed, so nothing here closes it.
    params.readDefaults(ServiceRequestHandler2.sendRequest(serviceURL, null, getServiceCredentials()));
    return params;
  }

  @Override
  public ServiceAreaResult execute() throws Exception {
    JsonParser parser = ServiceRequestHandler2.sendRequest(serviceURL + "/solveServiceArea",
        actionInput.generateRequestParams(), getServiceCredentials(), true);
    // Closed in finally, so a failed parse does not leave the response open.
    try {
      return ServiceAreaResult.fromJson(parser);
    } finally {
      parser.close();
    }
  }
}
