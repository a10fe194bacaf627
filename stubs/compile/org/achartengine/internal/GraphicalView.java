package org.achartengine.internal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.internal.chart.a;
import org.achartengine.internal.model.ValueObject;

/**
 * Stand-in for the chart library that popups use (not served by any registry): a view that draws
 * a chart over its whole size and hands its touches to a gesture detector.
 */
public class GraphicalView extends View {

	private final a chart;
	private GestureDetector gestureDetector;

	public GraphicalView(Context context, a chart) {
		super(context);
		this.chart = chart;
	}

	public void setGestureDetector(GestureDetector detector) {
		this.gestureDetector = detector;
	}

	/** What the chart shows at a point of this view. */
	public ValueObject a(float x, float y) {
		return chart.valueAt(x, y);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		chart.a(canvas, 0, 0, getWidth(), getHeight(), new Paint(Paint.ANTI_ALIAS_FLAG));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector != null ? gestureDetector.onTouchEvent(event) : super.onTouchEvent(event);
	}
}
