package com.esri.android.map;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;

/**
 * This class provides an implementation of View.onTouchListener plus
 * supporting class (e.g. gesture listeners). It handles the following
 * gestures: single-touch gestures - double-tap onDoubleTap - single-touch move
 * onDragPointerMove - single-touch up onDragPointerUp double-touch gestures: -
 * double-touch down onPinchPointersDown - double-touch move
 * onPinchPointersMove - double-touch up onPinchPointersUp triple and more
 * touches are NOT handled.
 */
public class MapOnTouchListener implements View.OnTouchListener,
    MapGestureDetector.OnGestureListener {

  final MapView mapView;
  final MapGestureDetector gestureDetector;
  private float pinchSpacing = Float.NaN;
  private double lastAngle = Double.NaN;
  private boolean calloutWasShowing = false;
  private boolean multiTouchScaleMode = false;
  private boolean multiTouchScaleOnly = false;
  private float lastX0 = Float.NaN;
  private float lastY0 = Float.NaN;
  private float lastX1;
  private float lastY1;
  private double lastAngleRad = Double.NaN;

  private float screenWidth;
  private float screenHeight;
  private boolean magnifierInPanMode =false;
  private int edgeWidth=70;
  private int panFactor=150;
 
  public MapOnTouchListener(Context context, MapView view) {
    this.gestureDetector = new MapGestureDetector(context, this);
    this.mapView = view;
    
    initScreenSize(context);
  }

  private void initScreenSize(Context context)
  {
    Display display;
    DisplayMetrics metrics;
    metrics=new DisplayMetrics();
    WindowManager wm=(WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    
    // get the screen metrics
    display = wm.getDefaultDisplay();
    display.getMetrics(metrics);
    // Raw display size in pixels. The edge checks in onDragPointerMove compare touch coordinates
    // against it.
    screenHeight=display.getHeight();
    screenWidth=display.getWidth();
    
    // On xhigh-density screens the pan edge grows from 70 to 140 pixels.
    if (metrics.densityDpi==DisplayMetrics.DENSITY_XHIGH)
      this.edgeWidth*=2;
  }
  /*
   * implementation for View.onTouchListener
   * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
   */
  public boolean onTouch(View v, MotionEvent e1) {
    return gestureDetector.onTouchEvent(e1);
  }

  /*
   * implementation for single-touch move.
   * @see
   * com.esri.android.map.MapGestureDetector.OnGestureListener#onDragPointerMove
   * (android.view.MotionEvent, android.view.MotionEvent)
   */
  public boolean onDragPointerMove(MotionEvent from, MotionEvent to) {
    // Drawing continues during a drag only when every layer is tiled.
    mapView.setDrawingEnabled(mapView.areAllLayersTiled());
    
    if(mapView.showMagnifierOnLongPress & magnifierInPanMode)
    {
      mapView.setPivot(to.getX(), to.getY());
     
      if (mapView.allowMagnifierToPanMap)
      {
        double xOffset=0;
        double yOffset=0;
        Point mapPoint=mapView.getCenter();
        Envelope env=new Envelope();
        mapView.getExtent().queryEnvelope(env);
        
        // a panFactor of 150 means the map internally is divided to 150x150 cells
        // and then based on location of the touch the map is moved up/down/left/right
        // one grid at a time
        double xMoveFactor=env.getWidth()/this.panFactor;
        // Each step moves the center by 1/150 of the extent. For example, a 30,000-unit-wide
        // extent steps 200 units per move event.
        double yMoveFactor=env.getHeight()/this.panFactor;
        
        if (screenWidth-to.getX()<edgeWidth)
          xOffset=xMoveFactor;
        else if (to.getX()<edgeWidth)
          xOffset=-xMoveFactor;
        
        // Screen y grows downward, so touching near the bottom edge lowers the center's y and
        // touching near the top raises it.
        if (screenHeight-to.getY()<edgeWidth)
          yOffset=-yMoveFactor;
        else if (to.getY()<edgeWidth)
          yOffset=yMoveFactor;
     
        if (xOffset!=0 || yOffset!=0)
          mapView.centerAt(new Point(mapPoint.getX()+xOffset,mapPoint.getY()+yOffset),false);
      }
      // In magnifier pan mode a drag only moves the pivot and pans at the edges. It never calls
      // panMove.
      return true;
    }
    
    else
      if (calloutDragging){
      // a long press started dragging the callout
      
         CalloutPopupWindow.onDragPointerMove(mapView, to);
      
      // note that in this case the drag pointer will no longer pan the map
      return true;
    }
    else
    {
     // false marks an intermediate step; onDragPointerUp sends the final step with true.
     mapView.panMove(from.getX(), from.getY(), to.getX(), to.getY(), false);
    }

    return true;
  }

  /*
   * implementation for single-touch up
   * 
   * @see com.esri.android.map.MapGestureDetector.OnGestureListener#onDragPointerUp
   * (android.view.MotionEvent, android.view.MotionEvent)
   */
  public boolean onDragPointerUp(MotionEvent from, MotionEvent to) {
    mapView.setDrawingEnabled(false);
    
    // Pan mode ends on drag up, and the next long press starts it again.
    if (mapView.showMagnifierOnLongPress && this.magnifierInPanMode) {
      this.mapView.stopAnimating();
      this.magnifierInPanMode=false;
    }
    else if (calloutDragging){
      // a long press started dragging the callout
      
      CalloutPopupWindow.onDragPointerUp(mapView, to);
      calloutDragging=false;
    }
    else {
      mapView.panMove(from.getX(), from.getY(), to.getX(), to.getY(), true);
    }

    mapView.resetTiledLayerCheck();

    return true;
  }

  
  /**
   * These are public and mutable, so changing them affects every listener.
   */
  public static int PINCH_ZOOM_TOLERANECE_INDEGREE = 60;
  public static int SENSITIVITY_TOLERANCE_INPIXEL = 5;
  /*
   * implementation for double-touch down
   * @see
   * com.esri.android.map.MapGestureDetector.OnGestureListener#onPinchPointersDown
   * (android.view.MotionEvent)
   */
  public boolean onPinchPointersDown(MotionEvent ce) {
    // start the pinch operation
    if (this.mapView.getCallout().isShowing()) {
      // The callout is shown again in onPinchPointersUp.
      this.mapView.getCallout().hide();
      this.calloutWasShowing = true;
    }
    float x0 = ce.getX(0);
    float y0 = ce.getY(0);
    float x1 = ce.getX(1);
    float y1 = ce.getY(1);
    this.mapView.pinchStart(x0, y0, x1, y1);
    mapView.setDrawingEnabled(true);
    lastAngle = Double.NaN;
    pinchSpacing = Float.NaN;
    
    lastX0=ce.getX(0);
    lastY0=ce.getY(0);
    lastX1=ce.getX(1);
    lastY1=ce.getY(1);

    // angle and length of the line between the two pointers
    lastAngleRad=Math.atan2(lastY1-lastY0,lastX1-lastX0);
    // Whether the pinch scales or rotates is decided on later moves by detectPinchMode. Until
    // then, moves only track the baseline.
    this.multiTouchScaleMode=false;
    this.angleDegrees=Math.toDegrees(lastAngleRad);
    this.lastAngle = this.angleDegrees;
    // Starting spacing, used as the divisor for the first scale step.
    this.pinchSpacing=(float) Math.sqrt((lastY1-lastY0)*(lastY1-lastY0)+(lastX1-lastX0)*(lastX1-lastX0));
    return true;
  }
  double angleDegrees;

  /*
   * Difference between two directions in the 0..180 range, taken modulo 180.
   */
  private static double angleDifference(double a, double b) {
    double d = Math.abs(a - b) % 180;
    return Math.min(d, 180 - d);
  }
  
  /*
   * Returns true if the pointers move along the line between them, i.e. the
   * pinch only scales and does not rotate.
   */
  private boolean detectPinchMode(float x0,float y0,float x1,float y1)
  {
    // take previous and current distances for each pointer location
      int deltaX0=(int) Math.sqrt((y0-lastY0)*(y0-lastY0)+(x0-lastX0)*(x0-lastX0));
      int deltaX1=(int) Math.sqrt((y1-lastY1)*(y1-lastY1)+(x1-lastX1)*(x1-lastX1));

    // Distances are truncated to whole pixels. Below 5 px on both pointers, the mode stays
    // undecided and is retried on the next move.
    if (deltaX0<SENSITIVITY_TOLERANCE_INPIXEL
        && deltaX1<SENSITIVITY_TOLERANCE_INPIXEL) // take the delta touch location as the sensitivity
    {
      // too little movement to decide the mode yet
      return false;
    }
    double angleDegreesP0=Math.toDegrees(Math.atan2(y0-lastY0,x0-lastX0));
    // Directions are folded into 0..180 so that moving toward or away along the same line gives
    // the same angle. For example, -90 becomes 90.
    angleDegreesP0=(angleDegreesP0<0)?180+angleDegreesP0: angleDegreesP0;
    
    double angleDegreesP1=Math.toDegrees(Math.atan2(y1-lastY1,x1-lastX1));
    angleDegreesP1=(angleDegreesP1<0)?180+angleDegreesP1: angleDegreesP1;
    
    // The angle range is between 0 and 180.
    this.angleDegrees=(angleDegrees<0)?180+angleDegrees: angleDegrees;
    
    // pointer 0 is stationary
    if (deltaX0==0 && angleDifference(angleDegreesP1,angleDegrees)<PINCH_ZOOM_TOLERANECE_INDEGREE)
    {
      this.multiTouchScaleMode=true;
      return true;// rotation is not allowed
    }
    // pointer 1 is stationary
    if (deltaX1==0 && angleDifference(angleDegreesP0,angleDegrees)<PINCH_ZOOM_TOLERANECE_INDEGREE)
    {
      this.multiTouchScaleMode=true;
      return true;// rotation is not allowed
    }
    // both pointers move within the tolerance along the baseline
    if (angleDifference(angleDegreesP1,angleDegrees)<PINCH_ZOOM_TOLERANECE_INDEGREE
        && angleDifference(angleDegreesP0,angleDegrees)<PINCH_ZOOM_TOLERANECE_INDEGREE)
    {
      this.multiTouchScaleMode=true;
      return true;// rotation is not allowed
    }
    
    // Every path past the threshold sets the mode, so it is decided once per pinch. The return
    // value says whether rotation is excluded.
    this.multiTouchScaleMode=true;
    // rotation is allowed
    return false;
  }
  /*
   * implementation for double-touch move
   * 
   * @see
   * com.esri.android.map.MapGestureDetector.OnGestureListener#onPinchPointersMove
   * (android.view.MotionEvent)
   */
  public boolean onPinchPointersMove(MotionEvent ce) {
    // pinch move
    float x0 = ce.getX(0);
    float y0 = ce.getY(0);
    float x1 = ce.getX(1);
    float y1 = ce.getY(1);
    if (!this.multiTouchScaleMode)
    {
      // This is called only until the mode is set, and its result stays fixed for the rest of the
      // pinch.
      multiTouchScaleOnly = detectPinchMode(x0,y0,x1,y1);
    }
    if (this.multiTouchScaleMode)
    {
      // These update only once the mode is set, so detection measures movement since the pinch
      // began, and slow moves add up.
      lastX0=x0;
      lastY0=y0;
      lastX1=x1;
      lastY1=y1;

      float ds = 1.0f;
      double drotation = 0.0;
      if (!multiTouchScaleOnly)
      {
        // not worth to compute angle if only scale is requested
        drotation = computeRotationDelta(x0, y0, x1, y1);
      }
      ds = computeScaleDelta(x0, y0, x1, y1);
     
          this.mapView.pinchMove(x0, y0, x1, y1, ds, drotation, !this.multiTouchScaleOnly);
    }
    else
    {
      // if not scaling -just compute the angle  
      this.angleDegrees=Math.toDegrees(Math.atan2(lastY1-lastY0,lastX1-lastX0));
      // Keeps angle and spacing at the pinch start, so the first scale step compares with it.
      this.lastAngle = this.angleDegrees;
      this.pinchSpacing=(float) Math.sqrt((lastY1-lastY0)*(lastY1-lastY0)+(lastX1-lastX0)*(lastX1-lastX0));
    }
    
    return true;
  }

  /*
   * implementation for double-touch up
   * @see
   * com.esri.android.map.MapGestureDetector.OnGestureListener#onPinchPointersUp
   * (android.view.MotionEvent)
   */
  public boolean onPinchPointersUp(MotionEvent ce) {
    mapView.setDrawingEnabled(false);
    float x0 = ce.getX(0);
    float y0 = ce.getY(0);
    float x1 = ce.getX(1);
    float y1 = ce.getY(1);
    // Final scale step, measured against the spacing of the last move.
    float ds = this.computeScaleDelta(x0, y0, x1, y1);
    this.mapView.pinchEnd(x0, y0, x1, y1, ds);

    // clean up
    pinchSpacing = Float.NaN;
    lastAngle = Double.NaN;
    CalloutPopupWindow.refreshAll(mapView);

    if (this.calloutWasShowing) {
      this.mapView.getCallout().show();
      this.calloutWasShowing = false;
    }

    if (mapView.showMagnifierOnLongPress) {
      this.mapView.stopAnimating();
      this.magnifierInPanMode=false;
    }

    return true;
  }

  /**
   * Returns the previous angle minus the current one, in degrees: 30 then 40 gives -10. A NaN
   * previous angle, as after pinch up, gives 0.
   */
  private double computeRotationDelta(float x0, float y0, float x1, float y1) {
    // angle of the line between the pointers compared to the last one
    final double angleDegrees=Math.toDegrees(Math.atan2(y1 - y0, x1 - x0));  
    double deltaRotationAngle = Double.isNaN(lastAngle) ? 0.0 : lastAngle
        - angleDegrees;
    
    lastAngle = angleDegrees;
    return deltaRotationAngle;
  }

  /**
   * Returns the ratio of current to previous spacing and stores the current one: 100 px then 150
   * px gives 1.5. A NaN previous spacing gives 1.
   */
  private float computeScaleDelta(float x0, float y0, float x1, float y1) {
    // Calculate ds
    float dx = Math.abs(x1 - x0);
    float dy = Math.abs(y1 - y0);
    float spacing = (float) Math.sqrt(dx * dx + dy * dy);
    float ds = 1.0f;
    if (!Float.isNaN(pinchSpacing)) {
      ds = spacing / pinchSpacing;
    }
    pinchSpacing = spacing;
    return ds;
  }

  /*
   * implementation for double-tap
   * 
   * @see com.esri.android.map.MapGestureDetector.OnGestureListener#onDoubleTap
   * (android.view.MotionEvent)
   */
  public boolean onDoubleTap(MotionEvent point) {
    mapView.setDrawingEnabled(false);
    mapView.zoomInAt(point.getX(), point.getY(), true);

    return true;
  }

  /*
   * Zoom out event
   * 
   * @see com.esri.android.map.MapGestureDetector.OnGestureListener#onMultiPointersSingleTap
   * (android.view.MotionEvent)
   */
  public void onMultiPointersSingleTap(MotionEvent ce) {
    mapView.setDrawingEnabled(false);
    mapView.zoomout();
  }
  private boolean calloutDragging;
  /*
   * 
   * @see
   * com.esri.android.map.MapGestureDetector.OnGestureListener#onLongPress(android
   * .view.MotionEvent)
   */
  public void onLongPress(MotionEvent point) {
    // Any earlier callout drag is cancelled first. A listener returning true consumes the press,
    // so neither the magnifier nor callout dragging starts.
    calloutDragging = false;

    if (mapView.longPressListener != null) {
      boolean ret = mapView.longPressListener.onLongPress(point.getX(),
          point.getY());

      if (ret == true) {
        return;
      }
    }

    if (mapView.showMagnifierOnLongPress) {
      // if a long-press is detected and using the magnifier then
      // we simply set the pivot point at the touch location.
      magnifierInPanMode=true;
      // The following drags move this pivot instead of panning the map.
      this.mapView.setPivot(point.getX(), point.getY());
    } else if (CalloutPopupWindow.onLongPress(point)) {
      // the following drag moves the callout
      calloutDragging = true;
    }
  }

  /*
   * implementation for single-tap
   * 
   * @see com.esri.android.map.MapGestureDetector.OnGestureListener#onSingleTap
   * (android.view.MotionEvent)
   */
  public boolean onSingleTap(MotionEvent point) {
    // Always reports the tap as handled, even when no listener is set.
    if (mapView.singleTapListener != null) {
      mapView.singleTapListener.onSingleTap(point.getX(), point.getY());
    }
    return true;
  }

  /*
   * implementation for fling
   * 
   * @see com.esri.android.map.MapGestureDetector.OnGestureListener#onFling
   * (android.view.MotionEvent, android.view.MotionEvent, float, float)
   */
  public boolean onFling(MotionEvent from, MotionEvent to, float velocityX,
      float velocityY) {
    mapView.setDrawingEnabled(false);
    mapView.onFling(from, to, velocityX, velocityY, true);
    return true;
  }

}
