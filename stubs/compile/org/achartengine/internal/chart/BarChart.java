package org.achartengine.internal.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import org.achartengine.internal.model.g;
import org.achartengine.internal.model.h;
import org.achartengine.internal.renderer.XYMultipleSeriesRenderer;
import org.achartengine.internal.renderer.b;

/**
 * Stand-in for the chart library that popups use (not served by any registry): a bar chart. Each
 * point is a bar from zero to its value, series side by side, in the series' fill and outline
 * colors.
 */
public class BarChart extends k {

	public enum Type {
		DEFAULT
	}

	public BarChart(g dataset, XYMultipleSeriesRenderer renderer, Type type) {
		super(dataset, renderer);
	}

	@Override
	protected void drawSeries(Canvas canvas, Paint paint, h series, b settings, int index) {
		int seriesCount = f().getSeries().size();
		float room = xUnit() * (float) (1 - e().getBarSpacing());
		float size = room / seriesCount;
		boolean vertical = e().getOrientation() == XYMultipleSeriesRenderer.Orientation.VERTICAL;
		for (double[] p : series.getPoints()) {
			PointF base = toScreen(p[0], 0);
			PointF end = toScreen(p[0], p[1]);
			float from = (vertical ? base.y : base.x) - room / 2 + index * size;
			float l = vertical ? Math.min(base.x, end.x) : from;
			float r = vertical ? Math.max(base.x, end.x) : from + size;
			float t = vertical ? from : Math.min(base.y, end.y);
			float btm = vertical ? from + size : Math.max(base.y, end.y);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(settings.getColor());
			canvas.drawRect(l, t, r, btm, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(settings.getEdgeColor());
			canvas.drawRect(l, t, r, btm, paint);
		}
	}
}
