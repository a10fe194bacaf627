package org.achartengine.internal.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the chart library that popups use (not served by any registry): a series of x-y
 * points.
 */
public class h {

	private final String title;
	private final List<double[]> points = new ArrayList<double[]>();

	public h(String title) {
		this.title = title;
	}

	/** Adds a point. */
	public void a(double x, double y) {
		points.add(new double[] { x, y });
	}

	public List<double[]> getPoints() {
		return points;
	}
}
