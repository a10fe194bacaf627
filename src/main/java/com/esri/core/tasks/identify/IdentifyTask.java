package com.esri.core.tasks.identify;

import com.esri.core.internal.tasks.ThreadPools;
import com.esri.core.internal.tasks.identify.IdentifyParams;
import com.esri.core.internal.tasks.identify.IdentifyRequest;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Query for features or attribute in a map service based on a geometry. Points,
 * lines, and polygons can be used as the input.
 * 
 */

public class IdentifyTask {

  private String _url;
  /**
   * Stays null when the one-argument constructor is used.
   */
  private UserCredentials credential = null;

  /**
   * Constructs an IdentifyTask.
   * 
   * @param url
   *          the url of the identify service.
   */
  public IdentifyTask(String url) {
    _url = url;
  }

  /**
   * Constructs an IdentifyTask with authentication.
   * 
   * @param url
   *          the url of the identify service.
   * @param credentials
   *          the credential to log into the service.
   */
  public IdentifyTask(String url, UserCredentials credentials) {
    _url = url;
    credential = (credentials == null) ? null : credentials.getCopy();
  }

  /**
   * Submits the identify query to the IdentifyTask.
   * 
   * @param identifyInput
   *          the IdentifyParameters containing the parameters passed to the
   *          IdentifyTask.
   * @return An array of the results returned by the IdentifyTask.
   * @throws Exception
   */
  public IdentifyResult[] execute(IdentifyParameters identifyInput)
      throws Exception {

    // A null identifyInput throws a NullPointerException here.
    IdentifyParams p = identifyInput.getParams();

    IdentifyRequest request = new IdentifyRequest(p, _url, this.credential);
    return request.execute();

  }

  /**
   * Submits the identify query to the IdentifyTask asynchronously.
   * 
   * @param identifyInput
   *          the IdentifyParameters containing the parameters passed to the
   *          IdentifyTask.
   * @param callback
   *          a callback handler that receives the result.
   * @return A token that you can use later to cancel the asynchronous request.
   */
  public Future<IdentifyResult[]> execute(final IdentifyParameters identifyInput,
      final CallbackListener<IdentifyResult[]> callback) {
    return ThreadPools.queryPool.submit(new Callable<IdentifyResult[]>() {
      @Override
      public IdentifyResult[] call() throws Exception {
        IdentifyResult[] rlt = null;
        try {
          // This calls the one-argument, synchronous execute on the pool thread.
          rlt = execute(identifyInput);
          // After an interrupt, for example from Future.cancel(true), the result is returned
          // without notifying the callback.
          if (Thread.currentThread().isInterrupted())
            return rlt;
          if (callback != null)
            callback.onCallback(rlt);
        } catch (Exception se) {
          // When a callback is given, errors go to onError and the call returns null. Without one,
          // the exception is rethrown and surfaces from Future.get.
          if (callback != null){
            callback.onError(se);
          }else{
            throw se;
          }
        }
        return rlt;
      }
    });
  }

}
