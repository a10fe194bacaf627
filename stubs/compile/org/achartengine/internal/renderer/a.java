package org.achartengine.internal.renderer;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the chart library that popups use (not served by any registry): the settings of a
 * chart: label text and color, margins, legend, and the settings of each series.
 */
public class a {

	private float labelsTextSize = 10;
	private Typeface labelsTypeface = Typeface.DEFAULT;
	private int labelsColor = Color.LTGRAY;
	private int[] margins = { 20, 30, 10, 20 };
	private boolean showLegend = true;
	private final List<b> renderers = new ArrayList<b>();

	/** Sets the label text size. */
	public void a(float size) {
		this.labelsTextSize = size;
	}

	/** Sets the label font. */
	public void a(Typeface typeface, int style) {
		this.labelsTypeface = Typeface.create(typeface, style);
	}

	/** Sets the label color. */
	public void d(int color) {
		this.labelsColor = color;
	}

	/** Sets the margins: top, left, bottom, right. */
	public void a(int[] margins) {
		this.margins = margins;
	}

	/** Sets whether a legend is shown; this stand-in draws none. */
	public void f(boolean show) {
		this.showLegend = show;
	}

	/** The number of series settings. */
	public int a() {
		return renderers.size();
	}

	/** The series settings at an index. */
	public b a(int index) {
		return renderers.get(index);
	}

	/** Adds series settings. */
	public void a(b renderer) {
		renderers.add(renderer);
	}

	/** Removes series settings. */
	public void b(b renderer) {
		renderers.remove(renderer);
	}

	public int[] getMargins() {
		return margins;
	}

	/** A paint for labels, from the label settings. */
	public Paint labelPaint() {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(labelsTextSize);
		paint.setTypeface(labelsTypeface);
		paint.setColor(labelsColor);
		return paint;
	}
}
