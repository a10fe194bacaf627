/*
 * Builds the result of a route solve in one of two ways: by parsing a JSON response in fromJson,
 * or from a native solve handle in the package constructor. The native constructor reads
 * everything it needs through the native getters and then releases the handle with dispose in a
 * finally block. Both paths fill the routes list and the stops set, plus the barrier and message
 * fields inherited from NAResult. Getters hand out new containers rather than the stored ones.
 * updateConvenience forwards the same values to every Route.
 */
package com.esri.core.tasks.na;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.Graphic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * <p>
 * This class holds a set of routes as part of the result when doing a
 * route task solve operation.
 */
public class RouteResult extends NAResult {
	/**
	 * Filled only by fromJson or the native constructor. getRoutes returns a new ArrayList over
	 * it, so callers cannot change which routes this result holds.
	 */
	private List<Route> routes;
	/**
	 * Stays null unless a "stops" field was parsed or returnStops produced cloned stops, in which
	 * case getStops returns null.
	 */
	private FeatureSet stops;

	RouteResult() {
		routes = new ArrayList<Route>();
		stops = null;
	}

	/**
	 * Returns the routes from a route solve operation by route task.
	 * 
	 * @return List&lt;Route&gt;
	 * 
	 **/
	public List<Route> getRoutes() {
		// defensive copy of the routes:
		return new ArrayList<Route>(routes);
	}

	/**
	 * Returns the route task solve result's stops. If the solve parameter
	 * {@link RouteParameters#setReturnStops returnStops} flag is set to
	 * <code>true</code> then the FeatureSet will have the geometries and
	 * attributes of the input stops.
	 * 
	 * @return FeatureSet
	 */
	public FeatureSet getStops() {
		if (stops == null)
			return null;
		// Builds a new FeatureSet from the stored set's graphics and spatial reference instead of
		// returning the stored instance.
		FeatureSet featureSet = new FeatureSet();
		featureSet.setGraphics(stops.getGraphics());
		featureSet.setSpatialReference(stops.getSpatialReference());
		return featureSet;
	}

	/**
	 * Expects the parser to be positioned on the result object and reads up to its closing
	 * END_OBJECT. Returns null when JsonUtils.isObjectStart rejects the parser. Any top-level field it
	 * does not recognise is skipped as a whole.
	 */
	public static RouteResult fromJson(JsonParser jsonParser) throws Exception {
		if (!JsonUtils.isObjectStart(jsonParser))
			return null;
		RouteResult ds = new RouteResult();
		// Keyed by routeId from the directions section and matched later against route graphics by
		// their ObjectID attribute.
		Map<Integer, Route> routesMap = new HashMap<Integer, Route>();
		// Route geometries are collected here and attached only after the loop, so "routes" may
		// come before or after "directions" in the response.
		ArrayList<Graphic> graphicsList = new ArrayList<Graphic>();

		while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
			// Each turn of the loop lands on a field name, and the next nextToken moves onto its
			// value, so every branch starts on the value token.
			String name = jsonParser.getCurrentName();
			jsonParser.nextToken();

			if ("directions".equals(name)) {
				if (jsonParser.getCurrentToken() != JsonToken.START_ARRAY)
					continue;
				while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
					// Each array element is one route's directions object, and a fresh Route
					// collects its id, name, summary and direction features.
					Route iRoute = new Route();
					while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
						String propertyName = jsonParser.getCurrentName();
						jsonParser.nextToken();
						if ("routeId".equals(propertyName))
							iRoute.routeID = jsonParser.getIntValue();
						else if ("routeName".equals(propertyName))
							iRoute.routeName = jsonParser.getText();
						else if ("summary".equals(propertyName)) {
							if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT)
								continue;
							while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
								String summaryName = jsonParser.getCurrentName();
								jsonParser.nextToken();
								if ("totalLength".equals(summaryName)) {
									iRoute.totalLength = jsonParser
											.getDoubleValue();
								} else if ("totalTime".equals(summaryName)) {
									iRoute.totalTime = jsonParser
											.getDoubleValue();
								} else if ("totalDriveTime"
										.equals(summaryName)) {
									iRoute.totalDriveTime = jsonParser
											.getDoubleValue();
								} else if ("envelope".equals(summaryName)) {
									if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT)
										continue;
									iRoute.envelope = (Envelope) GeometryEngine
											.jsonToGeometry(jsonParser).getGeometry();
								}
							}
						} else if ("features".equals(propertyName)) {
							if (jsonParser.getCurrentToken() != JsonToken.START_ARRAY)
								continue;
							while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
								// RouteDirection.fromJson is called with the parser on each
								// feature's opening token.
								iRoute.routingDirections.add(RouteDirection
										.fromJson(jsonParser));
							}
						}
					}
					// A later entry with the same routeId replaces the earlier one in the map.
					routesMap.put(iRoute.routeID, iRoute);
				}
			} else if ("routes".equals(name)) {
				// Only the graphics are kept; the spatial reference of the route feature set is
				// not stored.
				FeatureSet routeFeatures = FeatureSet.fromJson(jsonParser,
						false, -1);
				for (Graphic g : routeFeatures.getGraphics()) {
					graphicsList.add(g);
				}
			} else if ("stops".equals(name))
				ds.stops = FeatureSet.fromJson(jsonParser, false, -1);
			else if ("barriers".equals(name))
				ds.pointBarriers = FeatureSet.fromJson(jsonParser, false, -1);
			else if ("polylineBarriers".equals(name))
				ds.polylineBarriers = FeatureSet.fromJson(jsonParser, false, -1);
			else if ("polygonBarriers".equals(name))
				ds.polygonBarriers = FeatureSet.fromJson(jsonParser, false, -1);
			else if ("messages".equals(name)) {
				if (jsonParser.getCurrentToken() != JsonToken.START_ARRAY)
					continue;
				// Any messages array, even an empty one, replaces the field with a new list; a
				// non-array value leaves messages untouched.
				ds.messages = new ArrayList<NAMessage>();
				while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
					ds.messages.add(NAMessage.fromJson(jsonParser));
				}
			} else
				jsonParser.skipChildren();
		}

		// When directions are present, each route graphic is attached to the Route whose routeId
		// equals the graphic's ObjectID. For example, a graphic with ObjectID 2 becomes the route
		// of the Route parsed with routeId 2.
		if (!routesMap.isEmpty()) {
			for (Graphic g : graphicsList) {
				int routeid = (Integer) g.getAttributeValue("ObjectID");
				routesMap.get(routeid).route = g;
			}
			// HashMap values have no guaranteed order, so routes need not come out in routeId or
			// response order.
			ds.routes.addAll(routesMap.values());
		}
		else {
			// Without directions, each route graphic becomes its own Route in response order, with
			// no summary values set.
			for (Graphic g : graphicsList) {
				Route route = new Route();
				route.route = g;
				ds.routes.add(route);
			}
		}

		return ds;
	}

	@Override
	public int hashCode() {
		// Only routes and stops feed the hash; barriers and messages do not.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((routes == null) ? 0 : routes.hashCode());
		result = prime * result + ((stops == null) ? 0 : stops.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RouteResult other = (RouteResult) obj;
		if (routes == null) {
			if (other.routes != null)
				return false;
		} else if (!routes.equals(other.routes))
			return false;
		if (stops == null) {
			if (other.stops != null)
				return false;
		} else if (!stops.equals(other.stops))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Prints at most the first three routes; with five routes, subList(0, 3) shows indices 0
		// to 2.
		return "RouteResult [routes="
				+ (routes != null ? routes.subList(0,
						Math.min(routes.size(), 3)) : null) + ", stops="
				+ stops + "]";
	}

	// builds a single-route result from a native solve result and releases it
	RouteResult(long nativeSolveResult, RouteParameters params) {
		routes = new ArrayList<Route>();
		// The finally block releases the native result even when a native call, a geometry
		// conversion or a cast throws.
		try {
		Route r = new Route();
		Map<String, Object> attributes = new LinkedHashMap<String, Object>();
		double[] arrTotalCost;
		// The envelope and the route come back as byte arrays in Esri shape form and are converted
		// to an envelope and a polyline.
		Geometry resultEnvelope = GeometryEngine.geometryFromEsriShape(
				getEnvelope(nativeSolveResult), Geometry.Type.ENVELOPE);
		Geometry geomRoute = GeometryEngine.geometryFromEsriShape(
				getRoute(nativeSolveResult), Geometry.Type.POLYLINE);
		RouteDirection[] directions = getDirections(nativeSolveResult);
		SolveCondition[] arr = getConditions(nativeSolveResult);
		// Each condition can yield several strings, and each string becomes an NAMessage with code
		// 50. Null conditions and null message arrays are skipped.
		if (arr != null && arr.length > 0) {
			this.messages = new ArrayList<NAMessage>();

			String[] messages = null;
			for (SolveCondition c : arr) {
				if (c == null)
					continue;
				messages = c.getMessagesForCondition(params);
				if (messages == null)
					continue;
				for (String s : messages)
					this.messages.add(new NAMessage(50, s));
			}
		}
		// Cost names are the accumulate attributes followed by the impedance attribute, and the
		// loop pairs values with names by index. For example, accumulate [Miles] with impedance
		// Minutes gives the keys Total_Miles and Total_Minutes.
		List<String> listAttr = new ArrayList<String>(Arrays.asList(params
				.getAccumulateAttributeNames()));
		listAttr.add(params.getImpedanceAttributeName());
		String[] attrToGetCost = listAttr.toArray(new String[listAttr.size()]);
		arrTotalCost = getTotalCosts(nativeSolveResult, attrToGetCost);
		for (int i = 0; i < arrTotalCost.length; i++) {
			attributes.put("Total_" + attrToGetCost[i], arrTotalCost[i]);
		}
		double totalViolation = getTotalViolation(nativeSolveResult);
		double totalWait = getTotalWait(nativeSolveResult);
		attributes.put("TotalViolation_" + params.getImpedanceAttributeName(),
				totalViolation);
		attributes.put("TotalWait_" + params.getImpedanceAttributeName(),
				totalWait);
		r.totalWaitTime = totalWait;
		r.totalViolationTime = totalViolation;
		attributes.put("StartTime", getLocalStartTime(nativeSolveResult));
		attributes.put("EndTime", getLocalEndTime(nativeSolveResult));
		double dminutes = 0;
		double dlength = 0;
		// Drive time and length are sums over the directions; directions of 2, 3 and 5 minutes
		// give a totalDriveTime of 10.
		for (RouteDirection r2 : directions) {
			dminutes += r2.getMinutes();
			dlength += r2.getLength();
		}

		r.totalLength = dlength;
		r.totalDriveTime = dminutes;
		r.envelope = (Envelope) resultEnvelope;
		// Adds drive, stop and wait time; for example, 10 + 0 + 4 = 14 when the stop time is zero.
		r.totalTime = r.totalDriveTime + r.totalStopTime + r.totalWaitTime;
		// The LinkedHashMap keeps the attribute order: totals, violation, wait, then start and end
		// time.
		r.route = new Graphic(geomRoute, null, attributes);
		r.routingDirections = Arrays.asList(directions);

		// Returned stops and barriers come from clones of the parameters' inputs, not from the
		// native result. The cast requires params to be a LocalRouteParameters, otherwise it
		// throws ClassCastException.
		if (params.isReturnStops()) {
			FeatureSet fs = new FeatureSet();
			Graphic[] stops = ((LocalRouteParameters) params).cloneStops();
			// A null clone leaves the field null even when the return flag is set.
			if (stops != null) {
				fs.setGraphics(stops);
				fs.setSpatialReference(params.getOutSpatialReference());
				this.stops = fs;
			}
		}
		if (params.isReturnPointBarriers()) {
			FeatureSet fs1 = new FeatureSet();
			Graphic[] pointBarriers = ((LocalRouteParameters) params)
					.clonePointBarriers();
			if (pointBarriers != null) {
				fs1.setGraphics(pointBarriers);
				fs1.setSpatialReference(params.getOutSpatialReference());
				this.pointBarriers = fs1;
			}
		}
		if (params.isReturnPolylineBarriers()) {
			FeatureSet fs2 = new FeatureSet();
			Graphic[] polylineBarriers = ((LocalRouteParameters) params)
					.clonePolylineBarriers();
			if (polylineBarriers != null) {
				fs2.setGraphics(polylineBarriers);
				fs2.setSpatialReference(params.getOutSpatialReference());
				this.polylineBarriers = fs2;
			}
		}
		if (params.isReturnPolygonBarriers()) {
			FeatureSet fs3 = new FeatureSet();
			Graphic[] polygonBarriers = ((LocalRouteParameters) params)
					.clonePolygonBarriers();
			if (polygonBarriers != null) {
				fs3.setGraphics(polygonBarriers);
				fs3.setSpatialReference(params.getOutSpatialReference());
				this.polygonBarriers = fs3;
			}
		}

		// The single route is added only after every earlier step has succeeded. On an exception
		// no route is added, and dispose still runs.
		routes.add(r);
		} finally {
			dispose(nativeSolveResult);
		}
	}

	/**
	 * Each Route receives identical values.
	 */
	void updateConvenience(String measureUnitType,
			String timeZoneUsage, double totalTime,
			double totalTimeAfterViolations, double totalLength) {
		for (Route r : routes) {
			r.updateConvenience(measureUnitType, timeZoneUsage,
					totalTime, totalTimeAfterViolations, totalLength);
		}
	}

	/**
	 * Called from the constructor's finally block, after every read from the handle.
	 */
	private native void dispose(long nativeSolveResult);

	private native long getLocalStartTime(long nativeSolveResult);

	private native long getLocalEndTime(long nativeSolveResult);

	private native double getTotalViolation(long nativeSolveResult);

	private native double getTotalWait(long nativeSolveResult);

	private native byte[] getEnvelope(long nativeSolveResult);

	private native byte[] getRoute(long nativeSolveResult);

	private native RouteDirection[] getDirections(long nativeSolveResult);

	private native double[] getTotalCosts(long nativeSolveResult,
			String[] impedanceAttributeNames);

	private native SolveCondition[] getConditions(long nativeSolveResult);
}
