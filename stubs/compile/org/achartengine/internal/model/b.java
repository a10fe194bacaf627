package org.achartengine.internal.model;

/**
 * Stand-in for the chart library that popups use (not served by any registry): a slice of a pie
 * chart, with its category name, its value and its share of the total.
 */
public class b extends ValueObject {

	private final String name;
	private final double value;
	private final double fraction;

	public b(String name, double value, double fraction) {
		this.name = name;
		this.value = value;
		this.fraction = fraction;
	}

	/** The category name. */
	public String a() {
		return name;
	}

	/** The value. */
	public double b() {
		return value;
	}

	/** The share of the total, 0 to 1. */
	public double c() {
		return fraction;
	}
}
