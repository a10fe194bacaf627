package org.achartengine.internal.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.achartengine.internal.model.ValueObject;
import org.achartengine.internal.renderer.b;

/**
 * Stand-in for the chart library that popups use (not served by any registry): a pie chart. Each
 * value is a slice in the colors of the series settings at its index, named outside its edge.
 */
public class g extends a {

	private final org.achartengine.internal.model.a series;
	private final org.achartengine.internal.renderer.a renderer;
	private float centerX, centerY, radius;

	public g(org.achartengine.internal.model.a series, org.achartengine.internal.renderer.a renderer) {
		this.series = series;
		this.renderer = renderer;
	}

	/** The values. */
	public org.achartengine.internal.model.a a() {
		return series;
	}

	/** The settings. */
	public org.achartengine.internal.renderer.a b() {
		return renderer;
	}

	private double total() {
		double total = 0;
		for (int i = 0; i < series.c(); i++)
			total += series.b(i);
		return total;
	}

	@Override
	public void a(Canvas canvas, int x, int y, int width, int height, Paint paint) {
		int[] m = renderer.getMargins();
		Paint labels = renderer.labelPaint();
		float room = labels.getTextSize() * 2;
		centerX = x + (m[1] + width - m[3]) / 2f;
		centerY = y + (m[0] + height - m[2]) / 2f;
		radius = Math.max(1, Math.min(width - m[1] - m[3], height - m[0] - m[2]) / 2f - room);
		RectF oval = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
		double total = total();
		float start = 0;
		for (int i = 0; i < series.c() && total > 0; i++) {
			float sweep = (float) (series.b(i) / total * 360);
			b slice = renderer.a() == 0 ? new b() : renderer.a(i % renderer.a());
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(slice.getColor());
			canvas.drawArc(oval, start, sweep, true, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(slice.getEdgeColor());
			canvas.drawArc(oval, start, sweep, true, paint);
			double middle = Math.toRadians(start + sweep / 2);
			float lx = (float) (centerX + Math.cos(middle) * (radius + room / 2));
			float ly = (float) (centerY + Math.sin(middle) * (radius + room / 2));
			labels.setTextAlign(Math.cos(middle) < 0 ? Paint.Align.RIGHT : Paint.Align.LEFT);
			canvas.drawText(series.getName(i), lx, ly, labels);
			start += sweep;
		}
	}

	/** The slice under the point, as drawn last. */
	@Override
	public ValueObject valueAt(float x, float y) {
		double dx = x - centerX, dy = y - centerY;
		double total = total();
		if (total <= 0 || Math.hypot(dx, dy) > radius)
			return null;
		double angle = (Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360;
		double start = 0;
		for (int i = 0; i < series.c(); i++) {
			double sweep = series.b(i) / total * 360;
			if (angle < start + sweep)
				return new org.achartengine.internal.model.b(series.getName(i), series.b(i), series.b(i) / total);
			start += sweep;
		}
		return null;
	}
}
