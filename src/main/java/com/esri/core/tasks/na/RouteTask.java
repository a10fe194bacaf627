package com.esri.core.tasks.na;

import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ThreadPools;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Graphic;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * <p>
 * {@linkplain RouteTask} computes routes passing through a list of stops,
 * either with an online route service or with a local network dataset.
 * {@linkplain #solve} computes route(s) between a set of stops.
 */

public abstract class RouteTask {

	RouteTask() {
	}

	/**
	 * Retrieves a set of default parameters
	 * 
	 * @return RouteParameters the default parameters.
	 * @throws Exception
	 */
	public abstract RouteParameters retrieveDefaultRouteTaskParameters()
			throws Exception;

	/**
	 * Solves the route for the given parameters.
	 * 
	 * @param parameters
	 *            the route parameters.
	 * @return RouteResult
	 * @throws Exception
	 */
	public abstract RouteResult solve(RouteParameters parameters)
			throws Exception;

	/**
	 * Cleans up any resources being held.
	 */
	public void dispose() {
	}

	/**
	 * Returns the network description for the corresponding network dataset.
	 * 
	 * @return NetworkDescription
	 * @throws Exception
	 */
	public abstract NetworkDescription getNetworkDescription() throws Exception;

	/**
	 * Gets an instance of Online Routing.
	 * 
	 * @param url
	 *            the url of the route service.
	 * @param cr
	 *            the credentials used.
	 * @return RouteTask an instance of online routing with the right URL and
	 *         credentials
	 * @throws Exception
	 */
	public static RouteTask createOnlineRouteTask(String url, UserCredentials cr)
			throws Exception {
		return new OnlineRouteTask(url, cr);
	}

	/**
	 * Gets an instance of {@linkplain RouteTask}.
	 * 
	 * @param pathToNetworkDataset
	 *            Database name that contains the network.
	 * @param sNetworkName
	 *            Name of the network.
	 * @return RouteTask
	 * @throws Exception
	 */
	public static RouteTask createLocalRouteTask(String pathToNetworkDataset,
			String sNetworkName) throws Exception {
		return new LocalRouteTask(pathToNetworkDataset, sNetworkName);
	}

	public Future<RouteResult> solve(final RouteParameters parameters,
			final CallbackListener<RouteResult> callback) {
		// Local tasks run on the local pool and all other tasks on the remote pool.
		Future<RouteResult> resultFuture = (this instanceof LocalRouteTask ? ThreadPools.localPool
				: ThreadPools.remotePool).submit(new Callable<RouteResult>() {
			@Override
			public RouteResult call() {
				RouteResult result = null;
				try {
					result = solve(parameters);
					// If the worker thread was interrupted, for example by cancelling the future,
					// the callback is not called but the result is still returned. An exception
					// goes to onError, and the future then yields null instead of failing.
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

	/*
	 * below are methods to help develop convenient methods in route task.
	 */
	/**
	 * 
	 * Solves a route that passes through the given stops, in the order of the
	 * stops list.
	 * 
	 * @param stops
	 * @param inOutSr
	 * @return Route
	 */
	Route solve(List<Graphic> stops, SpatialReference inOutSr) throws Exception {
		
		// Defaults are fetched on every call. Only the stops and spatial reference come from the
		// arguments, and only routes and directions are requested back.
		RouteParameters parameters = retrieveDefaultRouteTaskParameters();
		NAFeaturesAsFeature nafaf = new NAFeaturesAsFeature(stops);
		// With a null reference, the stops keep their own reference and the output reference stays
		// at the default.
		if (inOutSr != null) {
			nafaf.setSpatialReference(inOutSr);
			parameters.setOutSpatialReference(inOutSr);
		}
		parameters.setStops(nafaf);
		parameters.setReturnStops(false);
		parameters.setReturnPointBarriers(false);
		parameters.setReturnPolygonBarriers(false);
		parameters.setReturnPolylineBarriers(false);
		parameters.setReturnRoutes(true);
		parameters.setReturnDirections(true);
		
		List<Route> r = solve(parameters).getRoutes();
		// Returns the first route, or null when the solve returned none.
		return (r.size() > 0) ? r.get(0) : null;
	}

	/**
	 * 
	 * Solves a route that passes through the given stops, in the order of the
	 * stops list, asynchronously.
	 * 
	 * @param stops
	 * @param inOutSr
	 * @param callback
	 * 
	 * @return Future of Route
	 */
	Future<Route> solve(final List<Graphic> stops, final SpatialReference inOutSr,
			final CallbackListener<Route> callback) {
		// Same pool choice, interrupt check and error handling as the RouteParameters overload.
		Future<Route> resultFuture = (this instanceof LocalRouteTask ? ThreadPools.localPool
				: ThreadPools.remotePool).submit(new Callable<Route>() {
			@Override
			public Route call() {
				Route result = null;
				try {
					result = solve(stops, inOutSr);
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

	/**
	 * Solve for the route given a start and an end point
	 * 
	 * @param startPoint
	 * @param endPoint
	 * @param inOutSr
	 * @return Route
	 */
	Route solve(Point startPoint, Point endPoint, SpatialReference inOutSr)
			throws Exception {
		List<Graphic> stops = new ArrayList<Graphic>();
		// The two stops are solved in this order, start first.
		stops.add(new StopGraphic(startPoint));
		stops.add(new StopGraphic(endPoint));
		return solve(stops, inOutSr);
	}

	/**
	 * Solve for the route given a start and an end point
	 * 
	 * @param startPoint
	 * @param endPoint
	 * @param inOutSr
	 * @param callback
	 * 
	 * @return Future of Route
	 */
	Future<Route> solve(final Point startPoint, final Point endPoint,
			final SpatialReference inOutSr, final CallbackListener<Route> callback) {
		List<Graphic> stops = new ArrayList<Graphic>();
		stops.add(new StopGraphic(startPoint));
		stops.add(new StopGraphic(endPoint));
		return solve(stops, inOutSr, callback);
	}

	/**
	 * Solve for the route given a start and an end point
	 * 
	 * @param startLatitude
	 * @param startLongitude
	 * @param endLatitude
	 * @param endLongitude
	 * @return Route
	 */
	Route solve(double startLatitude, double startLongitude, double endLatitude,
			double endLongitude) throws Exception {
		// Point takes x then y, so longitude is passed before latitude. Input and output use
		// WGS84.
		return solve(new Point(startLongitude, startLatitude), new Point(
				endLongitude, endLatitude),
				SpatialReference.create(SpatialReference.WKID_WGS84));
	}

	/**
	 * Solve for the route given a start and an end point
	 * 
	 * @param startLatitude
	 * @param startLongitude
	 * @param endLatitude
	 * @param endLongitude
	 * @param callback
	 * @return Future of Route
	 */
	Future<Route> solve(double startLatitude, double startLongitude, double endLatitude,
			double endLongitude, final CallbackListener<Route> callback) {
		return solve(new Point(startLongitude, startLatitude), new Point(
				endLongitude, endLatitude),
				SpatialReference.create(SpatialReference.WKID_WGS84), callback);
	}

}
