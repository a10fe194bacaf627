package org.achartengine.internal.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import org.achartengine.internal.model.g;
import org.achartengine.internal.model.h;
import org.achartengine.internal.renderer.XYMultipleSeriesRenderer;
import org.achartengine.internal.renderer.b;
import org.achartengine.internal.renderer.c;

/**
 * Stand-in for the chart library that popups use (not served by any registry): a line chart.
 * Each series is a line through its points in its color, with a diamond at each point when its
 * settings name that shape.
 */
public class f extends k {

	public f(g dataset, XYMultipleSeriesRenderer renderer) {
		super(dataset, renderer);
	}

	@Override
	protected void drawSeries(Canvas canvas, Paint paint, h series, b settings, int index) {
		paint.setColor(settings.getColor());
		paint.setStyle(Paint.Style.STROKE);
		PointF last = null;
		for (double[] p : series.getPoints()) {
			PointF point = toScreen(p[0], p[1]);
			if (last != null)
				canvas.drawLine(last.x, last.y, point.x, point.y, paint);
			last = point;
		}
		if (!(settings instanceof c) || ((c) settings).getPointStyle() != PointStyle.DIAMOND)
			return;
		float size = e().getPointSize();
		paint.setStyle(((c) settings).isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
		for (double[] p : series.getPoints()) {
			PointF point = toScreen(p[0], p[1]);
			Path diamond = new Path();
			diamond.moveTo(point.x, point.y - size);
			diamond.lineTo(point.x + size, point.y);
			diamond.lineTo(point.x, point.y + size);
			diamond.lineTo(point.x - size, point.y);
			diamond.close();
			canvas.drawPath(diamond, paint);
		}
	}
}
