package com.esri.core.internal.tasks.geodatabase;

import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.geodatabase.SyncGeodatabaseParameters;

/**
 * Submits a job that syncs a geodatabase with its feature service, and returns the URL where
 * the job's status is polled.
 */
public class SyncJobTask extends GenerateGeodatabaseJobTask {

  private static final long serialVersionUID = 1L;

  public SyncJobTask(SyncGeodatabaseParameters params, String serviceURL,
      UserCredentials credentials, TaskListener<String> listener) {
    super(params, serviceURL, credentials, listener, "synchronizeReplica");
  }
}
