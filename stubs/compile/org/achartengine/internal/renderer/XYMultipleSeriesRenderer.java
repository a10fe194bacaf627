package org.achartengine.internal.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the chart library that popups use (not served by any registry): the settings of a
 * bar or line chart: orientation, axis ranges and colors, category labels, bar spacing, point
 * size and background.
 */
public class XYMultipleSeriesRenderer extends a {

	/** HORIZONTAL: categories along a horizontal axis (columns); VERTICAL: along a vertical one. */
	public enum Orientation {
		HORIZONTAL, VERTICAL
	}

	private Orientation orientation = Orientation.HORIZONTAL;
	private double xMin = Double.NaN, xMax = Double.NaN, yMin = Double.NaN, yMax = Double.NaN;
	private final Map<Double, String> xTextLabels = new LinkedHashMap<Double, String>();
	private int axesColor = Color.LTGRAY;
	private double barSpacing = 0;
	private float pointSize = 3;
	private int xLabels = 5, yLabels = 5;
	private int backgroundColor = Color.TRANSPARENT;
	private boolean showGrid;
	private float axisTitleTextSize = 12;
	private Paint.Align xLabelsAlign = Paint.Align.CENTER, yLabelsAlign = Paint.Align.CENTER;

	public void a(Orientation orientation) {
		this.orientation = orientation;
	}

	/** Sets whether a grid is shown; this stand-in draws none. */
	public void i(boolean show) {
		this.showGrid = show;
	}

	/** Sets the gap between bars, as a share of a bar's room. */
	public void e(double spacing) {
		this.barSpacing = spacing;
	}

	/** Sets the axis title text size. */
	public void e(float size) {
		this.axisTitleTextSize = size;
	}

	/** Sets how the x labels align. */
	public void a(Paint.Align align) {
		this.xLabelsAlign = align;
	}

	/** Sets how the y labels align. */
	public void b(Paint.Align align) {
		this.yLabelsAlign = align;
	}

	/** Names the category at an x value. */
	public void a(double x, String text) {
		xTextLabels.put(x, text);
	}

	/** Sets the least x shown. */
	public void a(double x) {
		this.xMin = x;
	}

	/** Sets the greatest x shown. */
	public void b(double x) {
		this.xMax = x;
	}

	/** Sets the least y shown. */
	public void c(double y) {
		this.yMin = y;
	}

	/** Sets the greatest y shown. */
	public void d(double y) {
		this.yMax = y;
	}

	/** Sets the axes color. */
	public void c(int color) {
		this.axesColor = color;
	}

	/** Sets how many numeric x labels are drawn. */
	public void f(int count) {
		this.xLabels = count;
	}

	/** Sets how many numeric y labels are drawn. */
	public void g(int count) {
		this.yLabels = count;
	}

	/** Sets the size of a point. */
	public void j(float size) {
		this.pointSize = size;
	}

	/** Sets the background color. */
	public void h(int color) {
		this.backgroundColor = color;
	}

	public Orientation getOrientation() {
		return orientation;
	}

	public double getXMin() {
		return xMin;
	}

	public double getXMax() {
		return xMax;
	}

	public double getYMin() {
		return yMin;
	}

	public double getYMax() {
		return yMax;
	}

	public Map<Double, String> getXTextLabels() {
		return xTextLabels;
	}

	public int getAxesColor() {
		return axesColor;
	}

	public double getBarSpacing() {
		return barSpacing;
	}

	public float getPointSize() {
		return pointSize;
	}

	public int getYLabels() {
		return yLabels;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}
}
