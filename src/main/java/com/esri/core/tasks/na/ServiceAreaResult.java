/*
 * Holds a service area solve result parsed from JSON: polygons, polylines and facilities as
 * FeatureSets, plus barriers and messages in the fields inherited from NAResult. fromJson walks
 * the top-level object, hands each known field to FeatureSet.fromJson or NAMessage.fromJson, and
 * skips the rest. The getters return new FeatureSet wrappers. equals and hashCode combine the
 * superclass result with the three feature sets.
 */
package com.esri.core.tasks.na;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.FeatureSet;

import java.util.ArrayList;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class ServiceAreaResult extends NAResult {
	
	/**
	 * Each of these three fields stays null when its key is missing from the response, and its
	 * getter then returns null.
	 */
	private FeatureSet serviceAreaPolygons;
	private FeatureSet serviceAreaPolylines;
	private FeatureSet facilities;

	/**
	 * @return the serviceAreaPolygons
	 */
	public FeatureSet getServiceAreaPolygons() {
		if (serviceAreaPolygons == null)
			return null;
		// Builds a new FeatureSet from the stored graphics and spatial reference instead of
		// handing out the stored instance.
		FeatureSet fs = new FeatureSet();
		fs.setGraphics(serviceAreaPolygons.getGraphics());
		fs.setSpatialReference(serviceAreaPolygons.getSpatialReference());
		return fs;
	}

	/**
	 * @return the serviceAreaPolylines
	 */
	public FeatureSet getServiceAreaPolylines() {
		if (serviceAreaPolylines == null)
			return null;
		FeatureSet fs = new FeatureSet();
		fs.setGraphics(serviceAreaPolylines.getGraphics());
		fs.setSpatialReference(serviceAreaPolylines.getSpatialReference());
		return fs;
	}

	/**
	 * @return the facilities
	 */
	public FeatureSet getFacilities() {
		if (facilities == null)
			return null;
		FeatureSet fs = new FeatureSet();
		fs.setGraphics(facilities.getGraphics());
		fs.setSpatialReference(facilities.getSpatialReference());
		return fs;
	}

	/**
	 * Expects the parser on the result object and returns null when isObjectStart rejects it.
	 * Otherwise it reads through the closing END_OBJECT.
	 */
	public static ServiceAreaResult fromJson(JsonParser jsonParser) throws Exception {

		if (!JsonUtils.isObjectStart(jsonParser))
			return null;
		ServiceAreaResult ds  = new ServiceAreaResult();
		while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
			String name = jsonParser.getCurrentName();
			// Moves from the field name onto its value, so each branch begins on the value token.
			jsonParser.nextToken();
			if ("saPolygons".equals(name)) {
				ds.serviceAreaPolygons = FeatureSet.fromJson(jsonParser, false, -1);
			} else if ("saPolylines".equals(name)) {
				ds.serviceAreaPolylines = FeatureSet.fromJson(jsonParser, false, -1);
			} else if ("facilities".equals(name)) {
				ds.facilities = FeatureSet.fromJson(jsonParser, false, -1);
			} else if ("barriers".equals(name)) {
				ds.pointBarriers = FeatureSet.fromJson(jsonParser, false, -1);
			} else if ("polylineBarriers".equals(name)) {
				ds.polylineBarriers = FeatureSet.fromJson(jsonParser, false, -1);
			} else if ("polygonBarriers".equals(name)) {
				ds.polygonBarriers = FeatureSet.fromJson(jsonParser, false, -1);
			} else if ("messages".equals(name)) {
				// A non-array messages value leaves the field unchanged; an array, even an empty
				// one, creates a new list.
				if (jsonParser.getCurrentToken() != JsonToken.START_ARRAY)
					continue;
				ds.messages = new ArrayList<NAMessage>();
				while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
					ds.messages.add(NAMessage.fromJson(jsonParser));
				}
			} else
				jsonParser.skipChildren();
		}
		return ds;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Starts from super.hashCode so that inherited state counts too, in line with equals first
		// requiring super.equals.
		int result = super.hashCode();
		result = prime
				* result
				+ ((serviceAreaPolygons == null) ? 0 : serviceAreaPolygons
						.hashCode());
		result = prime
				* result
				+ ((serviceAreaPolylines == null) ? 0 : serviceAreaPolylines
						.hashCode());
		result = prime * result
				+ ((facilities == null) ? 0 : facilities.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// A false result from super.equals ends the comparison before the class check and the
		// three feature sets are examined.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		ServiceAreaResult other = (ServiceAreaResult) obj;
		if (serviceAreaPolygons == null) {
			if (other.serviceAreaPolygons != null)
				return false;
		} else if (!serviceAreaPolygons.equals(other.serviceAreaPolygons))
			return false;
		if (serviceAreaPolylines == null) {
			if (other.serviceAreaPolylines != null)
				return false;
		} else if (!serviceAreaPolylines.equals(other.serviceAreaPolylines))
			return false;
		if (facilities == null) {
			if (other.facilities != null)
				return false;
		} else if (!facilities.equals(other.facilities))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Only the facilities are printed.
		return "ServiceAreaResult [Facilities=" + facilities + "]";
	}

}
