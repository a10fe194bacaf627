/*
 * Talks to a route layer. retrieveDefaultParameters and retrieveNetworkDescription each send the
 * same parameterless request for the layer's description and parse it differently. solve posts
 * this task's params to the layer's solve operation and parses a RouteResult; execute only calls
 * solve.
 */
package com.esri.core.internal.tasks.network;

import com.esri.core.internal.io.handler.ServiceRequestHandler2;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.na.NetworkDescription;
import com.esri.core.tasks.na.RouteResult;

import org.codehaus.jackson.JsonParser;

/**
 * The requests to a network-analysis service's route layer: its defaults and
 * its network, both from the layer's description, and the solve.
 */
public class RouteService extends ServiceTask<RouteResult> {
  private static final long serialVersionUID = 1L;

  public RouteService(RouteServiceParameters params, String url, UserCredentials credentials) {
    super(params, url, credentials);
  }

  public RouteServiceParameters retrieveDefaultParameters() throws Exception {
    RouteServiceParameters params = new RouteServiceParameters();
    // readDefaults closes this parser, so it is not closed here.
    params.readDefaults(ServiceRequestHandler2.sendRequest(serviceURL, null, getServiceCredentials()));
    return params;
  }

  public NetworkDescription retrieveNetworkDescription() throws Exception {
    // Uses neither actionInput nor params, so a task built with null params can still call this.
    JsonParser parser = ServiceRequestHandler2.sendRequest(serviceURL, null, getServiceCredentials());
    try {
      return NetworkDescription.fromJson(parser);
    } finally {
      parser.close();
    }
  }

  public RouteResult solve() throws Exception {
    // solve reads actionInput, so it needs non-null params; the parser is closed in finally even
    // when parsing fails.
    JsonParser parser = ServiceRequestHandler2.sendRequest(serviceURL + "/solve",
        actionInput.generateRequestParams(), getServiceCredentials(), true);
    try {
      return RouteResult.fromJson(parser);
    } finally {
      parser.close();
    }
  }

  @Override
  public RouteResult execute() throws Exception {
    return solve();
  }
}
