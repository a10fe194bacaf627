/*
 * Posts the task's parameters to the feature service URL plus an operation name and returns the
 * statusUrl text from the JSON reply, which the caller uses to poll the job. The public
 * constructor uses createReplica. The package-private constructor lets a subclass post to another
 * operation with the same flow, as SyncJobTask does with synchronizeReplica.
 */
package com.esri.core.internal.tasks.geodatabase;

import com.esri.core.internal.io.handler.ServiceRequestHandler2;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.TaskParams;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.geodatabase.GenerateGeodatabaseParameters;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

/**
 * Submits a job that makes a geodatabase (a replica) on a feature service, and returns the URL
 * where the job's status is polled.
 */
public class GenerateGeodatabaseJobTask extends ServiceTask<String> {

  private static final long serialVersionUID = 1L;

  private final String operation;

  public GenerateGeodatabaseJobTask(GenerateGeodatabaseParameters params, String serviceURL,
      UserCredentials credentials, TaskListener<String> listener) {
    this(params, serviceURL, credentials, listener, "createReplica");
  }

  GenerateGeodatabaseJobTask(TaskParams params, String serviceURL, UserCredentials credentials,
      TaskListener<String> listener, String operation) {
    super(params, serviceURL, credentials, listener);
    this.operation = operation;
  }

  /** {@inheritDoc} */
  @Override
  public String execute() throws Exception {
    // Parameters that fail validate() stop the task before any request is sent.
    if (!actionInput.validate()) {
      throw new EsriServiceException("At least one parameter of the " + operation + " request is missing.");
    }
    JsonParser parser = ServiceRequestHandler2.sendPostRequest(getServiceURL() + "/" + operation,
        actionInput.generateRequestParams(), false, getServiceCredentials());
    JsonNode statusUrl;
    try {
      statusUrl = JsonUtils.readTree(parser).get("statusUrl");
    } finally {
      // The parser is closed as soon as the tree is read, before the status URL is checked.
      parser.close();
    }
    if (statusUrl == null) {
      throw new EsriServiceException("The service gave no status URL for the " + operation + " job.");
    }
    // A statusUrl that is present but is not a JSON string gives null here, because getTextValue
    // returns text only for text nodes.
    return statusUrl.getTextValue();
  }
}
