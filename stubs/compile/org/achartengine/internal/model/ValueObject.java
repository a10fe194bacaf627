package org.achartengine.internal.model;

/**
 * Stand-in for the chart library that popups use (not served by any registry): what a chart
 * shows at a point of its view.
 */
public class ValueObject {
}
