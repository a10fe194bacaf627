package com.esri.core.internal.tasks.geodatabase;

import com.esri.core.internal.io.handler.ServiceRequestHandler2;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.geodatabase.GeodatabaseStatusInfo;

import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParser;

public class GeodatabaseStatusTask extends ServiceTask {

  private static final long serialVersionUID = 1L;

  /**
   * Constructs a new instance of GeodatabaseStatusTask.
   * 
   * @param url
   *          URL to geodatabase-aware map layer or geodatabase synchronization service.
   * @param userCredentials
   *          Service credentials.
   */
  public GeodatabaseStatusTask(String url, UserCredentials userCredentials) {
    super(null, url, userCredentials);
  }

  /**
   * Constructs a new instance of GeodatabaseStatusTask.
   * 
   * @param url
   *          which geodatabase URL shall be used.
   * @param userCredentials
   *          which user credentials shall be used.
   * @param taskListener
   *          which listener shall be called when status is available.
   */
  public GeodatabaseStatusTask(String url, UserCredentials userCredentials,
      TaskListener<GeodatabaseStatusInfo> taskListener) {
    super(null, url, userCredentials, taskListener);
  }

  /**
   * Requests the geodatabase status from the service URL.
   * 
   * @return the {@link GeodatabaseStatusInfo}; on failure it holds the error.
   * @throws Exception
   */
  @SuppressWarnings("unchecked")
  public GeodatabaseStatusInfo fetchStatusInfo() throws EsriSecurityException, Exception {
    GeodatabaseStatusInfo statusInfo;
    Map<String, String> queryMap = new HashMap<String, String>();

    // update request parameter to match json deserialize
    queryMap.put("f", "json");
    
    String geoServiceURL = this.getServiceURL();
    try {
      URL geoURL = new URL(geoServiceURL);
      String query = geoURL.getQuery();
      String httpGeoServiceURL = geoServiceURL;
      
      // Query parameters in the service URL are moved into the request map and the request goes to
      // the bare path. A pair without "=" maps to an empty value, and a later duplicate key, "f"
      // included, overwrites an earlier one.
      if( query != null && query.length() > 0 ){       
        String[] group = query.split("&");
        for( String queryPair: group ){
          String[] pair = queryPair.split("=", 2);
          queryMap.put(pair[0], pair.length > 1 ? pair[1] : "" );
        }
        
        int iQ = geoServiceURL.indexOf('?');
        httpGeoServiceURL = geoServiceURL.substring(0, iQ);        
      }      

      URI geoServiceURI = new URI(httpGeoServiceURL);
      // The last path segment becomes the layer name, e.g. ".../FeatureServer/0" gives "0".
      // String.split drops trailing empty strings, so ".../0/" also gives "0".
      String[] pathSegments = geoServiceURI.getPath().split("/");
      String layerName = null;
      if (pathSegments != null && pathSegments.length > 0) {
        layerName = pathSegments[pathSegments.length - 1];
      }
      
      JsonParser jsonParser = ServiceRequestHandler2.sendRequest(httpGeoServiceURL, queryMap, 
          this.getServiceCredentials());
      try {
        statusInfo = GeodatabaseStatusInfo.fromJson(jsonParser, layerName);
        // When the response carries no update URL, the URL as given is used, including its query.
        if (statusInfo.getUpdateUrl() == null) {
          statusInfo.setUpdateUrl(geoServiceURL);
        }
      } finally {
        jsonParser.close();
      }
    } catch (Exception e) {
      statusInfo = new GeodatabaseStatusInfo(e);
    }
    
    return statusInfo;
  }

  /** {@inheritDoc} */
  @Override
  public Object execute() throws Exception {
    return fetchStatusInfo();
  }
}
