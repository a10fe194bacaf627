package com.esri.android.map;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Listens to touch events, interprets gestures, and takes automated actions
 * based on user instruction and feedback. This class takes care of several
 * default behaviors associated with user interactions with the map:
 * <ul>
 * <li>Panning the map in response to a drag gesture.</li>
 * <li>Zooming in on a double tap, and zooming out on a tap with two or more
 * fingers.</li>
 * <li>Zooming and rotating the map in response to a pinch or spread
 * gesture.</li>
 * </ul>
 * <p>
 * This class is a part of the map API.
 * </p>
 */
public class MapOnTouchListener implements MapGestureDetector.OnGestureListener,
		View.OnTouchListener{
	
	private final MapGestureDetector gestureDetector;
	private final MapView mapView;
	
	public MapOnTouchListener(Context context, MapView mapView) {
		this.gestureDetector = new MapGestureDetector(context, this);
		this.mapView = mapView;
		initScreen(context);
	}
	
	private void initScreen(Context c) {
		WindowManager wm = (WindowManager)c.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
	
		// Raw display size in pixels, used for edge scrolling and the double-tap zoom step.
		screenHeight = wm.getDefaultDisplay().getHeight();
		screenWidth = wm.getDefaultDisplay().getWidth();
		
		// The edgeMargin field initializer has already run, so here it goes from 70 to 140 pixels.
		if(metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) // for XHDPI
			edgeMargin *= 2;
	}

	public boolean onTouch(View view, MotionEvent motionevent) {
		return gestureDetector.onTouchEvent(motionevent);
	}

	@Override
	public boolean onDragPointerMove(MotionEvent from, MotionEvent to) {
		mapView.setGestureInProgress(true);
		if(mapView.longPressDragEnabled & longPressDragging) {
			mapView.moveLongPressPoint(to.getX(), to.getY());
			if(mapView.edgeScrollEnabled) {
				Point currCenter = mapView.getCenter();
				double centerX = 0;
				double centerY = 0;

				Envelope envp = new Envelope();
				mapView.getExtent().queryEnvelope(envp);

				// Each move shifts the center by 1/150 of the visible extent. For example, an
				// extent 3000 units wide moves 20 units per event.
				double horiScrollScaling = envp.getWidth() / scrollDivisor;
				double vertScrollScaling = envp.getHeight() / scrollDivisor;
	
				if(screenWidth - to.getX() < edgeMargin) {
					// scroll screen to the right
					centerX += horiScrollScaling;
				} else if(to.getX() < edgeMargin) {
					// scroll screen to the left
					centerX += -horiScrollScaling;
				}
	
				if(screenHeight - to.getY() < edgeMargin) {
					// scroll screen down
					centerY += -vertScrollScaling;
				} else if(to.getY() < edgeMargin) {
					// scroll screen up
					centerY += vertScrollScaling;
				}

				if (centerX != 0 || centerY != 0) {
					Point newCenter = new Point(currCenter.getX() + centerX, currCenter.getY() + centerY);
					mapView.centerAt(newCenter, false);
				}
				return true;
			}
		} else if(calloutDragging) {
			CalloutPopupWindow.onDragPointerMove(mapView, to);
		} else
			mapView.pan(from.getX(), from.getY(), to.getX(), to.getY(), false);
		return true;
	}

	@Override
	public boolean onDragPointerUp(MotionEvent from, MotionEvent to) {
		mapView.setGestureInProgress(false);
		if(mapView.longPressDragEnabled & longPressDragging) {
			//trigger long press up
			mapView.endLongPress();
			longPressDragging = false;
		} else if(calloutDragging) {
			CalloutPopupWindow.onDragPointerUp(mapView, to);
			calloutDragging = false;
		} else {
			// When a listener is set, the final pan is wrapped by its pre and post calls.
			if (mapView.pointerUpListener == null) {
				mapView.pan(from.getX(), from.getY(), to.getX(), to.getY(), true);
			} else {
				mapView.pointerUpListener.prePointerUp(from.getX(), from.getY(), to.getX(), to.getY());
				mapView.pan(from.getX(), from.getY(), to.getX(), to.getY(), true);
				mapView.pointerUpListener.postPointerUp(from.getX(), from.getY(), to.getX(), to.getY());
			}
		}
		return true;
	}

	@Override
	public boolean onPinchPointersDown(MotionEvent event) {
		hideCallout();
		//Set the pivot point for zoom
		float x0 = event.getX(0);
		float y0 = event.getY(0);
		float x1 = event.getX(1);
		float y1 = event.getY(1);

		mapView.startPinch(x0, y0, x1, y1);

		mapView.setGestureInProgress(true);

		previousAngle = Double.NaN;
		pinchSpanPrev = Float.NaN;

		prevX0 = event.getX(0);
		prevY0 = event.getY(0);
		prevX1 = event.getX(1);
		prevY1 = event.getY(1);
		
		// This angle and the span below are the baselines for the first move, so the first ratios
		// are relative to the start event.
		startAngleRad = Math.atan2(prevY1 - prevY0, prevX1 - prevX0);
		pinchModeDecided = false;
		angleDegrees = Math.toDegrees(startAngleRad); //for ANGLE tolerance use
		previousAngle = angleDegrees;

		pinchSpanPrev = (float) Math.sqrt((prevY1 - prevY0) * (prevY1 - prevY0)
				+ (prevX1 - prevX0) * (prevX1 - prevX0));
		return true;
	}
	
	private boolean pinchModeDecided = false;
	private boolean zoomOnly = false;
	private double angleDegrees;
	private float prevX0 = Float.NaN;
	private float prevY0 = Float.NaN;
	private float prevX1;
	private float prevY1;
	private double previousAngle = Double.NaN;
	private double startAngleRad = Double.NaN;
	
	private boolean calloutWasShowing = false;
	public static final int PINCH_ZOOM_TOLERANECE_INDEGREE = 60;
	public static final int SENSITIVITY_TOLERANCE_INPIXEL = 5;
	private float pinchSpanPrev = Float.NaN;
	private float screenHeight, screenWidth;
	private static final float zoomStepMin = -0.25f;
	private static final float zoomStepMax = 0.25f;
	private float zoomScale = 1;
	Timer zoomTimer;

	@Override
	public boolean onPinchPointersMove(MotionEvent event) {
		float x0 = event.getX(0);
		float y0 = event.getY(0);
		float x1 = event.getX(1);
		float y1 = event.getY(1);
		//this part decides if zoom only or zoom and rotate. Must be done before update prevXY.
		if (!pinchModeDecided)
			zoomOnly = decidePinchMode(x0, y0, x1, y1);

		// While the mode is undecided, no pinch is applied. The angle and span baselines are
		// re-taken from the pinch start instead, so the first applied change starts from it.
		if (pinchModeDecided) {
			//update previous values, used by next moves. While the mode is undecided they stay at
			//the pinch start, so slow moves add up.
			prevX0 = x0;
			prevY0 = y0;
			prevX1 = x1;
			prevY1 = y1;

			double deltaAngle = 0;
			if (!zoomOnly) {
				deltaAngle = angleDelta(x0, y0, x1, y1);
			}
			float scale = scaleRatio(x0, y0, x1, y1);
			// deltaAngle is previous minus new, in degrees. It stays 0 for zoom-only pinches.
			mapView.pinch(x0, y0, x1, y1, scale, deltaAngle, !zoomOnly);
		} else {
			// We're still not certain about the direction of pinch.
			angleDegrees = Math.toDegrees(Math.atan2(prevY1 - prevY0, prevX1
					- prevX0));
			previousAngle = angleDegrees;

			pinchSpanPrev = (float) Math
					.sqrt((prevY1 - prevY0) * (prevY1 - prevY0)
							+ (prevX1 - prevX0) * (prevX1 - prevX0));
		}
		return true;
	}

	@Override
	public boolean onPinchPointersUp(MotionEvent event) {
		mapView.setGestureInProgress(false); 

		float x0 = event.getX(0);
		float y0 = event.getY(0);
		float x1 = event.getX(1);
		float y1 = event.getY(1);
		float scale = scaleRatio(x0, y0, x1, y1);

		mapView.endPinch(x0, y0, x1, y1, scale);

		pinchSpanPrev = Float.NaN;
		previousAngle = Double.NaN;

		CalloutPopupWindow.onPinchPointersUp(mapView);
		
		showCallout();
		
		if (mapView.longPressDragEnabled){
			//trigger long press up
			mapView.endLongPress();
			longPressDragging = false;
		}
		
		return true;
	}
	
	/*
	 * Difference between two directions in the 0..180 range, taken modulo 180.
	 */
	private static double angleDifference(double a, double b) {
		double d = Math.abs(a - b) % 180;
		return Math.min(d, 180 - d);
	}

	/**
	 * Called with (x0, y0, x1, y1). Each finger is compared with its previous position, and a
	 * return of true means zoom only.
	 */
	private boolean decidePinchMode(float fingerA0, float fingerA1,
			float fingerB0, float fingerB1) {
		
		int hypo0 = (int) Math.sqrt((fingerA1 - prevY0) * (fingerA1 - prevY0)
				+ (fingerA0 - prevX0) * (fingerA0 - prevX0));
		int hypo1 = (int) Math.sqrt((fingerB1 - prevY1) * (fingerB1 - prevY1)
				+ (fingerB0 - prevX1) * (fingerB0 - prevX1));
		// Both fingers moved less than 5 pixels, so the mode stays undecided and a later move
		// decides it.
		if (hypo0 < SENSITIVITY_TOLERANCE_INPIXEL && hypo1 < SENSITIVITY_TOLERANCE_INPIXEL) {
			return false;
		}
		
		double angleA = Math.toDegrees(Math.atan2(fingerA1 - prevY0, fingerA0
				- prevX0));
		// Folds atan2's range from -180 to 180 into 0 to 180, so both directions along one line
		// compare equal. For example, -30 becomes 150.
		if (angleA < 0)
			angleA = 180 + angleA;
		
		double angleB = Math.toDegrees(Math.atan2(fingerB1 - prevY1, fingerB0
				- prevX1));
		if (angleB < 0)
			angleB = 180 + angleB;
		
		// Folded in place, so the stored angle stays within the same range.
		if (angleDegrees < 0)
			angleDegrees = 180 + angleDegrees;

		// With one finger still, only the moving finger's direction is tested against the 60
		// degree tolerance.
		if (hypo0 == 0 && angleDifference(angleB, angleDegrees) < PINCH_ZOOM_TOLERANECE_INDEGREE) {
			pinchModeDecided = true;
			return true;
		}
		
		if (hypo1 == 0 && angleDifference(angleA, angleDegrees) < PINCH_ZOOM_TOLERANECE_INDEGREE) {
			pinchModeDecided = true;
			return true;
		}
		
		// comparing angle btw pinch line and each finger to the initial angle
		if (angleDifference(angleB, angleDegrees) < PINCH_ZOOM_TOLERANECE_INDEGREE
				&& angleDifference(angleA, angleDegrees) < PINCH_ZOOM_TOLERANECE_INDEGREE) {
			pinchModeDecided = true;
			return true;
		}

		// Any other motion decides the mode as zoom plus rotation.
		pinchModeDecided = true;
		return false;
	}
	
	private double angleDelta(float x0, float y0, float x1, float y1) {
		double deltaAngle = 0;
		double newAngleDeg = Math.toDegrees(Math.atan2(y1 - y0, x1 - x0));
		if (!Double.isNaN(previousAngle)) {
			deltaAngle = (previousAngle - newAngleDeg);
		}
		previousAngle = newAngleDeg;
		return deltaAngle;
	}
	
	private float scaleRatio(float x0, float y0, float x1, float y1) {
		float dx = Math.abs(x1 - x0);
		float dy = Math.abs(y1 - y0);
		float span = (float) Math.sqrt(dx * dx + dy * dy);
		float scale = 1;
		if (!Float.isNaN(pinchSpanPrev)) {
			// The ratio is taken against the previous call's span, so it is incremental. For
			// example, 200 to 220 pixels gives 1.1, and a NaN baseline gives 1.
			scale = span / pinchSpanPrev;
		}
		pinchSpanPrev = span;
		return scale;
	}

	@Override
	public boolean onDoubleTap(MotionEvent point) {
		mapView.setGestureInProgress(false); 
		//Zoom in on double tap.
		mapView.zoomInAt(point.getX(), point.getY(), true);
		
		return true;
	}

	@Override
	public void onMultiPointersSingleTap(MotionEvent event) {
		mapView.setGestureInProgress(false); 
		mapView.zoomout();
	}

	private boolean longPressDragging = false;
	private boolean calloutDragging;
	
	@Override
	public void onLongPress(MotionEvent point) {
		calloutDragging = false;
		// keep this as highest priority
		if(mapView.longPressListener != null) {
			// A listener returning true consumes the long press before any drag mode starts.
			if(mapView.longPressListener.onLongPress(point.getX(), point.getY()))
				return;
		}
		
		if(mapView.longPressDragEnabled) {
			longPressDragging = true;
			mapView.moveLongPressPoint(point.getX(), point.getY());
		} else {
			if(CalloutPopupWindow.onLongPress(point))
				calloutDragging = true;
		}
	}
	
	private int edgeMargin = 70;
	private int scrollDivisor = 150;
	@Override
	public boolean onLongPressUp(MotionEvent point) {
		if(mapView.longPressDragEnabled) {
			//trigger long press up
			mapView.endLongPress();
			longPressDragging = false;
		}
		return true;		
	}
	
	@Override
	public boolean onSingleTap(MotionEvent point) {
		if (mapView.singleTapListener != null)
			mapView.singleTapListener.onSingleTap(point.getX(), point.getY());
		return true;
	}

	@Override
	public boolean onFling(MotionEvent from, MotionEvent to, float velocityX,
			float velocityY) {
		mapView.setGestureInProgress(false); 
		mapView.fling(from, to, velocityX, velocityY, true);
		return true;
	}

	private boolean doubleTapZoomActive = false;
	private boolean suppressTap = false;
	
	private class ZoomTask extends TimerTask {
		
		@Override
		public void run() {
			mapView.zoomBy(zoomScale);
		}
	}

	@Override
	public boolean onDoubleTapDrag(MotionEvent from, MotionEvent to) {
		if (mapView != null && mapView.isAllowOneFingerZoom()) {
			float fromY = from.getY(0);
			float toY = to.getY(0);

			// Vertical drag as a fraction of screen height. For example, 100 pixels on a 1000
			// pixel screen gives 0.1, and zoomScale becomes 1 + 0.1 / 10 = 1.01.
			float step = (toY - fromY) / screenHeight;
			
			if (Math.abs(step) > 0.02F) {

				// clamp value if reached threshold
				zoomScale = 1 + clamp(step, zoomStepMin, zoomStepMax) / 10;
				
				// Only one task is scheduled per drag. Later moves only change zoomScale, which
				// the running task reads.
				if (!doubleTapZoomActive) {
					doubleTapZoomActive = true;
					suppressTap = true;
					hideCallout();
					mapView.setGestureInProgress(true);
					
					if (zoomTimer == null)
						zoomTimer = new Timer();
					
					// ZoomTask calls zoomBy every 16 ms on the Timer's own thread until stopZoom.
					zoomTimer.schedule(new ZoomTask(), 0, 16);
				}
			} else {
				stopZoom();
			}
		}
		return false;
	}
	
	private float clamp(float step, float min, float max) {
		if (step < min)
			return min;
		else if (step > max)
			return max;
		return step;
	}

	private void stopZoom() {
		if (zoomTimer != null) {
			zoomTimer.cancel();
			// A cancelled Timer cannot schedule again, so the next drag creates a new one.
			zoomTimer = null;
		}
		doubleTapZoomActive = false;
		mapView.setGestureInProgress(false);
		
		showCallout();
	}
	
	private void hideCallout() {
		if (mapView.getCallout().isShowing()) {
			mapView.getCallout().hide();
			calloutWasShowing = true;
		}
	}
	
	private void showCallout() {
		// The callout is restored only if hideCallout hid it, and only once.
		if (calloutWasShowing) {
			mapView.getCallout().show();
			calloutWasShowing = false;
		}
	}

	@Override
	public boolean onDoubleTapDragUp(MotionEvent up) {
		stopZoom();
		// A drag that never passed the step threshold still counts as a double tap and zooms in.
		if (!suppressTap) 
			return onDoubleTap(up);
		suppressTap = false;
		return true;
	}

}
