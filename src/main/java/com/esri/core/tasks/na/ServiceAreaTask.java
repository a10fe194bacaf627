package com.esri.core.tasks.na;

import com.esri.core.internal.tasks.ThreadPools;
import com.esri.core.internal.tasks.na.ServiceAreaRequest;
import com.esri.core.internal.tasks.na.ServiceAreaRequestParams;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * <p>
 * The {@linkplain ServiceAreaTask} determines a set of enclosing boundaries
 * which constitute the surface of all features that can be reached either
 * within a specified distance or within the specified travel time cost starting
 * at each facility. {@linkplain #solve} method returns a ServiceAreaResult
 * containing polygons and/or polylines of the service areas.
 */
public class ServiceAreaTask {
	String _url;
	UserCredentials credentials;

	/**
	 * Construct a new {@linkplain ServiceAreaTask} with the given endpoint of
	 * service area task.
	 * 
	 * @param url
	 *            url to the service area task
	 */
	public ServiceAreaTask(String url) {
		this._url = url;
	}

	/**
	 * Construct a new {@linkplain ServiceAreaTask} with the given endpoint of
	 * service area task.
	 * 
	 * @param url
	 *            the url to the service area task.
	 * @param userCredentials
	 *            the credentials for the given endpoint.
	 */
	public ServiceAreaTask(String url, UserCredentials userCredentials) {
		this._url = url;
		// Null credentials stay null. The one-argument constructor also leaves credentials null.
		this.credentials = (userCredentials == null) ? null : userCredentials
				.getCopy();
	}

	/**
	 * Retrieves default ServiceAreaParameters.
	 * 
	 * @return Default ServiceAreaParameters.
	 * @throws Exception
	 */
	public ServiceAreaParameters getDefaultParameters() throws Exception {
		// The request is built with null parameters because it is used only to retrieve the
		// defaults. Each call builds a new request.
		ServiceAreaRequest request = new ServiceAreaRequest(null, _url,
				credentials);
		ServiceAreaParameters sap = new ServiceAreaParameters();
		sap._params = request.retrieveDefaultParams();
		return sap;
	}

	/**
	 * The method specified to get service areas
	 * 
	 * @param sap
	 *            parameters of service area.
	 * @return ServiceAreaResult The result of a service area
	 * @throws Exception
	 */
	public ServiceAreaResult solve(ServiceAreaParameters sap) throws Exception {
		// sap must not be null, since its parameters are read directly. A new request is built on
		// each call.
		ServiceAreaRequestParams srp = sap.getParams();
		ServiceAreaRequest request = new ServiceAreaRequest(srp, _url,
				credentials);
		return request.execute();
	}

	/**
	 * The method specified to get service areas asynchronously.
	 * 
	 * @param sap
	 *            parameters of service area.
	 * @param callback
	 *            notified with the result or the error.
	 * @return Future of the ServiceAreaResult
	 */
	public Future<ServiceAreaResult> solve(final ServiceAreaParameters sap,
			final CallbackListener<ServiceAreaResult> callback) {
		// Always runs on the remote pool. An interrupted worker skips the callback, and an
		// exception goes to onError with the future yielding null.
		Future<ServiceAreaResult> resultFuture = ThreadPools.remotePool
				.submit(new Callable<ServiceAreaResult>() {
					@Override
					public ServiceAreaResult call() {
						ServiceAreaResult result = null;
						try {
							result = solve(sap);
							if (Thread.currentThread().isInterrupted())
								return result;
							if (callback != null)
								callback.onCallback(result);
						} catch (Exception e) {
							if (callback != null)
								callback.onError(e);
						}
						return result;
					}
				});
		return resultFuture;
	}
}
