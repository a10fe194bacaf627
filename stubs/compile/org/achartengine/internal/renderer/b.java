package org.achartengine.internal.renderer;

import android.graphics.Color;

/**
 * Stand-in for the chart library that popups use (not served by any registry): the colors of
 * one series (or one pie slice): its fill and its outline.
 */
public class b {

	private int color = Color.BLUE;
	private int edgeColor = Color.TRANSPARENT;

	/** Sets the fill color. */
	public void b(int color) {
		this.color = color;
	}

	/** Sets the outline color. */
	public void a(int color) {
		this.edgeColor = color;
	}

	public int getColor() {
		return color;
	}

	public int getEdgeColor() {
		return edgeColor;
	}
}
