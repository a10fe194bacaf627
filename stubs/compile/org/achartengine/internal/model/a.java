package org.achartengine.internal.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the chart library that popups use (not served by any registry): a series of
 * named values (categories), as a pie chart shows them.
 */
public class a {

	private final String title;
	private final List<String> names = new ArrayList<String>();
	private final List<Double> values = new ArrayList<Double>();

	public a(String title) {
		this.title = title;
	}

	/** Adds a value under a category name. */
	public void a(String name, double value) {
		names.add(name);
		values.add(value);
	}

	/** Adds a value under its position as name. */
	public void a(double value) {
		a(String.valueOf(values.size() + 1), value);
	}

	/** The number of values. */
	public int c() {
		return values.size();
	}

	/** The value at an index. */
	public double b(int index) {
		return values.get(index);
	}

	/** The category name at an index. */
	public String getName(int index) {
		return names.get(index);
	}

	/** The values as x-y points, x counting from 1. */
	public h d() {
		h series = new h(title);
		for (int i = 0; i < values.size(); i++)
			series.a(i + 1, values.get(i));
		return series;
	}
}
