/*
 * Runs a layer query and returns the response as an open InputStream instead of parsing it.
 * queryStream adds f=json and jsonStream=true to the input's parameters. It builds the URL from
 * the service URL plus /query, with /dynamicLayer inserted first for dynamic layers. Nothing here
 * closes the stream, so the caller must.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.HttpRequestHandler2;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.ags.query.LayerQueryInput;
import com.esri.core.io.UserCredentials;

import java.io.InputStream;
import java.util.Map;

public class StreamQueryTask extends ServiceTask {

  private static final long serialVersionUID = 1L;

  public StreamQueryTask(LayerQueryInput input, String serviceURL,
      UserCredentials credentials) {
    super(input, serviceURL, credentials);
  }

  public InputStream queryStream() throws Exception {
    LayerQueryInput lqInput = (LayerQueryInput) actionInput;
    Map<String, String> params = actionInput.generateRequestParams();
    // These puts overwrite any f or jsonStream value the input produced, changing the map that
    // generateRequestParams returned.
    params.put("f", "json");
    params.put("jsonStream", "true");
    return HttpRequestHandler2.requestStream(serviceURL + (lqInput.isDynamicLayer() ? "/dynamicLayer" : "") + "/query",
        params, getServiceCredentials());
  }

  @Override
  public Object execute() throws Exception {
    return queryStream();
  }

}
