package com.esri.android.map;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.graphics.drawable.shapes.Shape;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.esri.core.geometry.Point;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Base class for creating callouts. Provides capabilities to display additional data about a graphic that could otherwise not be displayed in the symbology of the graphic itself.
 * 
 */
public class Callout {
	
	/**
	 * Top Left
	 */
	public final static int ANCHOR_POSITION_UPPER_LEFT_CORNER = 0;
	/**
	 * Top Middle
	 */
	public final static int ANCHOR_POSITION_UPPER_MIDDLE = 1;
	/**
	 * Top Right
	 */
	public final static int ANCHOR_POSITION_UPPER_RIGHT_CORNER = 2;
	/**
	 * Right Middle
	 */
	public final static int ANCHOR_POSITION_RIGHT_MIDDLE = 3;
	/**
	 * Bottom Right
	 */
	public final static int ANCHOR_POSITION_LOWER_RIGHT_CORNER = 4;
	/**
	 * Bottom Middle
	 */
	public final static int ANCHOR_POSITION_LOWER_MIDDLE = 5;
	/**
	 * Bottom Left
	 */
	public final static int ANCHOR_POSITION_LOWER_LEFT_CORNER = 6;
	/**
	 * Left Middle
	 */
	public final static int ANCHOR_POSITION_LEFT_MIDDLE = 7;
	/**
	 * Not anchored
	 */
	public final static int ANCHOR_POSITION_FLOATING = 8;
	
	
	CalloutView calloutView;
	
	/**
	 * Constructor
	 * @param map
	 */
	public Callout(MapView map){
		
		//create CalloutView
		this.calloutView = new CalloutView(map);
	}

	/**
	 * @return the current coordinates of the callout.
	 */
	public Point getCoordinates(){
		
		return this.calloutView.getCoordinates2();
	}

	/**
	 * @return the maximum width of the callout.
	 */
	public int getMaxWidth() {
		
		return this.calloutView.style.getMaxWidth();
	}


	/**
	 * @return the maximum height of the callout.
	 */
	public int getMaxHeight() {
		
		return this.calloutView.style.getMaxHeight();
	}

	/**
	 * @return the pixel offset from a graphic in an array of two elements: the x-offset, followed by the y-offset
	 */
	public int[] getOffset() {
		
		return this.calloutView.getOffset2();
	}

	/**
	 * @return the style of the callout.
	 */
	public CalloutStyle getStyle() {
		
		return this.calloutView.getStyle2();
	}

	/**
	 * Sets offset in pixels from the point of a graphic.
	 * 
	 * @param x
	 *            supply x-offset in pixels
	 * @param y
	 *            supply y-offset in pixels
	 */
	public void setOffset(int x, int y) {
		
		this.calloutView.setOffset2(x, y);
	}

	/** 
	 *
	 * @param maxWidth
	 *            maximum width in pixels
	 */
	public void setMaxWidth(int maxWidth) {
		
		this.calloutView.style.setMaxWidth(maxWidth);
	}

	/**
	 * @param maxHeight
	 *            the maximum Height in pixels
	 */
	public void setMaxHeight(int maxHeight) {
		
		this.calloutView.style.setMaxHeight(maxHeight);
	}

	/**
	 * Shows the callout at the preset coordinates.
	 */
	public void show(){
		
		this.calloutView.showAtCoordinates();
	}

	/**
	 * Shows the callout at the supplied map coordinates in map units.
	 * 
	 * @param coordinates
	 *            The coordinates in the map
	 */
	public void show(Point coordinates){
		this.calloutView.showAtPoint(coordinates);
	}

	/**
	 * Shows the callout at the supplied map coordinates in map units.
	 * @param coordinates
	 * @param newContent
	 */
	public void show(Point coordinates, View newContent){
		this.calloutView.showWithContent(coordinates,newContent);
	}

	/**
	 * Shows the callout at the supplied map coordinates in map units with an  animation.
	 * 
	 * @param coordinates
	 *            The coordinates of the point to show the callout.
	 * @param newContent
	 *            The view object that will be used to populate the callout.
	 */
	public void animatedShow(Point coordinates, View newContent){
		
		this.calloutView.animatedShow2(coordinates, newContent);
	}

	/**
	 * Hides the callout instantly from view.
	 */
	public void hide(){
		
		this.calloutView.hideImmediately();
	}

	/**
	 * Hides the callout with an animation.
	 */
	public void animatedHide(){
		
		this.calloutView.animatedHide2();
	}

	/**
	 * Updates the coordinates of a callout. Also updates canvas coordinates to match.
	 * 
	 * @param newCoordinates
	 */
	public void move(Point newCoordinates){
		
		this.calloutView.move2(newCoordinates);
	}

	/**
	 * Sets the style of the associated callout.
	 * 
	 * @param xmlId
	 *            resource identifier for the style.
	 */
	public void setStyle(int xmlId){
		this.calloutView.setStyleFromXml(xmlId);
	}

	void applyStyleAttributes(AttributeSet attrs){
		this.calloutView.setStyleFromAttributes(attrs);
	}

	/**
	 * Set the style of the associated callout.
	 * 
	 * @param style callout style
	 */
	public void setStyle(CalloutStyle style){
		this.calloutView.setStyle2(style);
	}

	/**
	 * Updates the map coordinates of the callout.
	 * 
	 * @param coordinates
	 *            New map coordinates for the callout.
	 */
	public void setCoordinates(Point coordinates){
		
		this.calloutView.setCoordinates2(coordinates);
	}

	/**
	 * Supply a view to the callout.
	 * 
	 * @param v
	 *            The desired view to be used as content
	 */
	public void setContent(View v){
		
		this.calloutView.setContent2(v);
	}

	/**
	 * Returns {@code true} if this view and all of its ancestors have a visibility value of {@code VISIBLE}. Returns {@code false} otherwise.
	 * 
	 * @return Returns {@code true} if the callout is visible, {@code false} otherwise.
	 */
	public boolean isShowing(){
		
		return this.calloutView.isShowing2();
	}

	/**
	 * Requests a layout refresh of the callout.
	 */
	public void refresh(){
		
		this.calloutView.refresh2();
	}


	/**
	 * The view behind a Callout. It builds a rounded outline with an optional pointer, places the
	 * pointer tip at the screen point of mapPoint, and turns the anchor away from view edges while
	 * the style anchor is floating.
	 */
	class CalloutView extends FrameLayout{
		
		/** Reference to the map */
		MapView mapView;

		/** Reference to the canvas coordinates */
		Point screenPoint;

		/** Reference to the map coordinates */
		Point mapPoint;

		/** Calculated outline */
		public Path outline;

		//Calout Table row structure
		private TableLayout calloutTable;
		private TableRow calloutRow;
		private BubbleLayout bubble;

		// Title and Sub-title labels
		TextView titleText;
		private TextView titleLabel;
		private LinearLayout titleContainer;

		// Various parts of the figure
		PointF contentOffset = new PointF(0, 0);
		int strokeWidth = 1;

		/** bounds of the outline */
		RectF bounds = new RectF();

		/** Callout Offset from a graphic*/
		private Point offset = new Point(0,0);

		/** String for title of callout */
		String title = null;

		/** View used to populate callout */
		View content = null;

		/** Callout style */
		CalloutStyle style = new CalloutStyle();

		/**
		 * Constructor
		 * 
		 * @param mapview
		 */
		CalloutView(MapView mapView){
			
			super(mapView.getContext());
			this.mapView = mapView;
			// FrameLayout skips its own draw pass unless this is cleared, and draw() below must
			// run to position and raise the callout.
			super.setWillNotDraw(false);

			bubble = new BubbleLayout(mapView.getContext());
			// Keep the bubble at least two corner radii in each direction so both rounded corners
			// fit even with empty content.
			bubble.setMinimumHeight(2 * this.style.getCornerCurve());
			bubble.setMinimumWidth(2 * this.style.getCornerCurve());
			addView(bubble);

			// set to hidden
			this.setVisibility(View.GONE);
		}

		/**
		 * Build the path for the callout
		 */
		private void buildOutline(){
			
			if (this.outline == null)
				this.outline = new Path();
			else
				this.outline.reset();

			// size of shape
			int calloutWidth = 2 * this.style.getCornerCurve();
			int calloutHeight = 2 * this.style.getCornerCurve();

			// A content view that has not been measured yet reports 0, so 20 pixels is used
			// instead.
			if (content != null) {
				// 20 is the default size of content view and it does not exceed
				// the max size
				calloutWidth += (content.getMeasuredWidth() == 0) ? 20 : content.getMeasuredWidth();
				// The clamp puts the corners back on top of the maximum. With corner 5, content
				// 300 wide and max 200: 10 + 300 = 310 > 200, so the width becomes 200 + 10 = 210.
				if (calloutWidth > this.style.getMaxWidth())
					calloutWidth = this.style.getMaxWidth() + 2 * this.style.getCornerCurve();
				
				calloutHeight += (content.getMeasuredHeight() == 0) ? 20 : content.getMeasuredHeight();
				if (calloutHeight > this.style.getMaxHeight())
					calloutHeight = this.style.getMaxHeight() + 2 * this.style.getCornerCurve();
				
			}else{
				calloutWidth += 20;
				calloutHeight += 20;			
			}
			
			// anchor points for curves
			PointF[] anchor = {
							  new PointF(0, this.style.getCornerCurve()),
							  new PointF(this.style.getCornerCurve(), 0),
							  new PointF(calloutWidth - this.style.getCornerCurve(), 0),
							  new PointF(calloutWidth, this.style.getCornerCurve()),
							  new PointF(calloutWidth, calloutHeight - this.style.getCornerCurve()),
							  new PointF(calloutWidth - this.style.getCornerCurve(), calloutHeight),
							  new PointF(this.style.getCornerCurve(), calloutHeight),
							  new PointF(0, calloutHeight - this.style.getCornerCurve()),
																								};

			// draw path
			this.outline.moveTo(anchor[0].x, anchor[0].y);
			for (int i = 0; i < anchor.length; i++) {
				// The outline is walked clockwise from anchor[0]. Even indices start a corner arc
				// and odd indices start a straight edge, and the anchor constants 0 to 7 use the
				// same numbering. The segment whose index equals the current anchor is replaced by
				// the pointer. ANCHOR_POSITION_FLOATING (8) matches no index, so that outline is a
				// plain rounded rectangle.
				if (i == this.style.getCurrentAnchor()) {
					// half extents of the shape
					float midHeight = calloutHeight / 2.0f;
					float midWidth = calloutWidth / 2.0f;

					// define shape and offsets based on anchor position
					switch (this.style.getCurrentAnchor()) {
						case ANCHOR_POSITION_UPPER_LEFT_CORNER:
							// Pointer vertices lie at negative or beyond-size coordinates.
							// computeBounds below takes them in, and the bubble offsets and insets
							// shift the drawing so they stay visible.
							outline.lineTo(-10, -10);
							outline.lineTo(anchor[1].x, anchor[1].y);

							// contentOffset is the distance from the view's top-left to the
							// pointer tip. onLayout subtracts it from the screen point so the tip
							// lands exactly on the map point.
							contentOffset = new PointF(0, 0);
							
							bubble.offsetY = 10;
							bubble.offsetX = 10;
							bubble.insetBottom = 10;
							bubble.insetRight = 10;

							break;

						case ANCHOR_POSITION_UPPER_MIDDLE:
							outline.lineTo(midWidth - 10, 0);
							outline.lineTo(midWidth, -20);
							outline.lineTo(midWidth + 10, 0);
							outline.lineTo(anchor[2].x, anchor[2].y);

							// With calloutWidth 80 and stroke 1, the tip at (40, -20) gives
							// contentOffset (41, 0).
							contentOffset = new PointF(midWidth + this.strokeWidth, 0);

							bubble.offsetY = 20;
							bubble.offsetX = 0;
							bubble.insetBottom = 20;
							bubble.insetRight = 0;

							break;

						case ANCHOR_POSITION_UPPER_RIGHT_CORNER:
							outline.lineTo(calloutWidth + 10, -10);
							outline.lineTo(anchor[3].x, anchor[3].y);							
							
							contentOffset = new PointF(calloutWidth + 10 + 2 * this.strokeWidth, 0);
							
							bubble.offsetX = 0;
							bubble.offsetY = 10;
							bubble.insetBottom = 10;
							bubble.insetRight = 10;

							break;

						case ANCHOR_POSITION_RIGHT_MIDDLE:
							outline.lineTo(calloutWidth, midHeight - 10);
							outline.lineTo(calloutWidth + 20, midHeight);
							outline.lineTo(calloutWidth, midHeight + 10);
							outline.lineTo(anchor[4].x, anchor[4].y);							

							contentOffset = new PointF(calloutWidth + 20 + 2 * this.strokeWidth,midHeight + this.strokeWidth);

							bubble.offsetY = 0;
							bubble.offsetX = 0;
							bubble.insetBottom = 0;
							bubble.insetRight = 20;

							break;

						case ANCHOR_POSITION_LOWER_RIGHT_CORNER:
							outline.lineTo(calloutWidth + 10, calloutHeight + 10);
							outline.lineTo(anchor[5].x, anchor[5].y);
							
							contentOffset = new PointF(calloutWidth + 10 + 2 * this.strokeWidth,calloutHeight + 10 + 2 * this.strokeWidth);
							
							bubble.offsetY = 0;
							bubble.offsetX = 0;
							bubble.insetBottom = 10;
							bubble.insetRight = 10;

							break;

						case ANCHOR_POSITION_LOWER_MIDDLE:
							outline.lineTo(midWidth + 10, calloutHeight);
							outline.lineTo(midWidth, calloutHeight + 20);
							outline.lineTo(midWidth - 10, calloutHeight);
							outline.lineTo(anchor[6].x, anchor[6].y);

							contentOffset = new PointF(midWidth + this.strokeWidth, calloutHeight + 20 + 2 * this.strokeWidth);

							bubble.offsetY = 0;
							bubble.offsetX = 0;
							bubble.insetBottom = 20;
							bubble.insetRight = 0;

							break;

						case ANCHOR_POSITION_LOWER_LEFT_CORNER:
							outline.lineTo(-10, calloutHeight + 10);
							outline.lineTo(anchor[7].x, anchor[7].y);

							contentOffset = new PointF(0,calloutHeight + 10 + 2 * this.strokeWidth);

							bubble.offsetY = 0;
							bubble.offsetX = 10;
							bubble.insetBottom = 10;
							bubble.insetRight = 10;

							break;

						case ANCHOR_POSITION_LEFT_MIDDLE:
							outline.lineTo(0, midHeight + 10);					
							outline.lineTo(-20, midHeight);
							outline.lineTo(0, midHeight - 10);
							outline.lineTo(anchor[0].x, anchor[0].y);

							contentOffset = new PointF(0, midHeight + this.strokeWidth);							

							bubble.offsetY = 0;
							bubble.offsetX = 20;
							bubble.insetBottom = 0;
							bubble.insetRight = 20;
						default:
							break;
					}
				} else {
					// Index 7 with no pointer draws nothing here; close() adds the left edge back
					// to anchor[0].
					if (i < anchor.length - 1) {
						if (i % 2 == 0) {
							float top = Math.min(anchor[i].y, anchor[i + 1].y);
							float bottom = Math.max(anchor[i].y, anchor[i + 1].y);
							float left = Math.min(anchor[i].x, anchor[i + 1].x);
							float right = Math.max(anchor[i].x, anchor[i + 1].x);

							float startArc = 0;

							switch (i) {
								case 0: // upper left
									startArc = -180;

									// Each corner box is one radius square; growing it to two
									// radii gives the oval whose 90-degree arc runs between the
									// two anchors. With corner 5 at the upper left, (0,0,5,5)
									// becomes (0,0,10,10), and the arc goes from -180 degrees to
									// (5,0).
									right += (right - left);
									bottom += (bottom - top);

									break;
								case 2: // upper right
									startArc = -90;

									left -= (right - left);
									bottom += (bottom - top);

									break;
								case 4: // lower right
									startArc = 0;

									left -= (right - left);
									top -= (bottom - top);

									break;
								case 6: // lower left
									startArc = 90;

									right += (right - left);
									top -= (bottom - top);

									break;
								default:
									break;
							}

							// draw corner
							this.outline.arcTo(new RectF(left, top, right, bottom), startArc, 90);

						} else { // draw the line
							outline.lineTo(anchor[i + 1].x, anchor[i + 1].y);
						}
					}
				}
			}
			this.outline.close();
			this.outline.computeBounds(this.bounds, true);
			// Grow the bounds by the stroke width so the stroked edge is not clipped.
			this.bounds.inset(-this.strokeWidth, -this.strokeWidth);

			// PathShape scales the path from these standard dimensions to the drawable bounds, so
			// the sizes must match the real path extent.
			PathShape shape = new PathShape(this.outline, this.bounds.width(), this.bounds.height());
			BubbleDrawable bubbleDrawable = new BubbleDrawable(shape);

			bubbleDrawable.getPaint().setColor(this.style.getBackgroundColor());
			bubbleDrawable.getPaint().setAlpha(this.style.getBackgroundAlpha());
			bubbleDrawable.getPaint().setStrokeWidth(this.strokeWidth);

			// The frame color goes to the stroke pass of BubbleDrawable, while the paint color set
			// above fills the shape.
			bubbleDrawable.setFillColor(this.style.getFrameColor());

			bubble.setBackgroundDrawable(bubbleDrawable);
		}
		
		/*
		 * (non-Javadoc)
		 * 
		 * @see android.view.View#onMeasure(int, int)
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
			
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			// apply style attributes
			int padding = this.style.getCornerCurve();			
			bubble.setInnerPadding(padding);
			// The outline is rebuilt on every measure pass, so content size, style and anchor
			// changes all show up in it.
			buildOutline();
			
			int width, height;
			// An empty outline falls back to the style's maximum size.
			height = (int) ((bounds.height() == 0) ? this.style.getMaxHeight() : bounds.height());
			width = (int) ((bounds.width() == 0) ? this.style.getMaxWidth() : bounds.width());
		
			//set measure dimensions
			bubble.setBubbleSize(width, height);
		}

		/**
		 * repositions the callout on screen
		 * 
		 * @return whether the anchor position was changed
		 */
		boolean keepInBounds(){
			// only a loaded, positioned and floating callout is repositioned
			if (!mapView.isLoaded() || (screenPoint == null) || style.getAnchor() != ANCHOR_POSITION_FLOATING)
				return false;

			if (this.outline == null)
				buildOutline();

			boolean change = false;
			// The bounds come from the current outline, so the check uses the size of the last
			// build.
			Rect rect = getAnchorBounds();
			// force visible in view horizontally first
			if (this.screenPoint.getX() + rect.right > mapView.viewWidth) {
				// shift left
				change = flipAnchor(EDGE_RIGHT);
			} else if (this.screenPoint.getX() + rect.left < 0)
				// shift right
				change = flipAnchor(EDGE_LEFT);

			// The vertical result overwrites the horizontal one, so the return value and the
			// refresh follow the vertical check whenever it fires.
			if (this.screenPoint.getY() + rect.bottom > mapView.viewHeight)
				// shift up
				change = flipAnchor(EDGE_BOTTOM);
			else if (this.screenPoint.getY() + rect.top < 0)
				// shift down
				change = flipAnchor(EDGE_TOP);
			if (change)
				refresh2();
			
			return change;
		}

		/**
		 * The area the callout covers relative to the pointer tip at the screen point. An anchor
		 * without a case, such as floating, gives an empty rect.
		 */
		Rect getAnchorBounds(){
			Rect rect = new Rect();
			
			switch (this.style.getCurrentAnchor()) {
			
				case ANCHOR_POSITION_UPPER_LEFT_CORNER: // top-left
					rect = new Rect(0, 0, (int) this.bounds.width(), (int) this.bounds.height());
					
					break;
					
				case ANCHOR_POSITION_UPPER_MIDDLE: // top-middle
					rect = new Rect((int) -(bounds.width() / 2), 0, (int) (bounds.width() / 2), (int) bounds.height());

					break;
					
				case ANCHOR_POSITION_UPPER_RIGHT_CORNER: // top-right
					rect = new Rect((int) -bounds.width(), 0, 0, (int) bounds.height());

					break;
					
				case ANCHOR_POSITION_RIGHT_MIDDLE: // middle-right
					rect = new Rect((int) -bounds.width(), (int) (-bounds.height() / 2), 0, (int) (bounds.height() / 2.0f));
					
					break;
					
				case ANCHOR_POSITION_LOWER_RIGHT_CORNER: // bottom-right
					rect = new Rect((int) -bounds.width(), (int) (-bounds.height()), 0, 0);
					
					break;
					
				case ANCHOR_POSITION_LOWER_MIDDLE: // bottom-middle
					rect = new Rect((int) (-bounds.width() / 2),(int) (-bounds.height()),(int) (bounds.width() / 2), 0);

					break;
					
				case ANCHOR_POSITION_LOWER_LEFT_CORNER: // bottom-left
					rect = new Rect(0, (int) (-bounds.height()), (int) bounds.width(), 0);

					break;
					
				case ANCHOR_POSITION_LEFT_MIDDLE: // middle-left
					rect = new Rect(0, (int) (-bounds.height() / 2), (int) bounds.width(), (int) (bounds.height() / 2.0f));

					break;
					
				default:

					break;
			}
			
			return rect;
		}
		
		private static final int EDGE_BOTTOM = 0;
		private static final int EDGE_TOP = 1;
		private static final int EDGE_LEFT = 2;
		private static final int EDGE_RIGHT = 3;

		/**
		 * Moves the anchor so that the callout turns away from the supplied edge.
		 * 
		 * @param edge
		 *            The edge of the display the callout extends past.
		 */
		private boolean flipAnchor(int edge){
			
			boolean success = true;

			switch (edge) {
				case EDGE_BOTTOM:
					// move callout up
					switch (this.style.getCurrentAnchor()) {
						case ANCHOR_POSITION_RIGHT_MIDDLE:
							this.style.setCurrentAnchor(ANCHOR_POSITION_LOWER_RIGHT_CORNER);
							break;

						case ANCHOR_POSITION_LEFT_MIDDLE:
							this.style.setCurrentAnchor(ANCHOR_POSITION_LOWER_LEFT_CORNER);
							break;

						case ANCHOR_POSITION_UPPER_LEFT_CORNER:
							this.style.setCurrentAnchor(ANCHOR_POSITION_LEFT_MIDDLE);
							break;

						case ANCHOR_POSITION_UPPER_MIDDLE:
							this.style.setCurrentAnchor(ANCHOR_POSITION_LOWER_MIDDLE);
							break;

						case ANCHOR_POSITION_UPPER_RIGHT_CORNER:
							this.style.setCurrentAnchor(ANCHOR_POSITION_RIGHT_MIDDLE);
							break;

						default:
							success = false;
					}

					break;
					
				case EDGE_TOP:
					// move callout down
					switch (this.style.getCurrentAnchor()) {
						case ANCHOR_POSITION_LEFT_MIDDLE:
							this.style.setCurrentAnchor(ANCHOR_POSITION_UPPER_LEFT_CORNER);
							break;

						case ANCHOR_POSITION_RIGHT_MIDDLE:
							this.style.setCurrentAnchor(ANCHOR_POSITION_UPPER_RIGHT_CORNER);
							break;

						case ANCHOR_POSITION_LOWER_LEFT_CORNER:
							this.style.setCurrentAnchor(ANCHOR_POSITION_LEFT_MIDDLE);
							break;

						case ANCHOR_POSITION_LOWER_RIGHT_CORNER:
							this.style.setCurrentAnchor(ANCHOR_POSITION_RIGHT_MIDDLE);
							break;

						case ANCHOR_POSITION_LOWER_MIDDLE:
							this.style.setCurrentAnchor(ANCHOR_POSITION_UPPER_MIDDLE);
							break;

						default:
							success = false;
					}

					break;
					
				case EDGE_LEFT:
					// move callout right
					switch (this.style.getCurrentAnchor()) {
						case ANCHOR_POSITION_UPPER_MIDDLE:
							this.style.setCurrentAnchor(ANCHOR_POSITION_UPPER_LEFT_CORNER);
							break;

						case ANCHOR_POSITION_UPPER_RIGHT_CORNER:
							this.style.setCurrentAnchor(ANCHOR_POSITION_UPPER_MIDDLE);
							break;

						case ANCHOR_POSITION_RIGHT_MIDDLE:
							this.style.setCurrentAnchor(ANCHOR_POSITION_LEFT_MIDDLE);
							break;

						case ANCHOR_POSITION_LOWER_RIGHT_CORNER:
							this.style.setCurrentAnchor(ANCHOR_POSITION_LOWER_MIDDLE);
							break;

						case ANCHOR_POSITION_LOWER_MIDDLE:
							this.style.setCurrentAnchor(ANCHOR_POSITION_LOWER_LEFT_CORNER);
							break;

						default:
							success = false;
					}

					break;
					
				case EDGE_RIGHT:
					// move callout left
					switch (this.style.getCurrentAnchor()) {
						case ANCHOR_POSITION_UPPER_MIDDLE:
							this.style.setCurrentAnchor(ANCHOR_POSITION_UPPER_RIGHT_CORNER);
							break;

						case ANCHOR_POSITION_UPPER_LEFT_CORNER:
							this.style.setCurrentAnchor(ANCHOR_POSITION_UPPER_MIDDLE);
							break;

						case ANCHOR_POSITION_LEFT_MIDDLE:
							this.style.setCurrentAnchor(ANCHOR_POSITION_RIGHT_MIDDLE);
							break;

						case ANCHOR_POSITION_LOWER_LEFT_CORNER:
							this.style.setCurrentAnchor(ANCHOR_POSITION_LOWER_MIDDLE);
							break;

						case ANCHOR_POSITION_LOWER_MIDDLE:
							this.style.setCurrentAnchor(ANCHOR_POSITION_LOWER_RIGHT_CORNER);
							break;

						default:
							success = false;
					}

					break;
				default:
					break;
			}

			return success;

		}

		/**
		 * Returns a copy of the map coordinates of the callout.
		 * 
		 * @return the map coordinates of the callout.
		 */
		public Point getCoordinates2(){
			
			// Requires coordinates to have been set. A copy is returned so callers cannot move the
			// callout by changing it.
			return (Point) this.mapPoint.copy();
		}

		/**
		 * Get the offset of the callout from the graphic.
		 * 
		 * @return array containing the x,y offset of the callout.
		 */
		public int[] getOffset2(){
			
			return new int[] { (int) this.offset.getX(), (int) this.offset.getY() };
		}

		/**
		 * Sets the offset of this callout from the anchor point of the graphic it's associated with.
		 * 
		 * @param x
		 *            Offset in x-axis
		 * @param y
		 *            Offset in y-axis
		 */
		public void setOffset2(int x, int y){
			
			this.offset = new Point(x, y);
		}

		/**
		 * Show the callout at the current coordinates.
		 * 
		 * @see Callout#show(Point coordinates)
		 */
		public void showAtCoordinates(){
			
			// Nothing is shown until coordinates have been set, because showAtPoint ignores null.
			showAtPoint(this.mapPoint);
		}

		/**
		 * Show the callout at the given location.
		 * 
		 * @param mapPoint the location to set to the callout.
		 */
		public void showAtPoint(Point mapPoint){
			// do nothing for bad coordinates
			if (mapPoint == null)
				return;

			// Coordinates are set before visibility so that keepInBounds sees the new screen
			// point.
			setCoordinates2(mapPoint);
			setVisibility(View.VISIBLE);
			//check geometry
			if( !keepInBounds() )
				//recompute the position
				refresh2();
		}

		/**
		 * @see Callout#show(Point coordinates, View newContent)
		 */
		public void showWithContent(Point mapPoint, View v){
			
			showWithContentAndTitle(mapPoint,v,null);
		}

		/**
		 * Show the callout at the given location with the given content and title.
		 */
		public void showWithContentAndTitle(Point mapPoint, View v, String title){
			
			if (mapPoint == null) 
				return;

			this.title = title;
			setVisibility(View.VISIBLE);
			setCoordinates2(mapPoint);
			setContent2(v);
			// The result is not needed, since setContent2 already leads to a layout refresh
			// through the message handler.
			this.keepInBounds();
		}

		/**
		 * Refresh the callout in a separate message.
		 */
		void scheduleRefresh(){
			
			refresh2();
		}

		/**
		 * @see Callout#animatedShow(Point coordinates, View newContent)
		 */
		public void animatedShow2(final Point mapPoint, final View v){
			// do nothing if mapview not loaded
			if (!mapView.isLoaded()) 
				return;

			// duration in milliseconds
			int time = 80;

			// start with zero size
			float scaleFrom = 0.0f;
			
			//computes screen point
			Point screen = mapView.toScreenPoint(mapPoint);
			// If there is no usable screen point, nothing is shown at all, not even without
			// animation.
			if( screen == null || screen.isEmpty() )
				return;
			
			// apply animation
			float pivotX = this.contentOffset.x + (float) this.offset.getX();
			float pivotY = this.contentOffset.y + (float) this.offset.getY();
			// The pivot is the map point's position within this view, so the callout grows out
			// of the map point.
			ScaleAnimation anim = new ScaleAnimation(scaleFrom, 1.0f, scaleFrom, 1.0f, pivotX, pivotY);
			
			//set duration of the animation
			anim.setDuration(time);
			//start animation
			startAnimation(anim);

			// show the callout
			showWithContent(mapPoint, v);
		}

		/**
		 * @see Callout#hide()
		 */
		public void hideImmediately(){
			// hide all
			setVisibility(View.GONE);
			// refresh
			refresh2();
		}

		/**
		 * @see Callout#animatedHide()
		 */
		public void animatedHide2(){
			// do nothing if mapview not loaded
			if (!mapView.isLoaded())
				return;
			
			// duration in milliseconds
			int time = 80;

			// end with zero size
			float scaleFrom = 0.0f;

			// apply animation
			float pivotX = this.contentOffset.x + (float) this.offset.getX();
			// The pivot is the map point's position within this view.
			float pivotY = this.contentOffset.y + (float) this.offset.getY();
			ScaleAnimation anim = new ScaleAnimation(1.0f, scaleFrom, 1.0f, scaleFrom, pivotX, pivotY);
			//set duration of the animation
			anim.setDuration(time);
			//start animation
			startAnimation(anim);

			// set listener
			anim.setAnimationListener(new Animation.AnimationListener(){
				@Override
				public void onAnimationStart(Animation animation){
				}

				@Override
				public void onAnimationRepeat(Animation animation){
				}

				@Override
				public void onAnimationEnd(Animation animation){
					// hide view
					hideImmediately();
				}

			});
		}

		/**
		 * @see Callout#move(Point newCoordinates)
		 */
		void move2(Point mapPoint){
			setCoordinates2(mapPoint);
			refresh2();
		}

		/**
		 * Retrieves the style of the associated callout.
		 * 
		 * @return CalloutStyle
		 */
		public CalloutStyle getStyle2(){
			
			return this.style;
		}

		public void setStyleFromXml(int resId){
			// A resource id of -1 selects the default style.
			if (resId != -1) {
				XmlResourceParser parser = getContext().getResources().getXml(resId);

				try{
					// Advance the parser to the calloutViewStyle start tag so that the attribute
					// set reads that element's attributes.
					while (parser.getEventType() != XmlResourceParser.END_DOCUMENT
									&& (parser.getEventType() != XmlResourceParser.START_TAG
									|| !parser.getName().equals("calloutViewStyle"))) {
						// seek for calloutviewstyle
						parser.next();
					}
				}catch (XmlPullParserException e){
					e.printStackTrace();
				}catch (IOException e){
					e.printStackTrace();
				}

				// After a parse exception the attributes come from wherever the parser stopped.
				AttributeSet attrStyle = Xml.asAttributeSet(parser);
				setStyle2(new CalloutStyle(getContext(), attrStyle));
				parser.close();
			}else{
				setStyle2(new CalloutStyle());
			}	
		}

		/**
		 * Apply new style to the callout.
		 */
		public void setStyleFromAttributes(AttributeSet attrs){
			// apply style
			setStyle2(new CalloutStyle(getContext(), attrs));
		}

		/**
		 * @see Callout#setStyle(CalloutStyle style)
		 */
		public void setStyle2(CalloutStyle style){
			// A null style keeps the current style but still refreshes.
			if( style != null )
				this.style = style;
			
			//refresh layout
			this.refresh2();
		}

		/**
		 * @see Callout#setCoordinates(Point coordinates)
		 */
		public void setCoordinates2(Point mapPoint){
			// A copy is stored so the caller's point can change without moving the callout.
			// onLayout and draw retry the screen conversion while screenPoint is null.
			this.mapPoint = (Point) mapPoint.copy();
			this.screenPoint = this.mapView.toScreenPoint(mapPoint);
		}

		/**
		 * @see Callout#setContent(View v)
		 */
		public void setContent2(View v){
			// Content is stored at once so the next outline build measures it. The child view
			// itself is swapped through the handler on the thread that created this view.
			this.content = v;
			
			//send message to UI thread to set content
			Message message = messageHandler.obtainMessage(0);
			message.obj = v;
	        message.sendToTarget();
		}

		/**
		 * Message code 0 means "apply content", matching obtainMessage(0) in setContent2.
		 */
		final Handler messageHandler = new Handler()
	    {
	       @Override
	       public void handleMessage(Message msg)
	       {
	    	   switch( msg.what ){
	    	   case 0: //update content
	    		   applyContent((View) msg.obj);
	    		   return;
	    	   default:
	    		   return;
	    	   }
	       }
	    };
		
		void applyContent(View v){
			// double-check
			if (v != null) {
				// A null view leaves the previous child in the bubble, while content is already
				// null, so the outline uses the 20-pixel default size.
				bubble.setChildView(v);
			}
			
			//refresh layout
			refreshLayout();
		}

		/**
		 * Attach and/or display the row that contains the title and sub-title.
		 */
		private void ensureRow(){
			if (this.calloutRow == null) {
				this.calloutRow = new TableRow(getContext());
				this.calloutRow.setPadding(0, 0, 0, 2);
				
				// Index 0 keeps the title row above any other rows in the table.
				calloutTable.addView(this.calloutRow, 0);
			}
		}

		/**
		 * Remove the row that contains the title and sub-title.
		 */
		private void removeRow(){
			if (this.calloutRow != null) {
				calloutTable.removeView(this.calloutRow);
				this.calloutRow = null;
			}
		}

		/**
		 * Updates the title for the callout.
		 * 
		 * @param title
		 */
		public void setTitle(String title){			
			this.title = title;
			if( isShowing2() )
				//update styling
				refresh2();
		}

		/**
		 * Display the title component if available.
		 */
		void updateTitle(){
			// ensure the row is ready to add callout items
			ensureRow();
			if (this.titleText == null) {
				// create a container for the title and a thin colored line
				titleContainer = new LinearLayout(getContext());
				titleContainer.setOrientation(LinearLayout.VERTICAL);

				// set a weighted layout for the container
				TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,TableRow.LayoutParams.FILL_PARENT, 10);
				titleContainer.setLayoutParams(params);
				titleContainer.setPadding(0, 0, 0, 0);

				titleText = new TextView(getContext());
				titleText.setPadding(0, 0, 10, 2);
				titleText.setGravity(Gravity.TOP);
				titleText.setMaxWidth(this.style.getMaxWidth());
				// The title stays on one line and scrolls sideways instead of wrapping, capped at
				// the style's maximum width.
				titleText.setLines(1);
				titleText.setHorizontallyScrolling(true);
				titleText.setMovementMethod(ScrollingMovementMethod.getInstance());

				titleContainer.addView(titleText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
				
				// create a drawable to create a thin horizontal line
				int[] linearColors = { Color.LTGRAY, Color.LTGRAY,Color.GRAY };
				// This gives a one-pixel separator that fades from gray to light gray below the
				// title.
				GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,linearColors);

				View line = new View(getContext());
				TableRow.LayoutParams lineParams = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, 1);
				line.setLayoutParams(lineParams);
				line.setBackgroundDrawable(gradientDrawable);

				titleContainer.addView(line);

				this.calloutRow.addView(this.titleContainer, 0);
			}

			titleText.setText(this.title);
			titleText.setTypeface(this.style.getTitleTextTypeFace(), this.style.getTitleTextStyle());
			titleText.setTextSize(this.style.getTitleTextSize());
			titleText.setTextColor(this.style.getTitleTextColor());
		}

		/**
		 * Free title component resources.
		 */
		void clearTitle(){
			if (this.titleLabel == null) {
				removeRow();
			}else{
				calloutRow.removeView(titleContainer);
			}

			titleContainer = null;
			titleText = null;
		}

		/**
		 * Update position of the callout.
		 */
		protected void recomputePosition(){
			// re-position view
			if (mapView.isLoaded() && this.screenPoint != null)
				this.screenPoint = mapView.toScreenPoint(mapPoint);	
			
			//call requrest layout
			requestLayout();
		}
		

		/**
		 * @see Callout#isShowing()
		 */
		public boolean isShowing2(){
			return isShown();
		}

		
		/**
		 * Handler that handles layout refresh during animation
		 */
		Handler refreshHandler = new Handler(new Handler.Callback(){
			@Override
			public boolean handleMessage(Message msg2){
				switch (msg2.what) {
					case REFRESH_MESSAGE:
						refreshLayout();
						break;
	
					default:
						break;
				}
				// Returning true marks every message as handled here.
				return true;
			}			
		});
		private static final int REFRESH_MESSAGE = 1;

		/**
		 * @see Callout#refresh()
		 */
		public void refresh2(){
			// Refreshes are posted instead of run directly, so callers from layout or animation
			// code do not re-enter layout. Each call queues its own message.
			refreshHandler.sendEmptyMessage(REFRESH_MESSAGE);
		}

		/**
		 * Reset the layout and invalidate the view.
		 */
		void refreshLayout(){
			// invalidate the mapview
			this.mapView.requestLayout();
			this.mapView.invalidate();
			
			//recalculates position of the callout
			this.requestLayout();
			// The outline bounds are used as the dirty region for this view.
			this.invalidate((int) bounds.left, (int) bounds.top,(int) bounds.right, (int) bounds.bottom);
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom){
			// check for coordinates
			if (this.screenPoint == null && this.mapPoint != null && mapView.isLoaded()) 
				// set analogous screen point to map point
				setCoordinates2(this.mapPoint);

			// requires screen coordinates to layout view
			if (this.screenPoint == null) {
				// Without screen coordinates the view keeps its default layout position.
				super.onLayout(changed, left, top, right, bottom);
			}else{
				// offset the new left, top, right, and bottom based on the canvas location, content offset and style
				int offsetLeft =(int) (this.screenPoint.getX() - this.contentOffset.x - this.offset.getX());
				int offsetTop = (int) (this.screenPoint.getY() - this.contentOffset.y - this.offset.getY());

				// layout
				offsetLeftAndRight(offsetLeft);
				offsetTopAndBottom(offsetTop);

				super.onLayout(true, offsetLeft, offsetTop, offsetLeft + right,offsetTop + bottom); 
			}
		}

		@Override
		public void draw(Canvas canvas){
			// check for coordinates
			if (this.screenPoint == null && this.mapPoint != null && mapView.isLoaded()) 
				// set analogous screen point to map point
				setCoordinates2(this.mapPoint);

			// Nothing is drawn until the map is loaded and a screen point exists.
			if (isShown() && this.screenPoint != null && mapView.isLoaded()){
				// The callout is raised on every draw so it stays above other map children added
				// later.
				bringToFront();
				super.draw(canvas);
			}
		}


		/**
		 * Hosts the content frame and the outline background. The offset and inset fields are set
		 * by buildOutline for the current anchor.
		 */
		private class BubbleLayout extends FrameLayout{
			FrameLayout contentFrame;
			int offsetX = 0;
			int offsetY = 0;
			int insetBottom = 0;
			int insetRight = 0;

			public BubbleLayout(Context context){
				super(context);
				contentFrame = new FrameLayout(context);
				addView(contentFrame);
			}

			public void setInnerPadding(int margin) {
				this.contentFrame.setPadding(margin, margin, margin, margin);		
			}

			public void setChildView(View v){
				this.contentFrame.removeAllViews();
				this.contentFrame.addView(v, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
			}

			public void setBubbleSize(int w, int h){
				this.setMeasuredDimension(w, h);
			}

			@Override
			protected void onLayout(boolean changed, int left, int top, int right, int bottom){				
				// The insets shrink the content area on the side away from the pointer, so the
				// pointer area holds no content.
				this.contentFrame.layout(left, top, right - insetRight, bottom - insetBottom);
			}

			@Override
			public void draw(Canvas canvas){
				canvas.save();

				int dx = this.offsetX + strokeWidth;
				int dy = this.offsetY + strokeWidth;				
				// The shift by the pointer offset plus stroke width brings negative pointer
				// coordinates and the outer half of the stroke inside the canvas.
				canvas.translate(dx, dy);

				super.draw(canvas);

				canvas.restore();

				Rect hit = new Rect();
				this.getHitRect(hit);

			}
		}

		/**
		 * Draws the outline twice: a fill in the paint color, then a stroke in the frame color.
		 */
		private class BubbleDrawable extends ShapeDrawable {
			int fillColor = 0;

			public BubbleDrawable(Shape s){
				super(s);
			}

			@Override
			protected void onDraw(Shape shape, Canvas canvas, Paint paint){
				// fill
				paint.setAntiAlias(true);
				paint.setStyle(Paint.Style.FILL);
				shape.draw(canvas, paint);

				// outline
				int originalColor = paint.getColor();
				// A frame color of 0 reuses the fill color for the stroke.
				paint.setColor((fillColor == 0) ? paint.getColor() : fillColor);
				paint.setStyle(Paint.Style.STROKE);
				shape.draw(canvas, paint);
				// The paint persists between draws, and its color carries the alpha set from the
				// style. Restoring it keeps the next fill in the background color and alpha.
				paint.setColor(originalColor);
			}

			public void setFillColor(int color){
				fillColor = color;
			}
		}
	}
}
