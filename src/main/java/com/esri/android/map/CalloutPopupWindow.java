package com.esri.android.map;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Point;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * An APIs to show an Android popup window at a given map coordinate with an anchoring arrow.
 * 
 */
public class CalloutPopupWindow {
	static final String TAG = CalloutPopupWindow.class.getSimpleName();
	private static final int DEFAULT_TOLERANCE = 20;
	private static final int MIN_PADDING = 6;

	/**
	 * Possible modes depending on the popup window location, it may be clipped into the neighbor or stay overflow for
	 * full window display.
	 */
	public enum MODE {
		/*
		 * If the popup window goes outside of the map, clip or overflow it
		 */
		CLIP, OVERFLOW
	}

	/**
	 * The arrow anchor points
	 */
	enum ANCHOR {
		UPPER_LEFT_CORNER, // 0
		UPPER_MIDDLE, // 1
		UPPER_RIGHT_CORNER, // 2
		RIGHT_MIDDLE, // 3
		LOWER_RIGHT_CORNER, // 4
		LOWER_MIDDLE, // 5
		LOWER_LEFT_CORNER, // 6
		LEFT_MIDDLE, // 7
		FLOATING;// 8

		static final int ARROW_SIZE = 20;
		/**
		 * Half the base of an equilateral arrow whose height is ARROW_SIZE: 20 / sin(60°) ≈ 23.09
		 * wide, so about 11.55 on each side of the tip.
		 */
		static final float ARROW_HALF_WIDTH = (float) (ARROW_SIZE / Math.sin(Math.PI / 3)) / 2;
		/**
		 * How far a corner arrow reaches along each edge: 20 + 23.09 × sin(45°) ≈ 36.33 px,
		 * because the diagonal arrow's base projects onto both edges.
		 */
		static final float CORNER_SIZE = ARROW_SIZE + (float) (ARROW_HALF_WIDTH * 2 * Math.sin(Math.PI / 4));

		static ANCHOR fromIndex(int i) {
			switch (i) {
			case 0:
				return UPPER_LEFT_CORNER;
			case 1:
				return UPPER_MIDDLE;
			case 2:
				return UPPER_RIGHT_CORNER;
			case 3:
				return RIGHT_MIDDLE;
			case 4:
				return LOWER_RIGHT_CORNER;
			case 5:
				return LOWER_MIDDLE;
			case 6:
				return LOWER_LEFT_CORNER;
			case 7:
				return LEFT_MIDDLE;
			case 8:
				return FLOATING;
			default:
				// Indexes outside 0 to 8 fall back to LOWER_LEFT_CORNER.
				return LOWER_LEFT_CORNER;
			}
		}

		/**
		 * Space reserved for the arrow as {left, top, right, bottom}, the order that setMargins
		 * and computeWindowSize use. It must match getContentRect, which trims the same strips
		 * from the drawn frame.
		 */
		private int[] getPadding() {
			switch (this) {
			case LEFT_MIDDLE:
				return new int[] { ARROW_SIZE, ARROW_SIZE / 2, 0, ARROW_SIZE / 2 };
			case RIGHT_MIDDLE:
				return new int[] { 0, ARROW_SIZE / 2, ARROW_SIZE, ARROW_SIZE / 2 };
			case LOWER_MIDDLE:
				return new int[] { 0, 0, 0, ARROW_SIZE };
			case UPPER_MIDDLE:
				return new int[] { 0, ARROW_SIZE, 0, 0 };
			case LOWER_LEFT_CORNER:
				return new int[] { ARROW_SIZE, 0, 0, ARROW_SIZE };
			case UPPER_LEFT_CORNER:
				return new int[] { ARROW_SIZE, ARROW_SIZE, 0, 0 };
			case UPPER_RIGHT_CORNER:
				return new int[] { 0, ARROW_SIZE, ARROW_SIZE, 0 };
			case LOWER_RIGHT_CORNER:
				return new int[] { 0, 0, ARROW_SIZE, ARROW_SIZE };
			default:
				return new int[] { 0, 0, 0, 0 };
			}
		}

		/**
		 * Adjust the anchor depends on where it is and the MapView space available around it
		 * 
		 * @param mapWidth
		 *            MapView width
		 * @param mapHeight
		 *            MapView height
		 * @param x
		 *            the point coordinate
		 * @param y
		 *            the point coordinate
		 * @param width
		 *            the content view requested width
		 * @param height
		 *            the content view requested height
		 */
		public ANCHOR adjust(int mapWidth, int mapHeight, int x, int y, int width, int height) {

			// Makes a single flip toward the side with room and does not recheck it, so the
			// returned anchor may still not fit. FLOATING falls through and is returned unchanged.
			switch (this) {
			case LEFT_MIDDLE:
				if (x + width > mapWidth) {
					return RIGHT_MIDDLE;
				}
				if (y + height / 2 > mapHeight) {
					return LOWER_LEFT_CORNER;
				}
				if (y < height / 2) {
					return UPPER_LEFT_CORNER;
				}
				break;
			case RIGHT_MIDDLE:
				if (x < width) {
					return LEFT_MIDDLE;
				}
				if (y + height / 2 > mapHeight) {
					return LOWER_RIGHT_CORNER;
				}
				if (y < height / 2) {
					return UPPER_RIGHT_CORNER;
				}
				break;
			case LOWER_MIDDLE:
				if (x < width / 2) {
					return LOWER_LEFT_CORNER;
				}
				if (x + width / 2 > mapWidth) {
					return LOWER_RIGHT_CORNER;
				}
				if (y < height) {
					return UPPER_MIDDLE;
				}
				break;
			case UPPER_MIDDLE:
				if (x < width / 2) {
					return UPPER_LEFT_CORNER;
				}
				if (x + width / 2 > mapWidth) {
					return UPPER_RIGHT_CORNER;
				}
				if (y + height > mapHeight) {
					return LOWER_MIDDLE;
				}
				break;
			case UPPER_LEFT_CORNER:
				if (x + width > mapWidth) {
					return UPPER_MIDDLE;
				}
				if (y + height > mapHeight) {
					return LEFT_MIDDLE;
				}
				break;
			case UPPER_RIGHT_CORNER:
				if (x < width) {
					return UPPER_MIDDLE;
				}
				if (y + height > mapHeight) {
					return RIGHT_MIDDLE;
				}
				break;
			case LOWER_RIGHT_CORNER:
				if (x < width) {
					return LOWER_MIDDLE;
				}
				if (y < height) {
					return RIGHT_MIDDLE;
				}
				break;
			case LOWER_LEFT_CORNER:
				if (x + width > mapWidth) {
					return LOWER_MIDDLE;
				}
				if (y < height) {
					return LEFT_MIDDLE;
				}
				break;
			}
			return this;
		}

		/**
		 * Returns three x,y pairs: a base point, the tip at the anchored edge or corner, and the
		 * other base point. addArrow walks them from last to first, so the pair order must fit the
		 * clockwise path in draw.
		 */
		private float[] getArrowPoints(Rect b) {
			int x1 = b.left;
			// y1 is the bottom edge and y2 is the top.
			int y1 = b.bottom;
			int x2 = b.right;
			int y2 = b.top;

			switch (this) {
			case LEFT_MIDDLE:
				return new float[] { x1 + ARROW_SIZE, ((y1 - y2) / 2) - ARROW_HALF_WIDTH, 0, (y1 - y2) / 2,
						x1 + ARROW_SIZE, ((y1 - y2) / 2) + ARROW_HALF_WIDTH };
			case RIGHT_MIDDLE:
				return new float[] { x2 - ARROW_SIZE, ((y1 - y2) / 2) + ARROW_HALF_WIDTH, x2, (y1 - y2) / 2,
						x2 - ARROW_SIZE, ((y1 - y2) / 2) - ARROW_HALF_WIDTH };
			case LOWER_MIDDLE:
				return new float[] { x1 + (x2 - x1) / 2 - ARROW_HALF_WIDTH, y1 - ARROW_SIZE, x1 + (x2 - x1) / 2, y1,
						x1 + (x2 - x1) / 2 + ARROW_HALF_WIDTH, y1 - ARROW_SIZE };
			case UPPER_MIDDLE:
				return new float[] { x1 + (x2 - x1) / 2 + ARROW_HALF_WIDTH, y2 + ARROW_SIZE, x1 + (x2 - x1) / 2, y2,
						x1 + (x2 - x1) / 2 - ARROW_HALF_WIDTH, y2 + ARROW_SIZE };
			case LOWER_LEFT_CORNER:
				return new float[] { x1 + ARROW_SIZE, y1 - CORNER_SIZE, x1, y1, x1 + CORNER_SIZE, y1 - ARROW_SIZE };
			case UPPER_LEFT_CORNER:
				return new float[] { x1 + CORNER_SIZE, y2 + ARROW_SIZE, x1, y2, x1 + ARROW_SIZE, y2 + CORNER_SIZE };
			case UPPER_RIGHT_CORNER:
				return new float[] { x2 - ARROW_SIZE, y2 + CORNER_SIZE, x2, y2, x2 - CORNER_SIZE, y2 + ARROW_SIZE };
			case LOWER_RIGHT_CORNER:
				return new float[] { x2 - CORNER_SIZE, y1 - ARROW_SIZE, x2, y1, x2 - ARROW_SIZE, y1 - CORNER_SIZE };
			}
			// Any other anchor gets the LOWER_MIDDLE arrow.
			return new float[] { x1 + (x2 - x1) / 2 - ARROW_HALF_WIDTH, y1 - ARROW_SIZE, x1 + (x2 - x1) / 2, y1,
					x1 + (x2 - x1) / 2 + ARROW_HALF_WIDTH, y1 - ARROW_SIZE };
		}

		private RectF getContentRect(Rect b) {
			switch (this) {
			case LEFT_MIDDLE:
				return new RectF(b.left + ARROW_SIZE, b.top + ARROW_SIZE / 2, b.right, b.bottom - ARROW_SIZE / 2);
			case RIGHT_MIDDLE:
				return new RectF(b.left, b.top + ARROW_SIZE / 2, b.right - ARROW_SIZE, b.bottom - ARROW_SIZE / 2);
			case LOWER_MIDDLE:
				return new RectF(b.left, b.top, b.right, b.bottom - ARROW_SIZE);
			case UPPER_MIDDLE:
				return new RectF(b.left, b.top + ARROW_SIZE, b.right, b.bottom);
			case LOWER_LEFT_CORNER:
				return new RectF(b.left + ARROW_SIZE, b.top, b.right, b.bottom - ARROW_SIZE);
			case UPPER_LEFT_CORNER:
				return new RectF(b.left + ARROW_SIZE, b.top + ARROW_SIZE, b.right, b.bottom);
			case UPPER_RIGHT_CORNER:
				return new RectF(b.left, b.top + ARROW_SIZE, b.right - ARROW_SIZE, b.bottom);
			case LOWER_RIGHT_CORNER:
				return new RectF(b.left, b.top, b.right - ARROW_SIZE, b.bottom - ARROW_SIZE);
			default:
				return new RectF(b.left, b.top, b.right, b.bottom - ARROW_SIZE);
			}
		}

		/**
		 * The offset of the window's top-left corner from the anchor point
		 * 
		 * @return int[x_offset, y_offset]
		 */
		private int[] getArrowOffset(int width, int height) {
			// Places the window so the arrow tip lands on the anchor point. For example,
			// LOWER_MIDDLE on a 200x100 window gives {-100, -100}. UPPER_LEFT_CORNER and FLOATING
			// need no shift and fall through to {0, 0}.
			switch (this) {
			case LEFT_MIDDLE:
				return new int[] { 0, -height / 2 };
			case RIGHT_MIDDLE:
				return new int[] { -width, -height / 2 };
			case LOWER_MIDDLE:
				return new int[] { -width / 2, -height };
			case UPPER_MIDDLE:
				return new int[] { -width / 2, 0 };
			case LOWER_LEFT_CORNER:
				return new int[] { 0, -height };
			case UPPER_RIGHT_CORNER:
				return new int[] { -width, 0 };
				
			case LOWER_RIGHT_CORNER:
				return new int[] { -width, -height };
			}
			return new int[] { 0, 0 };
		}
	}

	private MODE mode = MODE.CLIP;
	private View content;
	private int[] location = new int[2];
	private int width;
	private int height;
	private int maxWidth, maxHeight;
	private boolean sizeFixed = false;
	private Point coordinates;
	private int xOffset;
	private int yOffset;

	private PopupWindow popupWindow;
	private CalloutShape shape;
	private boolean hidden;

	/**
	 * Registry shared by all callouts and used by refreshAll, removeAll and the drag handlers.
	 */
	private static List<CalloutPopupWindow> instances = Collections
			.synchronizedList(new ArrayList<CalloutPopupWindow>());
	private RelativeLayout container;
	/**
	 * Only one callout, across all instances, can be dragged at a time.
	 */
	private static CalloutPopupWindow draggedCallout;
	private Point screenPoint;

	/**
	 * -1 means unset.
	 */
	private int tolerance = -1;
	private GraphicsLayer snappingLayer;
	private int popupX = -1;
	private int popupY = -1;

	/**
	 * Constructs a CalloutPopupWindow with a content View
	 */
	public CalloutPopupWindow(View view) {
		this(view, MODE.CLIP, null);
	}

	/**
	 * Constructs a CalloutPopupWindow with a content View and specifies the mode, such as clipping the window if it
	 * goes outside of map or overflow on top of other windows neighbors.
	 * 
	 * @param view
	 *            The view of the popup window
	 * @param mode
	 *            Either MODE.OVERFLOW or MODE.CLIP
	 */
	public CalloutPopupWindow(View view, MODE mode) {
		this(view, mode, null);
	}

	/**
	 * Constructs a CalloutPopupWindow with a content View and specifies the mode, such as clipping the window if it
	 * goes outside of map or overflow on top of other windows neighbors.
	 * 
	 * @param view
	 *            The view of the popup window
	 * @param mode
	 *            Either MODE.OVERFLOW or MODE.CLIP
	 */
	public CalloutPopupWindow(View view, MODE mode, CalloutStyle style) {
		super();
		this.content = view;
		ensureMinPadding(view);
		// A null mode falls back to CLIP.
		this.mode = mode == null ? MODE.CLIP : mode;
		this.popupWindow = new PopupWindow(new View(view.getContext()));// ensure non null content view
		shape = new CalloutShape(style);
		popupWindow.setBackgroundDrawable(new ShapeDrawable(shape));
	}

	/**
	 * Call the content measure if dimensions not explicitly set.
	 */
	private void measureContent() {
		// Once setSize has been called, the content is never measured again.
		if (sizeFixed) {
			return;
		}
		content.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));
		content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		// Keeps the content at least 4 × ARROW_HALF_WIDTH ≈ 46 px in each dimension, twice an
		// arrow base, so a middle arrow fits on any edge.
		this.width = (int) Math.max(ANCHOR.ARROW_HALF_WIDTH * 4, content.getMeasuredWidth());
		this.height = (int) Math.max(ANCHOR.ARROW_HALF_WIDTH * 4, content.getMeasuredHeight());
	}

	/**
	 * Sets the arrow anchor point with respect to the content view. If 8 is set, an automatic location detection will
	 * be performed, similar to displaying a context menu. Otherwise, the following represent the anchors: 0 top-left
	 * corner, 1 top middle, 2 top-right corner, 3 right middle, 4 bottom right corner, 5 bottom middle, 6 bottom left,
	 * 7 left middle.
	 * 
	 * @param index
	 *            The anchor position
	 */
	public void setAnchor(int index) {
		shape.setAnchorIndex(index);
	}

	/**
	 * Set the content view width and height in pixels. If the content view sets different width and height, this call
	 * overrides the content view settings.
	 */
	public void setSize(int width, int height) {
		this.sizeFixed = true;
		this.width = width;
		this.height = height;
	}

	/**
	 * Set the maximum allowed width for the callout, if it is to be clipped inside the MapView
	 */
	public void setMaxWidth(int w) {
		this.maxWidth = w;
	}

	/**
	 * Set the maximum allowed height for the callout, if it is to be clipped inside the MapView
	 */
	public void setMaxHeight(int h) {
		this.maxHeight = h;
	}

	/**
	 * Return the maximum allowed width if set, or 0
	 */
	public int getMaxWidth() {
		return this.maxWidth;
	}

	/**
	 * Return the maximum allowed height if set, or 0
	 */
	public int getMaxHeight() {
		return this.maxHeight;
	}

	/**
	 * The new location in the map for this pop-up window
	 * 
	 * @param coordinates
	 */
	public void setCoordinates(Point coordinates) {
		this.coordinates = coordinates;
	}

	/**
	 * The location in map coordinates of this pop-up window
	 */
	public Point getCoordinates() {
		return this.coordinates;
	}

	/**
	 * Sets the content view for the callout
	 * 
	 * @param content
	 */
	public void setContent(View content) {
		this.content = content;
		ensureMinPadding(content);
		// The container is rebuilt only while the window is visible.
		if (!isShowing()) {
			return;
		}
		this.container.removeAllViews();
		int[] resize = shape.getAnchor().getPadding();
		int[] size = computeWindowSize();
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size[0], size[1]);
		params.setMargins(resize[0], resize[1], resize[2], resize[3]);
		container.addView(content, params);
		refresh();
	}

	private void ensureMinPadding(View view) {
		// Raises each side to at least MIN_PADDING (6 px) and keeps larger values. This changes
		// the padding of the caller's view.
		view.setPadding(view.getPaddingLeft() > MIN_PADDING ? view.getPaddingLeft() : MIN_PADDING, view
				.getPaddingTop() > MIN_PADDING ? view.getPaddingTop() : MIN_PADDING, view.getPaddingRight() > MIN_PADDING ? view
				.getPaddingRight() : MIN_PADDING, view.getPaddingBottom() > MIN_PADDING ? view
				.getPaddingBottom() : MIN_PADDING);
	}

	/**
	 * Set the offset position from the anchor in pixels.
	 * 
	 * @param x
	 *            The horizontal offset in pixels.
	 * @param y
	 *            The vertical offset in pixels.
	 */
	public void setOffset(int x, int y) {
		xOffset = x;
		yOffset = y;
	}

	/**
	 * The horizontal and vertical offsets set by the user
	 * 
	 * @return int[x_offset, y_offset]
	 */
	public int[] getOffset() {
		return new int[] { xOffset, yOffset };
	}

	/**
	 * Sets the style of the callout frame, font color, insets, and size.
	 * 
	 * @param style
	 */
	public void setStyle(CalloutStyle style) {
		if (style == null) {
			return;
		}
		shape.setStyle(style);

	}

	/**
	 * Sets the style of the callout frame, font color, insets, and size from an XML resource, or the default style if
	 * the resource id is -1.
	 */
	public void setStyle(Context context, int resourceId) {
		CalloutStyle style;
		// -1 selects the default style.
		if (resourceId != -1) {
			XmlResourceParser parser = context.getResources().getXml(resourceId);
			try {
				// Skips forward to the first calloutViewStyle start tag, whose attributes build
				// the style.
				while (parser.getEventType() != XmlResourceParser.END_DOCUMENT
						&& (parser.getEventType() != XmlResourceParser.START_TAG
						|| !parser.getName().equals("calloutViewStyle"))) {
					parser.next();
				}
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			AttributeSet set = Xml.asAttributeSet(parser);
			style = new CalloutStyle(context, set);
			parser.close();
			setStyle(style);
		} else {
			setStyle(new CalloutStyle());
		}

	}

	/**
	 * The style of the callout frame, font color, insets, and size
	 */
	public CalloutStyle getStyle() {
		return shape.getStyle();
	}

	/**
	 * Determines if the pop-up is currently visible.
	 * 
	 * @return True if the pop-up is showing, false otherwise.
	 */
	public boolean isShowing() {
		// A window hidden for being out of bounds reports false even if the underlying PopupWindow
		// is still up.
		return popupWindow.isShowing() && !hidden;
	}

	/**
	 * Displays the pop-up window at the current coordinates and offsets. The pop-up window will be raised near the top
	 * of the windows stack.
	 * 
	 * @param mapView
	 *            The MapView to display the pop-up window on.
	 */
	public void showCallout(MapView mapView) {
		showCallout(mapView, coordinates, xOffset, yOffset);
	}

	/**
	 * Display the pop-up window for the specified MapView
	 * 
	 * @param mapview
	 *            The MapView to show the pop-up window
	 * @param coordinate
	 *            The map coordinates to display
	 * @param xOffset
	 *            the horizontal offset in pixels
	 * @param yOffset
	 *            the vertical offset in pixels
	 */
	public void showCallout(MapView mapview, Point coordinate, int xOffset, int yOffset) {
		// Dismissing first lets a repeated call move the window, and it also clears the hidden
		// state.
		if (popupWindow.isShowing() || hidden) {
			popupWindow.dismiss();
			hidden = false;
		}
		// The registry holds each callout once, so refreshAll repositions it.
		if (!instances.contains(this)) {
			instances.add(this);
		}
		this.coordinates = coordinate;
		mapview.getLocationOnScreen(location);

		screenPoint = mapview.toScreenPoint(coordinates);
		// A callout without its own style takes the map's callout style, which also sets the
		// anchor. Until then the anchor is unset.
		if (shape.getStyle()==null)
			shape.setStyle(mapview.callout.getStyle());
		int[] size = computeWindowSize();
		if (shape.isFloating()) {
			// The size passed here still includes the padding of the current anchor.
			shape.updateAnchor(shape.getAnchor().adjust(mapview.viewWidth, mapview.viewHeight,
					(int) screenPoint.getX(), (int) screenPoint.getY(), size[0], size[1]));
		}
		this.xOffset = xOffset;
		this.yOffset = yOffset;
		// An out-of-bounds callout stays registered and is marked hidden but not shown. reposition
		// shows it again once its point comes back inside.
		if (isOutOfBounds(mapview, (int) screenPoint.getX(), (int) screenPoint.getY())) {
			this.hidden = true;
			return;
		}

		// Lets the window extend past the screen edges instead of being pushed back in, so the
		// arrow stays on the point.
		popupWindow.setClippingEnabled(false);

		size = attachContent();
		popupWindow.setWidth(size[0]);
		popupWindow.setHeight(size[1]);

		int[] anchorOffset = shape.getAnchor().getArrowOffset(size[0], size[1]);
		// The map's on-screen origin is added because showAtLocation with NO_GRAVITY takes window
		// coordinates. xOffset moves the window right and yOffset moves it up. For example, point
		// (300, 400), LOWER_MIDDLE 200x100, yOffset 10 and map at (0, 50) give (200, 340).
		popupX = (int) screenPoint.getX() + anchorOffset[0] + xOffset + location[0];
		popupY = (int) screenPoint.getY() + anchorOffset[1] - yOffset + location[1] ;
		popupWindow.showAtLocation(mapview, Gravity.NO_GRAVITY, popupX, popupY);
	}

	/**
	 * Set the mode of the popup window, either clipped inside the bounds of MapView or allowed to overflow outside of
	 * the view.
	 * 
	 * @param mode
	 */
	public void setMode(MODE mode) {
		this.mode = mode;
	}

	/**
	 * Remove all pop-up windows currently owned by the application.
	 */
	public static void removeAll() {
		Iterator<CalloutPopupWindow> iter = instances.iterator();
		while (iter.hasNext()) {
			CalloutPopupWindow w = iter.next();
			if (w != null) {
				w.popupWindow.dismiss();
			}
			// Every entry is dismissed and removed, which leaves the registry empty.
			iter.remove();
		}
	}

	/**
	 * Force a refresh on the content view. Call this if the content has changed. This is useful if the content is
	 * modified without making a call to setContent, or a layout change after setSize call.
	 */
	public void refresh() {
		// Uses the stored screenPoint and location instead of recomputing them from the
		// coordinates; reposition does that recomputation.
		if (!popupWindow.isShowing() || hidden) {
			return;
		}
		this.container.invalidate();
		int[] size = computeWindowSize();
		int[] anchorOffset = shape.getAnchor().getArrowOffset(size[0], size[1]);
		int popupX = (int) screenPoint.getX() + anchorOffset[0] + xOffset + location[0];
		int popupY = (int) screenPoint.getY() + anchorOffset[1] - yOffset + location[1];
		popupWindow.update(popupX, popupY, size[0], size[1]);
	}

	/**
	 * Packs the content into a container.
	 * 
	 * @return int[content_width, content_height]
	 */
	private int[] attachContent() {
		int[] resize = shape.getAnchor().getPadding();
		int[] size = computeWindowSize();
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size[0], size[1]);
		params.setMargins(resize[0], resize[1], resize[2], resize[3]);

		// The container is created and set as the popup content only on the first call. Later
		// calls swap in a new content view or resize the current one.
		if (container == null) {
			this.container = new RelativeLayout(content.getContext());
			container.addView(content, params);
			popupWindow.setContentView(container);
		} else if (content.getParent() != container) {
			container.removeAllViews();
			container.addView(content, params);
		} else {
			content.setLayoutParams(params);
			container.invalidate();
		}
		return size;
	}

	/**
	 * The number of registered pop-up windows
	 */
	static int getInstanceCount() {
		return instances == null ? 0 : instances.size();
	}

	/**
	 * Recalculate locations and refresh for all instances visible. This is used to refresh when screen orientation
	 * changes or other events happen where MapView dimensions could change.
	 * 
	 * @param mapView
	 */
	static void refreshAll(MapView mapView) {
		Iterator<CalloutPopupWindow> i = instances.iterator();
		while (i.hasNext()) {
			i.next().reposition(mapView);
		}
	}

	/**
	 * Reposition the pop-up window to the new MapView dimensions. This call should be done only after the MapView is
	 * loaded.
	 * 
	 * @param mapView
	 */
	private void reposition(final MapView mapView) {

		if (coordinates == null || !mapView.isLoaded()) {
			return;
		}
		// Callouts dismissed by hide are skipped. Those hidden for being out of bounds are still
		// handled so they can reappear.
		if (!popupWindow.isShowing() && !hidden) {
			return;
		}
		// Posted so the work runs on the MapView's thread using the MapView's dimensions at that
		// time.
		mapView.post(new Runnable() {
			@Override
			public void run() {
				screenPoint = mapView.toScreenPoint(coordinates);
				mapView.getLocationOnScreen(location);
				ANCHOR anchor = shape.getAnchor();
				int[] size = computeWindowSize();

				ANCHOR adjustedAnchor = shape.isFloating() ? anchor.adjust(mapView.viewWidth, mapView.viewHeight,
						(int) screenPoint.getX(), (int) screenPoint.getY(), size[0], size[1]) : anchor;
				if (anchor != adjustedAnchor) {
					shape.updateAnchor(adjustedAnchor);
					size = computeWindowSize();
				}
				int[] anchorOffset = adjustedAnchor.getArrowOffset(size[0], size[1]);
				int popupX = (int) screenPoint.getX() + anchorOffset[0] + xOffset + location[0];
				int popupY = (int) screenPoint.getY() + anchorOffset[1] - yOffset + location[1];

				// The bounds test runs after the position is computed but before anything is
				// shown.
				if (isOutOfBounds(mapView, (int) screenPoint.getX(), (int) screenPoint.getY())) {
					popupWindow.dismiss();
					hidden = true;
					return;
				}
				if (hidden) {
					hidden = false;
					int[] csize = attachContent();
					popupWindow.setWidth(csize[0]);
					popupWindow.setHeight(csize[1]);
					popupWindow.showAtLocation(mapView, Gravity.NO_GRAVITY, popupX, popupY);
				} else {
					int[] csize = attachContent();
					popupWindow.update(popupX, popupY, csize[0], csize[1]);
				}
			}
		});

	}

	/**
	 * Compute the content view plus the anchor padding
	 * 
	 * @return int[window_width, window_height]
	 */
	private int[] computeWindowSize() {
		measureContent();
		// maxWidth and maxHeight clamp only the content, and zero or a negative value means no
		// limit. Arrow padding is added afterwards. For example, content 300 wide with maxWidth
		// 250 and LEFT_MIDDLE gives 250 + 20 = 270.
		int w = maxWidth > 0 ? Math.min(maxWidth, width) : width;
		int h = maxHeight > 0 ? Math.min(maxHeight, height) : height;
		int[] padding = shape.getAnchor().getPadding();
		w += padding[0] + padding[2];
		h += padding[1] + padding[3];
		return new int[] { w, h };
	}

	/**
	 * Computes out-of-bounds popup view
	 * 
	 * @param mapView
	 *            MapView
	 * @param x
	 *            callout x coordinate in screen space
	 * @param y
	 *            callout y coordinate in screen space
	 * @return true if the callout is outside of the MapView
	 */
	private boolean isOutOfBounds(MapView mapView, int x, int y) {
		// In CLIP mode only the anchor point is tested, and the MapView edges themselves count as
		// inside.
		if (mode == MODE.CLIP) {
			return x < 0 || y < 0 || x > mapView.viewWidth || y > mapView.viewHeight;
		}
		// In OVERFLOW mode the callout is hidden only once the point is more than one window size
		// past an edge. A 200 px wide window on a 1000 px map stays while x is between -200 and
		// 1200.
		int[] size = computeWindowSize();
		return !((x + size[0]) >= 0 && (y + size[1] >= 0) && (x - size[0]) <= mapView.viewWidth && (y - size[1] <= mapView.viewHeight));
	}

	/**
	 * Dismiss the popup window
	 */
	public void hide() {
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
		// Unregistering stops refreshAll from showing this callout again.
		if (instances.contains(this)) {
			instances.remove(this);
		}
	};

	/**
	 * Draws the callout frame with its anchoring arrow using the callout style.
	 */
	static class CalloutShape extends Shape {
		private ANCHOR anchor;
		private boolean floating;
		private CalloutStyle style;
		private float[] points;
		private boolean highlighted;

		public CalloutShape(CalloutStyle style) {
			setStyle(style);
		}

		/**
		 * Adjust the anchor position on the map space
		 */
		void updateAnchor(ANCHOR anchor) {
			// Fixed anchors ignore adjustment; only a floating anchor can be moved by adjust.
			if (floating) {
				this.anchor = anchor;
			}
		}

		void setAnchorState(ANCHOR a) {
			anchor = a;
			// FLOATING is never stored as the anchor. It becomes LOWER_MIDDLE plus the floating
			// flag, so getAnchor never returns FLOATING and adjust always starts from a concrete
			// anchor.
			if (a == ANCHOR.FLOATING) {
				anchor = ANCHOR.LOWER_MIDDLE;
				floating = true;
			} else {
				floating = false;
			}
		}

		void setAnchorIndex(int index) {
			setAnchorState(ANCHOR.fromIndex(index));
		}

		public void setStyle(CalloutStyle style) {
			if (style == null) {
				return;
			}
			this.style = style;
			// Applying a style resets the anchor from the style's anchor index, replacing any
			// earlier setAnchor call.
			setAnchorIndex(style.getAnchor());
		}

		private CalloutStyle getStyle() {
			return this.style;
		}

		/**
		 * The anchor location where the arrow should be located.
		 */
		ANCHOR getAnchor() {
			return anchor;
		}

		boolean isFloating() {
			return floating;
		}

		@Override
		public void draw(Canvas canvas, Paint paint) {
			// The clip bounds serve as the window bounds for both the frame and the arrow.
			Rect b = canvas.getClipBounds();
			RectF r2 = anchor.getContentRect(b);
			paint.setAntiAlias(true);
			points = anchor.getArrowPoints(b);
			Path path = new Path();
			// The corner arc box is twice the style's corner curve, capped at half the shorter
			// content side. A curve of 5 gives 10, but content only 30 tall caps it at 15.
			int cornerCurve = Math.min(style.getCornerCurve() * 2, (int) Math.min(r2.bottom - r2.top, r2.right
					- r2.left) / 2);
			RectF cornerRec = new RectF(0, 0, cornerCurve, cornerCurve);
			cornerRec.offsetTo(r2.left, r2.top);
			// The path runs clockwise from the top-left corner. At the anchored corner the arrow
			// replaces the arc, and a middle arrow is inserted after the corner that precedes its
			// edge.
			if (anchor == ANCHOR.UPPER_LEFT_CORNER) {
				// No arc comes before this arrow, so the path starts at the arrow's last point.
				path.moveTo(points[4], points[5]);
				addArrow(points, path);
			} else {
				path.addArc(cornerRec, 180, 90);
			}
			if (anchor == ANCHOR.UPPER_MIDDLE) {
				addArrow(points, path);
			}
			cornerRec.offsetTo(r2.right - cornerCurve, r2.top);
			if (anchor == ANCHOR.UPPER_RIGHT_CORNER) {
				addArrow(points, path);
			} else {
				path.arcTo(cornerRec, 270, 90);
			}
			if (anchor == ANCHOR.RIGHT_MIDDLE) {
				addArrow(points, path);
			}
			cornerRec.offsetTo(r2.right - cornerCurve, r2.bottom - cornerCurve);
			if (anchor == ANCHOR.LOWER_RIGHT_CORNER) {
				addArrow(points, path);
			} else {
				path.arcTo(cornerRec, 0, 90);
			}
			if (anchor == ANCHOR.LOWER_MIDDLE) {
				addArrow(points, path);
			}
			cornerRec.offsetTo(r2.left, r2.bottom - cornerCurve);
			if (anchor == ANCHOR.LOWER_LEFT_CORNER) {
				addArrow(points, path);
			} else {
				path.arcTo(cornerRec, 90, 90);
			}
			if (anchor == ANCHOR.LEFT_MIDDLE) {
				addArrow(points, path);
			}
			path.close();

			paint.setStyle(Paint.Style.FILL);
			paint.setColor(style.getBackgroundColor());
			// Alpha is set after the color because setColor replaces it.
			paint.setAlpha(style.getBackgroundAlpha());
			canvas.drawPath(path, paint);
			paint.setStyle(Paint.Style.STROKE);
			if (highlighted) {
				paint.setColor(Color.CYAN);
				paint.setStrokeWidth(3);
			} else {
				paint.setColor(style.getFrameColor());
				paint.setStrokeWidth(1);
			}
			canvas.drawPath(path, paint);
		}

		private void addArrow(float[] points, Path path) {
			// Draws the arrow from the last pair to the first.
			path.lineTo(points[4], points[5]);
			path.lineTo(points[2], points[3]);
			path.lineTo(points[0], points[1]);
		}

		public void setHighlighted(boolean b) {
			highlighted = b;
		}
	}

	public static boolean onLongPress(MotionEvent e) {

		for (CalloutPopupWindow p : instances) {
			if (p.isShowing()) {
				double dx = p.screenPoint.getX() - e.getX();
				double dy = p.screenPoint.getY() - e.getY();
				double d = Math.sqrt(dx * dx + dy * dy);
				// Picks the first visible callout whose anchor point is strictly within the grip
				// tolerance. A tolerance of 0 or unset falls back to DEFAULT_TOLERANCE.
				if (d < (p.tolerance > 0 ? p.tolerance : DEFAULT_TOLERANCE)) {
					draggedCallout = p;
					draggedCallout.shape.setHighlighted(true);
					draggedCallout.refresh();
					return true;
				}
			}
		}
		return false;
	}

	public static void onDragPointerMove(final MapView mapView, MotionEvent event) {
		if (draggedCallout != null) {
			// The touch is converted to map coordinates so reposition can recompute the screen
			// position from them.
			draggedCallout.coordinates = mapView.toMapPoint(event.getX(), event.getY());
			draggedCallout.reposition(mapView);
		}
	}

	public static void onDragPointerUp(final MapView mapView, MotionEvent event) {
		if (draggedCallout != null) {
			draggedCallout.coordinates = mapView.toMapPoint(event.getX(), event.getY());
			if (draggedCallout.snappingLayer != null) {
				// Asks for at most one graphic near the release point.
				int[] ids = draggedCallout.snappingLayer.getGraphicIDs(event.getX(), event.getY(),
						draggedCallout.tolerance > 0 ? draggedCallout.tolerance : DEFAULT_TOLERANCE, 1);
				if (ids != null && ids.length > 0) {
					Geometry geometry = draggedCallout.snappingLayer.getGraphic(ids[0]).getGeometry();
					// Snaps only to point geometries; otherwise the release location is kept.
					if (Geometry.isPoint(geometry.getType().value())) {
						draggedCallout.coordinates = (Point) geometry;
					}
				}
			}

			draggedCallout.shape.setHighlighted(false);
			draggedCallout.screenPoint = mapView.toScreenPoint(draggedCallout.coordinates);
			draggedCallout.refresh();

			// Ends the drag, so later move events are ignored.
			draggedCallout = null;
		}
	}

	/**
	 * Specify a GraphicsLayer of which point geometries should be used as snapping locations during drag.
	 */
	public void setSnappingLayer(GraphicsLayer layer) {
		this.snappingLayer = layer;
	}

	/**
	 * Grip tolerance in pixels for handling drag gestures. This value must be greater than -1, and default is
	 * {DEFAULT_TOLERANCE}.
	 */
	public void setTolerance(int tolerance) {
		// 0 is accepted, but the drag handlers treat it like an unset value and use
		// DEFAULT_TOLERANCE.
		if (tolerance > -1) {
			this.tolerance = tolerance;
		}
	}

}
