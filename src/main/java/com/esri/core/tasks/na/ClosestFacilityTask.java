package com.esri.core.tasks.na;

import com.esri.core.internal.tasks.ThreadPools;
import com.esri.core.internal.tasks.na.ClosestFacilityParams;
import com.esri.core.internal.tasks.na.ClosestFacilityRequest;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Finds the closest facility for an incident. The cost of travel can be
 * measured as distance or time.
 */
public class ClosestFacilityTask {

  String _url;
  UserCredentials credentials = null;

  /**
   * Creates a task for a given url.
   * 
   * @param url
   *            The service URL for the task.
   */
  public ClosestFacilityTask(String url) {
    _url = url;
  }

  /**
   * Creates a closest facility task for a given url with credentials.
   * 
   * @param url
   *            The service URL for the task.
   * @param credentials
   *            Credentials or null to bypass authentication.
   */
  public ClosestFacilityTask(String url, UserCredentials credentials) {
    _url = url;
    this.credentials = (credentials == null) ? null : credentials.getCopy();
  }

  /**
   * Executed on the service to resolve the default parameters for solving a
   * closest facility problem.
   * 
   * @return Returns the default parameters for solving a closest facility
   *         problem.
   * @throws Exception
   *             Thrown if an error occurrs during the operation.
   */
  public ClosestFacilityParameters getDefaultParameters() throws Exception {
    // No solve parameters are needed just to fetch the service defaults.
    ClosestFacilityRequest request = new ClosestFacilityRequest(null, _url,
        this.credentials);
    ClosestFacilityParameters result = new ClosestFacilityParameters();
    result._params = request.fetchDefaults();
    return result;
  }

  /**
   * Solves a closest facility problem. Takes a facility and an incident. Upon
   * success the result contains an array of routes.
   * 
   * @param cfp
   *            The parameters of the operation.
   * @return A ClosestFacilityResult object.
   * @throws Exception
   *             Thrown if an error occurrs during the operation.
   */
  public ClosestFacilityResult solve(ClosestFacilityParameters cfp)
      throws Exception {
    ClosestFacilityParams p = cfp.getParams();
    ClosestFacilityRequest request = new ClosestFacilityRequest(p, _url,
        this.credentials);
    // initializeHelper

    this.initializeHelper();

    // Both arrays are handed to augmentAttributes. Slot 0 is later read as a replacement impedance
    // name; slots 1 and 2 and the three numbers go to every route's updateConvenience. The 1.0
    // entries remain when augmentAttributes leaves them unchanged.
    String restrictirgBarrierAttributes[] = new String[3];
    double attributeParameterValues[] = { 1.0, 1.0, 1.0 };
    String[] updatedAttributes = LocalRouteTask
        .augmentAttributes(mAttributeHelper,
            cfp.getImpedanceAttributeName(),
            cfp.getAccumulateAttributeNames(),
            restrictirgBarrierAttributes, attributeParameterValues);
    // The caller's cfp is changed only when both a replacement impedance and an updated accumulate
    // list came back, and those changes stay on cfp after solve returns.
    if (restrictirgBarrierAttributes[0] != null
        && updatedAttributes != null) {
      cfp.setImpedanceAttributeName(restrictirgBarrierAttributes[0]);
      cfp.setAccumulateAttributeNames(updatedAttributes);
    }

    ClosestFacilityResult result = request.solve();

    List<Route> routes = result.getRoutes();
    // getRoutes copies the list but shares the Route objects, so these updates show up in the
    // returned result.
    for (Route route : routes) {
      route.updateConvenience(restrictirgBarrierAttributes[1],
          restrictirgBarrierAttributes[2], attributeParameterValues[0],
          attributeParameterValues[1], attributeParameterValues[2]);
    }
    return result;
  }

  /**
   * Executed asynchronously on the service. Takes a closest facility problem.
   * Upon success the result contains an array of routes and other optional
   * information for routing.
   * 
   * @param cfp
   *            The parameters of the operation.
   * @param callback
   *            The event-handling code that runs upon the call to the server.
   * @return Returns, if no error occurred, a ClosestFacilityResult object.
   */

  public Future<ClosestFacilityResult> solve(final ClosestFacilityParameters cfp,
      final CallbackListener<ClosestFacilityResult> callback) {
    // Runs on the routing pool. Unlike IdentifyTask, an error with no callback is swallowed, and
    // Future.get then yields null.
    return ThreadPools.routingPool.submit(new Callable<ClosestFacilityResult>() {
      @Override
      public ClosestFacilityResult call() {
        ClosestFacilityResult rlt = null;
        try {
          rlt = solve(cfp);
          // After an interrupt, for example from Future.cancel(true), the callback is not
          // notified.
          if (Thread.currentThread().isInterrupted())
            return rlt;

          if (callback != null) {
            callback.onCallback(rlt);
          }
        } catch (Exception e) {
          if (callback != null) {
            callback.onError(e);
          }
        }
        return rlt;
      }
    });
  }

  @Override
  protected void finalize() throws Throwable {
    // This runs even when initializeHelper never built a helper, in which case it passes 0.
    // Resetting to 0 keeps the handle from being released twice.
    LocalRouteTask.releaseAttributeHelper(mAttributeHelper);
    mAttributeHelper = 0;
    super.finalize();
  }

  private void initializeHelper() throws Exception {

    // The description and the helper are fetched once per task; a non-null mDescription makes
    // later calls return right away.
    if (mDescription != null)
      return;

    ClosestFacilityRequest request = new ClosestFacilityRequest(null, _url,
        this.credentials);
    NetworkDescription desc = request.fetchDescription();
    // mDescription is assigned before the helper is created, so later calls skip this method even
    // if createAttributeHelper throws.
    mDescription = desc;

    List<CostAttribute> costAttrsfilteredList = desc.getCostAttributes();
    // These are parallel arrays: index i holds a cost attribute's name and its AttributeUnits
    // constant name, such as "MINUTES", not the service string.
    String[] attributesSet = new String[costAttrsfilteredList.size()];
    String[] attrUnits = new String[costAttrsfilteredList.size()];
    for (int i = 0; i < costAttrsfilteredList.size(); ++i) {
      attributesSet[i] = costAttrsfilteredList.get(i).getName();
      attrUnits[i] = costAttrsfilteredList.get(i).getUnits().name();
    }
    mAttributeHelper = LocalRouteTask.createAttributeHelper(0,
        attributesSet, attrUnits, desc.mDefaultImpedance, mDescription.mDefaultAccumulates
            .toArray(new String[mDescription.mDefaultAccumulates.size()]), 
                  mDescription.mDefaultDirectionsTimeAttribute);
  }

  /**
   * 0 until initializeHelper creates a helper, and again after finalize releases it.
   */
  private long mAttributeHelper = 0;
  private NetworkDescription mDescription = null;

}
