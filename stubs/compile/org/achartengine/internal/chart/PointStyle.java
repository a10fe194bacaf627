package org.achartengine.internal.chart;

/**
 * Stand-in for the chart library that popups use (not served by any registry): the shape of the
 * points of a line series.
 */
public enum PointStyle {
	DIAMOND
}
