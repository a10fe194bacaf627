/*
 * Runs a layer query and returns the raw JSON response as a string. queryJson appends /query to
 * the service URL, inserting /dynamicLayer first when the input says the layer is dynamic. It
 * sends the input's parameters and closes the parser in every case.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.ServiceRequestHandler2;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.ags.query.LayerQueryInput;
import com.esri.core.io.UserCredentials;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;

public class DynamicLayerQueryTask extends ServiceTask {

  private static final long serialVersionUID = 1L;

  public DynamicLayerQueryTask(LayerQueryInput input, String serviceURL,
      UserCredentials credentials) {
    super(input, serviceURL, credentials);
  }

  public String queryJson() throws Exception {
    JsonParser parser = null;
    try {
      // The constructor only accepts a LayerQueryInput, and it must be non-null. Example: service
      // URL S gives S/dynamicLayer/query for a dynamic layer and S/query otherwise.
      LayerQueryInput lqInput = (LayerQueryInput) actionInput;
      parser = ServiceRequestHandler2.sendRequest(serviceURL + (lqInput.isDynamicLayer() ? "/dynamicLayer" : "") + "/query",
          actionInput.generateRequestParams(), getServiceCredentials());
      return new ObjectMapper().readTree(parser).toString();
    } finally {
      // parser stays null if sendRequest throws, so close is skipped in that case.
      if (parser != null) {
        parser.close();
      }
    }
  }

  @Override
  public Object execute() throws Exception {
    return queryJson();
  }

}
