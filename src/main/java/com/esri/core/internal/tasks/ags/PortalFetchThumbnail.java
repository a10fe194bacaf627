/*
 * Fetches the raw bytes at a thumbnail URL, sends the task's credentials with the request, and
 * sends no request parameters.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.HttpRequestHandler2;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.UserCredentials;

/**
 * Fetches the bytes of a portal thumbnail image from its URL.
 */
public class PortalFetchThumbnail extends ServiceTask<byte[]> {

  private static final long serialVersionUID = 1L;

  public PortalFetchThumbnail(String thumbnailUrl, UserCredentials credentials) {
    // There is no task input, and the thumbnail URL fills the service URL slot that execute reads.
    super(null, thumbnailUrl, credentials);
  }

  @Override
  public byte[] execute() throws Exception {
    return HttpRequestHandler2.requestBytes(serviceURL, null, getServiceCredentials());
  }
}
