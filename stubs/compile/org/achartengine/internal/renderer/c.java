package org.achartengine.internal.renderer;

import org.achartengine.internal.chart.PointStyle;

/**
 * Stand-in for the chart library that popups use (not served by any registry): the settings of
 * one line series: its color, and the shape of its points, filled or not.
 */
public class c extends b {

	private boolean fillPoints;
	private PointStyle pointStyle;

	/** Sets whether the points are filled. */
	public void b(boolean fill) {
		this.fillPoints = fill;
	}

	/** Sets the shape of the points. */
	public void a(PointStyle style) {
		this.pointStyle = style;
	}

	public boolean isFillPoints() {
		return fillPoints;
	}

	public PointStyle getPointStyle() {
		return pointStyle;
	}
}
