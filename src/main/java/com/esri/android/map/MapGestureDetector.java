package com.esri.android.map;

import android.content.Context;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Splits touch events between a two-pointer path (pinch, two-finger tap) and a single-pointer path
 * (drag, tap, double tap, long press, fling). Once a second pointer appears, single-pointer
 * handling stays off until a down, up or cancel reports exactly one pointer.
 */
public class MapGestureDetector {
  final OnGestureListener mListener;
  final android.view.GestureDetector detector;
  private float mXStart0;
  private float mYStart0;
  private float mXStart1;
  private float mYStart1;
  private float mXCenter;
  private float mYCenter;
  private MotionEvent downEv;
  private MotionEvent previousEv;
  private MotionEvent currentEv;
  private long lastTapTime = 0;
  private long pressDuration = 0L;
  private float mLastX;
  private float mLastY;
  private int mTapTimeout;
  private int mDoubleTapTimeout;
  private int mTouchSlop;
  boolean multiTouchActive = false;

  boolean go = false;
  boolean dragging = false;
  boolean touching = false;
  MotionEvent pendingTap = null;
  boolean isDoubleTap = false;
  boolean fling1 = false;

  final GestureEventAdapter gestureAdapter = new GestureEventAdapter();
  final Handler handler = new Handler();

  private AtomicBoolean mPinchPending = new AtomicBoolean(false);
  private MotionEvent mPinchCandidate = null;

  public MapGestureDetector(Context context, OnGestureListener listener) {
    super();
    this.detector = new GestureDetector(context, gestureAdapter, handler);
    this.mListener = listener;
    initThresholds(context);
  }

  /**
   * Initialize the touch thresholds for differentiating between a tap and a
   * skate action.
   * 
   * @param context
   *          A global application context. Must not be <code>null</code>.
   */
  private void initThresholds(Context context) {
    final float mSlopDefault = 100;

    final float DENSITY = context.getResources().getDisplayMetrics().density;

    mTapTimeout = ViewConfiguration.getTapTimeout();
    mDoubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
    // Slop is 100 dp converted to pixels and rounded: density 1.5 gives 150 and density 2.0 gives
    // 200. The pinch checks compare squared distances with this value, and the drag-up check
    // compares them with its square.
    mTouchSlop = (int) ((mSlopDefault * DENSITY) + .5f);
  }

  public interface OnGestureListener {
    public boolean onPinchPointersDown(MotionEvent ce);

    public boolean onPinchPointersMove(MotionEvent ce);

    public boolean onPinchPointersUp(MotionEvent ce);

    public boolean onDragPointerMove(MotionEvent pe, MotionEvent ce);

    public boolean onDragPointerUp(MotionEvent pe, MotionEvent ce);

    public boolean onDoubleTap(MotionEvent ce);

    public void onMultiPointersSingleTap(MotionEvent ce);

    public void onLongPress(MotionEvent ce);

    public boolean onSingleTap(MotionEvent ce);

    public boolean onFling(MotionEvent pe, MotionEvent ce, float velocityX,
        float velocityY);

  }

  /**
   * An adapter to the android GestureDetector OnDoubleTapListener and
   * OnGestureListener. It forwards long presses, confirmed single taps, double
   * taps and flings to the {@link OnGestureListener}; scroll, down and show
   * press events are ignored.
   * 
   * @see GestureDetector.OnDoubleTapListener
   * @see android.view.GestureDetector.OnGestureListener
   */
  class GestureEventAdapter implements GestureDetector.OnDoubleTapListener,
      GestureDetector.OnGestureListener {
    /**
     * Long press is dropped once a second pointer has appeared or after the pointer has lifted.
     */
    public void onLongPress(MotionEvent ce) {
      if (!multiTouchActive && touching) {
        mListener.onLongPress(ce);
      }
    }

    public void onShowPress(MotionEvent ce) {
    }

    public boolean onScroll(MotionEvent pe, MotionEvent ce, float dx, float dy) {
      return false;
    }

    public boolean onSingleTapUp(MotionEvent ce) {
      return false;
    }

    public boolean onDoubleTap(MotionEvent ce) {
      // With pendingTap cleared, moves do not drag until the next down. isDoubleTap keeps the
      // coming up from ending a drag.
      pendingTap = null;
      isDoubleTap = true;
      return mListener.onDoubleTap(ce);
    }

    public boolean onDoubleTapEvent(MotionEvent ce) {
      return false;
    }

    public boolean onSingleTapConfirmed(MotionEvent ce) {
      return mListener.onSingleTap(ce);
    }

    public boolean onFling(MotionEvent pe, MotionEvent ce, float vx, float vy) {
      // fling1 is true only when the same up already ended a drag through onDragPointerUp.
      return fling1 ? false : mListener.onFling(pe, ce, vx, vy);
    }

    public boolean onDown(MotionEvent ce) {
      return false;
    }

  }

  public boolean onTouchEvent(MotionEvent e1) {

    // The copy is what gets stored in downEv, previousEv, pendingTap and mPinchCandidate, so those
    // references outlive the event passed in by the framework.
    final MotionEvent ce = MotionEvent.obtain(e1);

    boolean consumed = false;
    int action = ce.getAction();
    int pointerCount = ce.getPointerCount();
    if (pointerCount > 1) {
      multiTouchActive = true;
      consumed |= this.handlePinch(action, ce);
    } else {
      if (pointerCount == 1 && multiTouchActive != true) {
        consumed |= this.handleSingleTouch(action, ce);
      }
    }
    switch (action) {
    case MotionEvent.ACTION_DOWN:
      // A down always has one pointer, so it clears any multi-touch state left from the previous
      // gesture.
      this.endMultiTouch(ce.getPointerCount());
      break;
    case MotionEvent.ACTION_UP:
    case MotionEvent.ACTION_CANCEL:
    case MotionEvent.ACTION_POINTER_2_UP:
    case MotionEvent.ACTION_POINTER_1_UP:
      touching = false;
      // A pointer-up still counts the lifting pointer, so only the final up of a single remaining
      // pointer ends multi-touch. After a pinch, the last finger does not drag.
      this.endMultiTouch(ce.getPointerCount());

      break;
    }
    return consumed;
  }

  private void endMultiTouch(int pointerCount) {

    if (pointerCount == 1) {
      multiTouchActive = false;
    }

  }

  private boolean handlePinch(int action, MotionEvent mv) {

    boolean handled = false;

    final float x0 = mv.getX(0);
    final float y0 = mv.getY(0);
    final float x1 = mv.getX(1);
    final float y1 = mv.getY(1);
    float dxs1;
    float dxs2;
    float dys1;
    float dys2;

    switch (action) {
    case MotionEvent.ACTION_DOWN:
    case MotionEvent.ACTION_POINTER_1_DOWN:
    case MotionEvent.ACTION_POINTER_2_DOWN:
      if (mv.getPointerCount() > 1) {

        mXStart0 = mv.getX(0);
        mYStart0 = mv.getY(0);
        mXStart1 = mv.getX(1);
        mYStart1 = mv.getY(1);
        // A zero center means no two-pointer start is recorded, and moves check the center before
        // measuring distance from the starts.
        mXCenter = (int) ((mXStart0 + mXStart1) / 2);
        mYCenter = (int) ((mYStart0 + mYStart1) / 2);

        // the pinch is reported once the pointers start moving
        mPinchCandidate = mv;
        // The down is reported only on the first move that qualifies, so a quick two-finger tap
        // never starts a pinch.
        mPinchPending.set(true);
      }

      break;
    case MotionEvent.ACTION_MOVE:

      dxs1 = mXStart0 - x0;
      dys1 = mYStart0 - y0;
      dxs2 = mXStart1 - x1;
      dys2 = mYStart1 - y1;

      // if the pointers have been down long enough or at least one pointer
      // has moved far from its origin, a pinch action is assumed.
      if (mXCenter > 0 && mYCenter > 0) {

        // A move qualifies once more than 100 ms have passed since the first pointer went down, or
        // once either pointer's squared distance from its start exceeds mTouchSlop.
        if (mv.getPointerCount() > 1
            && (mv.getEventTime() - mv.getDownTime() > 100
                || dxs1 * dxs1 + dys1 * dys1 > mTouchSlop
                || dxs2 * dxs2 + dys2 * dys2 > mTouchSlop)) {

          // getAndSet makes onPinchPointersDown fire once per pinch, before the first move is
          // reported.
          if (mPinchPending.getAndSet(false)) {
            mListener.onPinchPointersDown(mPinchCandidate);
          }
          if (!mPinchPending.get()) {
            handled |= this.mListener.onPinchPointersMove(mv);
          }

        }
      }
      break;
    case MotionEvent.ACTION_UP:
    case MotionEvent.ACTION_CANCEL:
    case MotionEvent.ACTION_POINTER_2_UP:
    case MotionEvent.ACTION_POINTER_1_UP:

      // The count includes the lifting pointer, so this branch handles the end of a two-pointer
      // gesture.
      if (mv.getPointerCount() > 1) { // 2 pointers down
        if (!mPinchPending.get()) {
          handled |= this.mListener.onPinchPointersUp(mv);
        } else {
          // The pinch never started, so a short, nearly still lift counts as a two-finger tap.
          long ms = mv.getEventTime() - mv.getDownTime();
          if (ms < mTapTimeout) {
            dxs1 = mXStart0 - x0;
            dys1 = mYStart0 - y0;
            dxs2 = mXStart1 - x1;
            dys2 = mYStart1 - y1;

            // if both pointers are still near their start when they lift
            // up, it's a two-finger tap.
            if (dxs1 * dxs1 + dys1 * dys1 < mTouchSlop
                && dxs2 * dxs2 + dys2 * dys2 < mTouchSlop) {
              this.mListener.onMultiPointersSingleTap(mv);
            }
          }
        }
        // Clearing the starts disarms move handling until the next pointer down.
        mXStart0 = 0;
        mYStart0 = 0;
        mXStart1 = 0;
        mYStart1 = 0;
        mXCenter = 0;
        mYCenter = 0;
      }
      mPinchPending.set(false);
      mPinchCandidate = null;
      touching = false;

      break;

    }

    return handled;
  }

  /**
   * Maps a single-pointer motion event to the drag callbacks and passes it on
   * to the android gesture detector for taps, long presses and flings.
   * 
   * @param action
   *          The action of the motion event.
   * @param ce
   *          The motion event to be mapped.
   */
  private boolean handleSingleTouch(int action, MotionEvent ce) {
    final float x = ce.getX();
    final float y = ce.getY();
    // Down resets mLastX and mLastY to -1, so by the following up dx and dy are 0.
    final float dx = mLastX > 0 ? mLastX - x : 0;
    final float dy = mLastY > 0 ? mLastY - y : 0;
    boolean ret = false;

    switch (action) {
    case MotionEvent.ACTION_DOWN:
      touching = true;
      ret = true;
      dragging = false;

      previousEv = ce;
      downEv = ce;
      currentEv = ce;

      // keep the first down; only a double tap clears it
      if (pendingTap == null) {
        pendingTap = ce;
      }

      pressDuration = 0;
      mLastX = -1;
      mLastY = -1;
      break;

    case MotionEvent.ACTION_MOVE:
      dragging = true;
      currentEv = ce;

      // moves within the double tap timeout do not drag the map
      if (pendingTap != null) {
        // While pendingTap is set, a move drags only after more than the double-tap timeout has
        // passed since that kept down.
        long timeNow = currentEv.getEventTime();
        long timeThen = pendingTap.getEventTime();
        if (timeNow - timeThen > mDoubleTapTimeout) {
          ret |= this.mListener.onDragPointerMove(previousEv, currentEv);
        }
      }

      previousEv = ce;
      break;

    case MotionEvent.ACTION_OUTSIDE:
      break;

    case MotionEvent.ACTION_UP:

      long eTime = ce.getEventTime();
      pressDuration = eTime - ce.getDownTime();

      // fling1 must be set before the detector call below, because that call is where the
      // adapter's onFling reads it.
      fling1 = false;

      currentEv = ce;

      // unless this up may belong to a double tap, a drag lasting longer
      // than 300 ms ends here and the detector's fling is suppressed
      if (!isDoubleTap && ((pressDuration >= mTapTimeout)
              || (lastTapTime >= 1
                      && (eTime - lastTapTime) >= mDoubleTapTimeout)
              || !(dx * dx + dy * dy < mTouchSlop * mTouchSlop))) {
        // Only a drag held for more than 300 ms since its down ends through onDragPointerUp. A
        // shorter one is left to the detector as a possible fling.
        if (dragging && eTime - ce.getDownTime() > 300.0) {

          fling1 = true;
          ret |= this.mListener.onDragPointerUp(previousEv, currentEv);
          dragging = false;

          // turn off these pending ops
          downEv = null;
          currentEv = null;
          previousEv = null;
        }
      } else {
        dragging = false;
      }

      // Stored for the next up, whose time-since-last-tap check uses it.
      lastTapTime = eTime;

      mLastX = x;
      mLastY = y;
      isDoubleTap = false;
      break;
    }

    // This runs after the state updates above so the adapter sees the current pendingTap,
    // isDoubleTap and fling1.
    ret |= detector.onTouchEvent(ce);

    return ret;
  }

}
