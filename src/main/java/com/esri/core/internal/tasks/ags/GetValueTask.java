/*
 * Requests a service's JSON description with no extra parameters and parses it into a ServiceInfo.
 * The task has no input object, so the URL and credentials alone define the request.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.ServiceRequestHandler2;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.value.ServiceInfo;
import com.esri.core.io.UserCredentials;

import org.codehaus.jackson.JsonParser;

public class GetValueTask extends ServiceTask {

  private static final long serialVersionUID = 1L;

  public GetValueTask(String url, UserCredentials credentials) {
    super(null, url, credentials);
  }

  public ServiceInfo fetchValue() throws Exception {
   // The parser is closed even if parsing throws.
   JsonParser jsonParser = ServiceRequestHandler2.sendRequest(serviceURL, null, getServiceCredentials());
   try {
     return ServiceInfo.fromJson(jsonParser);
   } finally {
     jsonParser.close();
   }
  }

  @Override
  public Object execute() throws Exception {
    return fetchValue();
  }

}
