package org.achartengine.internal.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.internal.model.ValueObject;

/**
 * Stand-in for the chart library that popups use (not served by any registry): a chart that
 * draws itself on a canvas. It draws plain shapes from the values and settings it was given.
 */
public abstract class a {

	/** Draws the chart in the given rectangle of the canvas. */
	public abstract void a(Canvas canvas, int x, int y, int width, int height, Paint paint);

	/** What the chart shows at a point where it was last drawn, or null. */
	public ValueObject valueAt(float x, float y) {
		return null;
	}
}
