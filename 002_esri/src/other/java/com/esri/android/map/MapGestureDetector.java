package com.esri.android.map;

import android.content.Context;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * MapGestureDetector parses MotionEvents and calls appropriate methods on an
 * {@link OnGestureListener}.
 * 
 * @deprecated Used by MapOnTouchListener.
 */
@Deprecated
public class MapGestureDetector {

	@Deprecated
	public interface OnGestureListener {
		/**
		 * Called when one pointer, i.e., a finger, is dragged on the map.
		 * 
		 * @param from
		 *            The point that the pointer dragged from.
		 * @param to
		 *            The point that the pointer dragged to.
		 */
		public boolean onDragPointerMove(MotionEvent from, MotionEvent to);

		/**
		 * Called when a drag with one pointer, i.e., a finger, ends.
		 * 
		 * @param from
		 *            The point that the pointer dragged from.
		 * @param to
		 *            The point where the drag ended.
		 */
		public boolean onDragPointerUp(MotionEvent from, MotionEvent to);

		/**
		 * Called when a gesture with two or more pointers, i.e., fingers,
		 * starts.
		 */
		public boolean onPinchPointersDown(MotionEvent event);

		/**
		 * Called when two or more pointers, i.e., fingers, are all moved on the
		 * map.
		 */
		public boolean onPinchPointersMove(MotionEvent event);

		/**
		 * Called when a pinch gesture ends.
		 */
		public boolean onPinchPointersUp(MotionEvent event);

		/**
		 * Method called when the screen is double tapped.
		 */
		public boolean onDoubleTap(MotionEvent point);

		/**
		 * Called when the screen is single tapped, meaning that two or more
		 * pointers, i.e., fingers, are put down on the map and put up
		 * immediately.
		 */
		public void onMultiPointersSingleTap(MotionEvent event);

		/**
		 * Method called when the screen is pressed for a noticeable duration.
		 */
		public void onLongPress(MotionEvent point);

		/**
		 * Method called when a long press has ended.
		 * 
		 * @param point
		 *            The point at which the long press ended.
		 */
		public boolean onLongPressUp(MotionEvent point);

		/**
		 * Method called when there is a single tap on the screen, i.e., a pair
		 * of down and up.
		 */
		public boolean onSingleTap(MotionEvent point);

		/**
		 * Method called when a pointer, i.e., a finger, is lifted from the map
		 * with a non-zero velocity.
		 */
		public boolean onFling(MotionEvent from, MotionEvent to,
				float velocityX, float velocityY);

		/**
		 * Called while the user drags their finger after a double-tap down.
		 * 
		 * @param from
		 *            The start point of the double-tap down.
		 * @param to
		 *            The point the pointer is currently dragged to.
		 */
		public boolean onDoubleTapDrag(MotionEvent from, MotionEvent to);

		/**
		 * Called when a drag after a double-tap down has ended.
		 * 
		 * @param up
		 *            The point at which the finger lifted up.
		 */
		public boolean onDoubleTapDragUp(MotionEvent up);
	}

	private int tapTimeout;
	private int doubleTapTimeout;
	/**
	 * Milliseconds after the second down of a double tap before moves count as a double-tap drag.
	 */
	private final int dragDelayThreshold = 50;
	/**
	 * Holds 100 dp in pixels, but it is compared against squared pointer displacements.
	 */
	private int touchSlopPixels;
	private float pinchFocusX;
	private float pinchFocusY;
	private float pinchStartX0;
	private float pinchStartY0;
	private float pinchStartX1;
	private float pinchStartY1;
	private MotionEvent previousEvent;
	private boolean multiTouch = false;
	private boolean dragging = false;
	private boolean touchActive = false;
	private boolean longPressActive = false;
	private MotionEvent doubleTapDownEvent = null;
	private boolean doubleTapDown = false;
	private boolean flingEnabled = true;
	private boolean doubleTapDragging = false;
	private boolean longPressWasEnabled = false;

	/**
	 * Set on each one-finger down and cleared once a second pointer appears, so a tap that turned
	 * into a pinch is never reported as a single tap.
	 */
	private boolean singleTapPending = false;
	final OnGestureListener listener;
	final GestureDetector gestureDetector;
	private final GestureForwarder gestureForwarder = new GestureForwarder();

	/**
	 * Receives callbacks from the platform GestureDetector, which is fed only one-pointer events,
	 * and forwards long press, double tap, confirmed single tap and fling.
	 */
	class GestureForwarder implements
			android.view.GestureDetector.OnDoubleTapListener,
			android.view.GestureDetector.OnGestureListener {

		public boolean onDown(MotionEvent e) {
			return false;
		}

		public void onLongPress(MotionEvent e) {
			// Arrives from a delayed message, so it is dropped if a second pointer came down or
			// the touch already ended. A running drag is closed before the long press is reported.
			if (!multiTouch && touchActive) {
				finishDrag(e);
				longPressActive = true;
				listener.onLongPress(e);
			}
		}

		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			return false;
		}

		public void onShowPress(MotionEvent e) {
		}

		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		public boolean onDoubleTap(MotionEvent e) {
			return false;
		}

		public boolean onDoubleTapEvent(MotionEvent e) {
			switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				doubleTapDownEvent = e;
				doubleTapDown = true;
				// Long press is switched off while the second tap is held, so holding it does not
				// also fire onLongPress. On up or cancel, the setting is restored only if this code turned
				// it off.
				if(gestureDetector.isLongpressEnabled()){
					longPressWasEnabled = true;
					gestureDetector.setIsLongpressEnabled(false);
				}
				break;
			case MotionEvent.ACTION_UP:
				if (longPressWasEnabled) {
					gestureDetector.setIsLongpressEnabled(true);
					longPressWasEnabled = false;
				}
				doubleTapDownEvent = null;
				doubleTapDown = false;
				// Decide whether we tracked the pointer during double tap down.
				if (doubleTapDragging) {
					doubleTapDragging = false;
					return listener.onDoubleTapDragUp(e);
				} else
					return listener.onDoubleTap(e);
			case MotionEvent.ACTION_MOVE:
				// Moves in the first 50 ms after the second down are ignored. For example, a move
				// 80 ms later starts a double-tap drag, and the up then reports onDoubleTapDragUp
				// instead of onDoubleTap.
				if (e.getEventTime() - doubleTapDownEvent.getEventTime() > dragDelayThreshold) {
					doubleTapDragging = true;
					listener.onDoubleTapDrag(doubleTapDownEvent, e);
				}
			}
			return false;
		}

		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (singleTapPending) {
				singleTapPending = false;
				return listener.onSingleTap(e);
			} else
				return false;
		}

		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			if (flingEnabled)
				return listener.onFling(e1, e2, velocityX, velocityY);
			else
				return false;
		}
	}

	public MapGestureDetector(Context context, OnGestureListener listener) {
		// The handler is a field initializer, and Java runs those before this body, so it is
		// already set here. Delayed gestures such as long press are posted to it.
		gestureDetector = new GestureDetector(context, gestureForwarder, handler);
		this.listener = listener;
		initThresholds(context);
	}

	private void initThresholds(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		tapTimeout = ViewConfiguration.getTapTimeout();
		doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
		// 100 dp rounded to pixels. For example, density 1.5 gives (int) 150.5 = 150.
		touchSlopPixels =  (int) (100 * density + 0.5f);
	}

	public boolean onTouchEvent(MotionEvent motionevent) {
		// Save snapshot because Android recycles the MotionEvent objects.
		MotionEvent event = MotionEvent.obtain(motionevent);

		int action = event.getAction();
		boolean result = false;
		int pointerCount = event.getPointerCount();
		if (pointerCount > 1 || action == MotionEvent.ACTION_CANCEL)
			resetDoubleTap(event);
		if (pointerCount > 1) {
			finishDrag(event);
			multiTouch = true;
			singleTapPending = false;
			result |= handlePinch(action, event);
		} else if (pointerCount == 1 && !multiTouch)
			result |= handleSingleTouch(action, event);

		switch (action) {
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		// getAction keeps the pointer index bits, so this case matches an up of the pointer at
		// index 1, while the plain constant matches only index 0.
		case MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT):
			// No break: ending actions also fall through to resetMultiTouch.
			touchActive = false;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_DOWN:
			resetMultiTouch(pointerCount);
		}
		return result;
	}

	private void finishDrag(MotionEvent event) {
		if (dragging) {
			listener.onDragPointerUp(previousEvent, event);
			dragging = false;
		}
	}

	private void resetDoubleTap(MotionEvent event) {
		if (!doubleTapDown)
			return;
		MotionEvent cancel = MotionEvent.obtain(event);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		gestureDetector.onTouchEvent(cancel);
		cancel.recycle();
		if (longPressWasEnabled) {
			gestureDetector.setIsLongpressEnabled(true);
			longPressWasEnabled = false;
		}
		doubleTapDownEvent = null;
		doubleTapDown = false;
		doubleTapDragging = false;
	}

	private void resetMultiTouch(int pointerCount) {
		// One finger must be down to leave multitouch mode.
		if (pointerCount == 1) {
			multiTouch = false;
		}
	}

	/**
	 * True from the pinch's pointer down until its first reported move; while it is set,
	 * onPinchPointersDown has not been sent.
	 */
	private AtomicBoolean pinchStartPending = new AtomicBoolean(false);
	private MotionEvent pinchStartEvent = null;
	final Handler handler = new Handler();
	
	private boolean handlePinch(int action, MotionEvent event) {
		boolean result = false;
		float x0 = event.getX(0);
		float y0 = event.getY(0);
		float x1 = event.getX(1);
		float y1 = event.getY(1);
		switch (action) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT):
			if (event.getPointerCount() > 1) {
				pinchStartX0 = event.getX(0);
				pinchStartY0 = event.getY(0);
				pinchStartX1 = event.getX(1);
				pinchStartY1 = event.getY(1);
				pinchFocusX = (int) ((pinchStartX0 + pinchStartX1) / 2.0F);
				pinchFocusY = (int) ((pinchStartY0 + pinchStartY1) / 2.0F);

				pinchStartEvent = event;
				pinchStartPending.set(true);
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			if (previousEvent != null)
				previousEvent.setLocation(event.getX(1), event.getY(1));
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT):
			if (event.getPointerCount() > 1) {
				// Pending means no pinch was ever reported, so the gesture ends as a multi-finger
				// tap or silently, never as a pinch up.
				if (pinchStartPending.get() == false)
					result |= listener.onPinchPointersUp(event);
				else {
					// This is a pinch gesture that didn't move very much
					// and ended within the tap timeout.
					// Good for a tap-pretending-to-be-a-pinch.
					if (event.getEventTime() - event.getDownTime() < tapTimeout) {
						float dx0 = pinchStartX0 - x0;
						float dy0 = pinchStartY0 - y0;
						float dx1 = pinchStartX1 - x1;
						float dy1 = pinchStartY1 - y1;
						// At touchSlopPixels 150, each pointer must stay under about 12.2 pixels
						// from its start.
						if (dx0 * dx0 + dy0 * dy0 < touchSlopPixels
								&& dx1 * dx1 + dy1 * dy1 < touchSlopPixels) {
							listener.onMultiPointersSingleTap(event);
						}
					}
				}
				// A zero focus blocks the move branch below until a new pointer down records a
				// start.
				pinchStartX0 = 0;
				pinchStartY0 = 0;
				pinchStartX1 = 0;
				pinchStartY1 = 0;
				pinchFocusX = 0;
				pinchFocusY = 0;
			}
			pinchStartPending.set(false);
			pinchStartEvent = null;
			touchActive = false;

			break;
		case MotionEvent.ACTION_MOVE:
			float dx0 = pinchStartX0 - x0;
			float dy0 = pinchStartY0 - y0;
			float dx1 = pinchStartX1 - x1;
			float dy1 = pinchStartY1 - y1;
			// A move counts as a pinch once 100 ms have passed since the first down, or once
			// either pointer's squared displacement exceeds the slop.
			if (pinchFocusX > 0 && pinchFocusY > 0
					&& event.getPointerCount() > 1
					&& (event.getEventTime() - event.getDownTime() > 100
							|| dx0 * dx0 + dy0 * dy0 > touchSlopPixels
							|| dx1 * dx1 + dy1 * dy1 > touchSlopPixels)) {
				// getAndSet makes onPinchPointersDown fire exactly once, with the start event,
				// before the first move.
				if (pinchStartPending.getAndSet(false)) {
					result |= listener.onPinchPointersDown(pinchStartEvent);
				}
				if (pinchStartPending.get() == false) {
					result |= listener.onPinchPointersMove(event);
				}
			}
			previousEvent = event;
			break;
		}
		return result;
	}

	private boolean handleSingleTouch(int action, MotionEvent event) {
		boolean result = false;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			touchActive = true;
			singleTapPending = true;
			result = true;
			dragging = false;
			previousEvent = event;
			break;
		case MotionEvent.ACTION_MOVE:
			// While a double tap is held, moves belong to onDoubleTapEvent and do not pan.
			if (!doubleTapDown) {
				result |= listener.onDragPointerMove(previousEvent, event);
				dragging = true;
			}
			previousEvent = event;
			break;
		case MotionEvent.ACTION_UP:
			flingEnabled = true;
			long timeSinceTouchDown = event.getEventTime()
					- event.getDownTime();
			if (dragging && !doubleTapDown) {
				// Forward the onDragUp event to the listener.
				result |= listener.onDragPointerUp(previousEvent, event);
				dragging = false;
				previousEvent = null;
				// Do not forward the fling if it followed a slow drag.
				if (timeSinceTouchDown > doubleTapTimeout) {
					flingEnabled = false;
				}
			}
			if (longPressActive) {
				longPressActive = false;
				result |= listener.onLongPressUp(event);
			}
			break;
		}
		// Fed after the state above is updated, so the onFling it triggers on this up already sees
		// flingEnabled. Multi-pointer events reach it only as a cancel.
		result |= gestureDetector.onTouchEvent(event);
		return result;
	}
}
