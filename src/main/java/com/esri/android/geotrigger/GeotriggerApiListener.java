package com.esri.android.geotrigger;

import org.json.JSONObject;

/**
 * Receives the result of a Geotrigger API request made through 
 * {@link GeotriggerApiClient#runRequest}.
 */
public interface GeotriggerApiListener {
  /**
   * Called with the parsed response of a successful request.
   * 
   * @param response  the JSON response of the Geotrigger API
   */
  void onSuccess(JSONObject response);
  
  /**
   * Called when the request could not be made or the API reported an error.
   * 
   * @param error  the cause of the failure
   */
  void onFailure(Throwable error);
}
