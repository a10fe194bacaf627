package org.achartengine.internal.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import org.achartengine.internal.model.g;
import org.achartengine.internal.model.h;
import org.achartengine.internal.renderer.XYMultipleSeriesRenderer;

import java.util.Map;

/**
 * Stand-in for the chart library that popups use (not served by any registry): a chart of x-y
 * series. It draws the background, the axes, the category names and the value labels, and
 * leaves the series to its kind (bars, lines).
 */
public abstract class k extends a {

	private final g dataset;
	private final XYMultipleSeriesRenderer renderer;
	// The plot rectangle and the ranges of the last drawing.
	private float left, top, right, bottom;
	private double xMin, xMax, yMin, yMax;

	protected k(g dataset, XYMultipleSeriesRenderer renderer) {
		this.dataset = dataset;
		this.renderer = renderer;
	}

	/** The settings. */
	public XYMultipleSeriesRenderer e() {
		return renderer;
	}

	/** The series. */
	public g f() {
		return dataset;
	}

	private boolean vertical() {
		return renderer.getOrientation() == XYMultipleSeriesRenderer.Orientation.VERTICAL;
	}

	/** The screen point of a value. */
	protected PointF toScreen(double x, double y) {
		float fx = (float) ((x - xMin) / (xMax - xMin));
		float fy = (float) ((y - yMin) / (yMax - yMin));
		return vertical() ? new PointF(left + fy * (right - left), top + fx * (bottom - top))
				: new PointF(left + fx * (right - left), bottom - fy * (bottom - top));
	}

	/** The screen length of one x unit. */
	protected float xUnit() {
		return (float) ((vertical() ? bottom - top : right - left) / (xMax - xMin));
	}

	@Override
	public void a(Canvas canvas, int x, int y, int width, int height, Paint paint) {
		if (renderer.getBackgroundColor() != 0)
			canvas.drawColor(renderer.getBackgroundColor());
		findRanges();
		int[] m = renderer.getMargins();
		Paint labels = renderer.labelPaint();
		float text = labels.getTextSize();
		left = x + m[1] + text * (vertical() ? 5 : 3);
		top = y + m[0] + text;
		right = x + width - m[3];
		bottom = y + height - m[2] - text * 2;

		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(renderer.getAxesColor());
		canvas.drawLine(left, top, left, bottom, paint);
		canvas.drawLine(left, bottom, right, bottom, paint);

		labels.setTextAlign(vertical() ? Paint.Align.RIGHT : Paint.Align.CENTER);
		for (Map.Entry<Double, String> label : renderer.getXTextLabels().entrySet()) {
			PointF p = toScreen(label.getKey(), yMin);
			canvas.drawText(label.getValue(), vertical() ? left - text / 2 : p.x, vertical() ? p.y + text / 3 : bottom + text * 1.5f, labels);
		}
		int count = renderer.getYLabels();
		labels.setTextAlign(vertical() ? Paint.Align.CENTER : Paint.Align.RIGHT);
		for (int i = 0; i <= count && count > 0; i++) {
			double value = yMin + (yMax - yMin) * i / count;
			PointF p = toScreen(xMin, value);
			String label = value == Math.rint(value) ? String.valueOf((long) value) : String.format("%.1f", value);
			canvas.drawText(label, vertical() ? p.x : left - text / 2, vertical() ? bottom + text * 1.5f : p.y + text / 3, labels);
		}
		for (int i = 0; i < dataset.getSeries().size(); i++) {
			org.achartengine.internal.renderer.b series = renderer.a() == 0 ? new org.achartengine.internal.renderer.b()
					: renderer.a(i % renderer.a());
			drawSeries(canvas, paint, dataset.getSeries().get(i), series, i);
		}
	}

	/** Draws one series in its settings. */
	protected abstract void drawSeries(Canvas canvas, Paint paint, h series, org.achartengine.internal.renderer.b settings, int index);

	/** The ranges set, or else those of the values. */
	private void findRanges() {
		double[] range = { Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE };
		for (h series : dataset.getSeries()) {
			for (double[] p : series.getPoints()) {
				range[0] = Math.min(range[0], p[0]);
				range[1] = Math.max(range[1], p[0]);
				range[2] = Math.min(range[2], p[1]);
				range[3] = Math.max(range[3], p[1]);
			}
		}
		xMin = Double.isNaN(renderer.getXMin()) ? range[0] : renderer.getXMin();
		xMax = Double.isNaN(renderer.getXMax()) ? range[1] : renderer.getXMax();
		yMin = Double.isNaN(renderer.getYMin()) ? Math.min(0, range[2]) : renderer.getYMin();
		yMax = Double.isNaN(renderer.getYMax()) ? range[3] : renderer.getYMax();
		if (!(xMax > xMin)) {
			xMin = xMin > Double.MAX_VALUE / 2 ? 0 : xMin - 1;
			xMax = xMin + 2;
		}
		if (!(yMax > yMin))
			yMax = yMin + 1;
	}
}
