package org.achartengine.internal.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the chart library that popups use (not served by any registry): the x-y series
 * of a bar or line chart.
 */
public class g {

	private final List<h> series = new ArrayList<h>();

	/** Adds a series. */
	public void a(h s) {
		series.add(s);
	}

	public List<h> getSeries() {
		return series;
	}
}
