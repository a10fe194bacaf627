/*
 * Talks to a closest-facility layer through its URL. fetchDefaults and fetchDescription both read
 * the layer's own description, requested with no parameters. solve posts the params given at
 * construction to solveClosestFacility and parses the result; execute, the ServiceTask entry
 * point, only calls solve.
 */
package com.esri.core.internal.tasks.na;

import com.esri.core.internal.io.handler.ServiceRequestHandler2;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.network.RouteService;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.na.ClosestFacilityResult;
import com.esri.core.tasks.na.NetworkDescription;

import org.codehaus.jackson.JsonParser;

/**
 * The requests to a network-analysis service's closest-facility layer: its
 * defaults and its network, from the layer's description, and the solve.
 */
public class ClosestFacilityRequest extends ServiceTask<ClosestFacilityResult> {
  private static final long serialVersionUID = 1L;

  public ClosestFacilityRequest(ClosestFacilityParams params, String url, UserCredentials credentials) {
    super(params, url, credentials);
  }

  public ClosestFacilityParams fetchDefaults() throws Exception {
    // The defaults go into a new params object, so the params this task solves with stay
    // unchanged.
    ClosestFacilityParams params = new ClosestFacilityParams();
    params.readDefaults(ServiceRequestHandler2.sendRequest(serviceURL, null, getServiceCredentials()));
    return params;
  }

  public NetworkDescription fetchDescription() throws Exception {
    // A RouteService on the same URL does the description request; its null params do no harm,
    // since retrieveNetworkDescription never reads them.
    return new RouteService(null, serviceURL, credentials).retrieveNetworkDescription();
  }

  public ClosestFacilityResult solve() throws Exception {
    JsonParser parser = ServiceRequestHandler2.sendRequest(serviceURL + "/solveClosestFacility",
        actionInput.generateRequestParams(), getServiceCredentials(), true);
    // The finally closes the parser whether fromJson returns or throws.
    try {
      return ClosestFacilityResult.fromJson(parser);
    } finally {
      parser.close();
    }
  }

  @Override
  public ClosestFacilityResult execute() throws Exception {
    return solve();
  }
}
