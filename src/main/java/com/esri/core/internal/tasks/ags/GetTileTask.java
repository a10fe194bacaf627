/*
 * Downloads one map tile as raw bytes. fetchTile composes serviceURL/tile/<level>/<row>/<column>
 * from the TileInput and sends no extra parameters; for example, level 3, row 5 and column 2 give
 * a URL ending in tile/3/5/2.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.HttpRequestHandler2;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

public class GetTileTask extends ServiceTask< byte[] > {
  private static final long serialVersionUID = 1L;

  public GetTileTask(TileInput actionInput, String serviceURL, UserCredentials credentials,
      TaskListener< byte[] > responseListener) {
    super(actionInput, serviceURL, credentials, responseListener);
  }

  public GetTileTask(TileInput actionInput, String serviceURL, UserCredentials credentials) {
    super(actionInput, serviceURL, credentials);
  }

  public byte[] fetchTile() throws Exception {
    // The task's response listener is passed to the request handler along with the URL and
    // credentials.
    return HttpRequestHandler2.requestBytes(
        serviceURL + "/tile/" + ((TileInput) actionInput).level + "/" + ((TileInput) actionInput).row
            + "/" + ((TileInput) actionInput).column,
        null, getServiceCredentials(), getResponseListener());
  }

  @Override
  public Object execute() throws Exception {
    return fetchTile();
  }

}
