/*
 * Maps each label placement to the name the map services use for it, and maps such a name back to
 * a placement. The constants fall into three groups by geometry: nine point placements, fifteen
 * line placements and one polygon placement. Each constant keeps its service name in a final
 * field, which getValue returns and getLabelPlacement searches.
 */
package com.esri.core.map;

/**
 * Where a label stands relative to its point, line or polygon. getValue gives the name the map
 * services use.
 */
public enum LabelPlacement {
	/**
	 * Point placements name the vertical position first, then the horizontal one: above, below or
	 * center, then left, center or right.
	 */
	POINT_ABOVE_CENTER("esriServerPointLabelPlacementAboveCenter"),
	POINT_ABOVE_LEFT("esriServerPointLabelPlacementAboveLeft"),
	POINT_ABOVE_RIGHT("esriServerPointLabelPlacementAboveRight"),
	POINT_BELOW_CENTER("esriServerPointLabelPlacementBelowCenter"),
	POINT_BELOW_LEFT("esriServerPointLabelPlacementBelowLeft"),
	POINT_BELOW_RIGHT("esriServerPointLabelPlacementBelowRight"),
	POINT_CENTER_CENTER("esriServerPointLabelPlacementCenterCenter"),
	POINT_CENTER_LEFT("esriServerPointLabelPlacementCenterLeft"),
	POINT_CENTER_RIGHT("esriServerPointLabelPlacementCenterRight"),
	/**
	 * Line placements pair a side of the line (above, below, center) with a position along it
	 * (after, along, before, start, end).
	 */
	LINE_ABOVE_AFTER("esriServerLinePlacementAboveAfter"),
	LINE_ABOVE_ALONG("esriServerLinePlacementAboveAlong"),
	LINE_ABOVE_BEFORE("esriServerLinePlacementAboveBefore"),
	LINE_ABOVE_START("esriServerLinePlacementAboveStart"),
	LINE_ABOVE_END("esriServerLinePlacementAboveEnd"),
	LINE_BELOW_AFTER("esriServerLinePlacementBelowAfter"),
	LINE_BELOW_ALONG("esriServerLinePlacementBelowAlong"),
	LINE_BELOW_BEFORE("esriServerLinePlacementBelowBefore"),
	LINE_BELOW_START("esriServerLinePlacementBelowStart"),
	LINE_BELOW_END("esriServerLinePlacementBelowEnd"),
	LINE_CENTER_AFTER("esriServerLinePlacementCenterAfter"),
	LINE_CENTER_ALONG("esriServerLinePlacementCenterAlong"),
	LINE_CENTER_BEFORE("esriServerLinePlacementCenterBefore"),
	LINE_CENTER_START("esriServerLinePlacementCenterStart"),
	LINE_CENTER_END("esriServerLinePlacementCenterEnd"),
	POLYGON_ALWAYS_HORIZONTAL("esriServerPolygonPlacementAlwaysHorizontal");

	/**
	 * The service name, never null, since every constant passes a literal.
	 */
	private final String value;

	LabelPlacement(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/** The placement with this service name, or null. */
	public static LabelPlacement getLabelPlacement(String value) {
		// A linear scan with an exact, case-sensitive match, so
		// "ESRISERVERPOINTLABELPLACEMENTABOVECENTER" finds nothing.
		for (LabelPlacement placement : values()) {
			if (placement.value.equals(value))
				return placement;
		}
		// Reached for an unknown name and also for a null argument, because equals(null) is false
		// for each stored name.
		return null;
	}
}
