package com.esri.android.map;

import android.graphics.Bitmap;
import android.util.Log;

import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.FeatureUtil;
import com.esri.core.map.Graphic;
import com.esri.core.map.GraphicsUtil;
import com.esri.core.map.popup.PopupInfo;
import com.esri.core.renderer.Renderer;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.SymbolHelper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParser;

/**
 * A {@link com.esri.android.map.GraphicsLayer} is a container of
 * {@link com.esri.core.map.Graphic} instances. It allows you to manage groups
 * of graphics.
 * 
 * A graphics layer can be static or dynamic. By default, it is dynamic. The
 * {@link com.esri.android.map.GraphicsLayer} class takes care of adding,
 * updating, and removing graphics, as well as their selection, visibility and
 * draw order.
 * 
 * You can specify the rotation mode for point symbols added in the layer. By
 * default, {@link MarkerRotationMode#AROUND_MARKER_CENTER} is used, so that all
 * the marker symbols added to this graphic layer are rotated around their
 * center. With {@link MarkerRotationMode#AROUND_MARKER_ORIGIN} they are rotated
 * around their origin.
 */
public class GraphicsLayer extends Layer {

	/**
	 * The constant order is significant because create() passes ordinal() to native code.
	 */
	public enum MarkerRotationMode {

		/**
		 * Indicates that marker symbols are rotated around their origin.
		 */
		AROUND_MARKER_ORIGIN,

		/**
		 * Indicates that marker symbols are rotated around their center.
		 */
		AROUND_MARKER_CENTER

	};

	/**
	 * The rendering mode can either be statically drawn once - as a whole at
	 * all zoom levels - or dynamically re-drawn when the viewing scale changes.
	 * 
	 */
	public enum RenderingMode {
		/**
		 * The constant order is significant because create() passes ordinal() to native code.
		 */
		STATIC, DYNAMIC
	};

	/**
	 * The rendering mode used for this GraphicsLayer, {@link RenderingMode}.
	 */
	protected RenderingMode renderingMode = RenderingMode.DYNAMIC;

	/**
	 * minDrawOrder and maxDrawOrder start at 0, so the tracked range always includes 0. They only
	 * ever widen; removing graphics or calling removeAll never narrows them.
	 */
	private int minDrawOrder;
	private int maxDrawOrder;
	private MarkerRotationMode markerRotationMode = MarkerRotationMode.AROUND_MARKER_CENTER;

	/**
	 * Creates an empty {@link GraphicsLayer} which is set to
	 * {@link RenderingMode#DYNAMIC}.
	 */
	public GraphicsLayer() {
		this(RenderingMode.DYNAMIC);
	}

	/**
	 * Creates an empty {@link GraphicsLayer} which is set to the given mode.
	 * 
	 * @param mode
	 *          {@link RenderingMode}
	 */
	public GraphicsLayer(RenderingMode mode) {
		super(false);
		this.minDrawOrder = 0;
		this.maxDrawOrder = 0;
		this.renderingMode = mode;
		this.markerRotationMode = MarkerRotationMode.AROUND_MARKER_CENTER;
		initLayer();
	}

	/**
	 * Creates an empty dynamic graphics layer.
	 * 
	 * @param rotationMode
	 *          One of {@link MarkerRotationMode}.
	 */
	public GraphicsLayer(MarkerRotationMode rotationMode) {
		super(false);
		this.minDrawOrder = 0;
		this.maxDrawOrder = 0;
		this.renderingMode = RenderingMode.DYNAMIC;
		this.markerRotationMode = rotationMode;
		initLayer();
	}

	/**
	 * Used for delayed layer creation.
	 * 
	 * See {@link #create()} and {@link #initLayer()}.
	 */
	protected GraphicsLayer(boolean initLayer) {
		// renderingMode and markerRotationMode keep their field defaults, DYNAMIC and
		// AROUND_MARKER_CENTER. When initLayer is false, the caller must call initLayer later,
		// otherwise nativeHandle stays 0.
		super(false);
		this.minDrawOrder = 0;
		this.maxDrawOrder = 0;
		if (initLayer) {
			initLayer();
		}
	}

	/**
	 * Wraps an existing native layer handle.
	 */
	protected GraphicsLayer(long handle) {
		// This wraps an existing handle without calling initLayer, and the draw order range starts
		// at 0.
		super(handle);
	}

	/** @exclude */
	@Override
	protected long create() {
		// Both enums cross to native code as ordinals, so reordering or inserting constants in
		// RenderingMode or MarkerRotationMode changes the values the native layer receives.
		return this.nativeCreateLayer(this.renderingMode.ordinal(),
				this.markerRotationMode.ordinal());
	}

	/** @exclude */
	@Override
	protected void initLayer() {
		// A native layer is created only when there is no handle yet, so calling initLayer again
		// reuses the existing handle.
		if (this.nativeHandle == 0) {
			this.nativeHandle = create();
		}
		if (this.nativeHandle != 0) {
			// Without a spatial reference, null text and a wkid of -1 are sent instead.
			boolean nullferenceSR = (this.getDefaultSpatialReference() == null) ? true
					: false;
			Envelope env = this.getFullExtent();
			// A null or empty full extent is sent as all-zero coordinates.
			boolean nullferenceEnv = (env == null || env.isEmpty()) ? true : false;

			double xmin = nullferenceEnv ? 0 : env.getXMin();
			double xmax = nullferenceEnv ? 0 : env.getXMax();
			double ymin = nullferenceEnv ? 0 : env.getYMin();
			double ymax = nullferenceEnv ? 0 : env.getYMax();
			nativeInitialize(nativeHandle, nullferenceSR ? null : this
					.getDefaultSpatialReference().getText(), nullferenceSR ? -1
					: this.getDefaultSpatialReference().getID(), xmin, ymin, xmax, ymax);
			super.changeStatus(OnStatusChangedListener.STATUS.INITIALIZED);
		} else {
			// A handle of 0 means native creation failed; the status is then set from a fixed
			// error code instead of INITIALIZED. Every other method then no-ops or returns its
			// default.
			super.changeStatus(OnStatusChangedListener.STATUS.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED_GRAPHICS_LAYER));
		}
	}

	/**
	 * Creates a new {@link GraphicsLayer} with a spatial reference and full
	 * extent. The {@link RenderingMode} is defaulted to
	 * {@link RenderingMode#DYNAMIC}.
	 * 
	 * @param sp
	 *          {@link com.esri.core.geometry.SpatialReference}
	 * @param fullEnv
	 *          {@link com.esri.core.geometry.Envelope}
	 */
	public GraphicsLayer(SpatialReference sp, Envelope fullEnv) {
		this(sp, fullEnv, RenderingMode.DYNAMIC);
	}

	/**
	 * Creates a new {@link GraphicsLayer} with a spatial reference, a full
	 * extent, and a rendering mode.
	 * 
	 * @param sp
	 *          {@link com.esri.core.geometry.SpatialReference}
	 * @param fullEnv
	 *          {@link com.esri.core.geometry.Envelope}
	 * @param mode
	 *          {@link RenderingMode}
	 */
	public GraphicsLayer(SpatialReference sp, Envelope fullEnv,
			RenderingMode mode) {
		super(false);
		// The spatial reference and extent must be set before initLayer, because initLayer reads
		// both and passes them to nativeInitialize.
		super.setDefaultSpatialReference(sp);
		super.setFullExtent(fullEnv);
		this.minDrawOrder = 0;
		this.maxDrawOrder = 0;
		this.renderingMode = mode;
		MarkerRotationMode markRotMode = this.markerRotationMode;
		// This constructor always uses AROUND_MARKER_CENTER regardless of any earlier value.
		this.markerRotationMode = MarkerRotationMode.AROUND_MARKER_CENTER;
		initLayer();
	}

	/**
	 * Moves a {@link com.esri.core.map.Graphic} to a new position. Nothing
	 * happens if the point is null or empty.
	 * 
	 * @param uid
	 *          ID of one {@link com.esri.core.map.Graphic} to be moved.
	 * @param point
	 *          New position
	 */
	void moveGraphic(int uid, Point point) {
		if (nativeHandle != 0) {
			// A null or empty point is ignored, so the graphic keeps its position.
			if (point != null && !point.isEmpty()) {
				this.nativeMoveGraphic(nativeHandle, uid, point.getX(), point.getY());
			}
		}
	}

	/**
	 * Clears the layer of all features.
	 */
	public void removeAll() {
		if (nativeHandle != 0) {
			nativeRemoveAll(nativeHandle);
		}
	}

	/**
	 * Add a {@link com.esri.core.map.Graphic} to the {@link GraphicsLayer} and
	 * returns its UID.
	 * 
	 * @return Unique ID (UID) referencing the new graphic, or -1 if the graphic
	 *         is null or the layer has no native handle.
	 * 
	 * @param graphic
	 *          {@link com.esri.core.map.Graphic}
	 */
	public int addGraphic(Graphic graphic) {
		if (nativeHandle == 0 || graphic == null) {
			return -1;
		}

		Symbol symbol = graphic.getSymbol();
		Geometry geometry = graphic.getGeometry();

		// uid is replaced by the native result. Any failure while encoding or adding is rethrown
		// as a RuntimeException wrapping the cause.
		int uid = 0;
		try {
			// could be null
			String symbolJson = symbol == null ? null : symbol.toJson();
			byte[] esh = (geometry == null) ? null : GeometryEngine
					.geometryToEsriShape(geometry);
			String attrJson = JsonUtils.mapToJson(graphic.getAttributes());
			int drawOrder = graphic.getDrawOrder();
			uid = this.nativeAddGraphic(nativeHandle, symbolJson, esh, null,
					attrJson, drawOrder);
			// Unlike the batch path, the range is widened only after nativeAddGraphic returns, so
			// a failed add leaves it unchanged.
			updateDrawOrderRange(graphic.getDrawOrder());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return uid;
	}

	/**
	 * Adds an array of graphics and, if successful, returns the array of graphic
	 * UIDs.
	 * 
	 * @return An array of unique identifiers (UIDs) provided by the graphic
	 *         layer to refer to each graphic.
	 * 
	 * @param graphics
	 *          The array of {@link com.esri.core.map.Graphic} objects to add.
	 */
	public int[] addGraphics(Graphic[] graphics) {
		// An empty array, not null, is returned when nothing can be added.
		if (nativeHandle == 0 || graphics == null || graphics.length <= 0) {
			return new int[0];
		}

		ByteBuffer[] symbolArray = new ByteBuffer[graphics.length];
		byte[][] geometryArray = new byte[graphics.length][];
		// No info template is ever filled in, so every slot goes to native code as null.
		ByteBuffer[] infoTemplateArray = new ByteBuffer[graphics.length];
		ByteBuffer[] attribArray = new ByteBuffer[graphics.length];
		int[] drawOrderArray = new int[graphics.length];

		int min = this.minDrawOrder;
		int max = this.maxDrawOrder;

		try {
			// Idx counts only non-null graphics, so a null entry is skipped and later graphics
			// shift down one slot. For example, with [a, null, b], a and b fill slots 0 and 1, and
			// slot 2 keeps a null symbol, geometry and attributes and a draw order of 0.
			int Idx = 0;
			for (Graphic g : graphics) {
				if (g != null) {
					Symbol symbol = g.getSymbol();
					String symbolJson = symbol == null ? null : symbol.toJson();
					if (symbolJson != null) {
						// getBytes uses the platform default charset for the bytes copied into the
						// direct buffer.
						byte[] bytes = symbolJson.getBytes();

						// null-terminated string in a direct buffer for the native side
						ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length + 1);
						buffer.order(ByteOrder.nativeOrder());
						buffer.put(bytes);
						buffer.put((byte) 0);
						symbolArray[Idx] = buffer;
					} else {
						symbolArray[Idx] = null;
					}

					Geometry geometry = g.getGeometry();
					geometryArray[Idx] = geometry == null ? null : GeometryEngine
							.geometryToEsriShape(geometry);

					Map<String, Object> attributes = g.getAttributes();
					// A null or empty attribute map is sent as a null buffer, not as an empty JSON
					// object. addGraphic, by contrast, always calls mapToJson.
					if (attributes != null && !attributes.isEmpty()) {
						String attribsJson = JsonUtils.mapToJson(g.getAttributes());
						if (attribsJson != null) {
							byte[] abytes = attribsJson.getBytes();

							// This uses the same null-terminated direct buffer layout as the
							// symbol buffers above.
							ByteBuffer buffer = ByteBuffer.allocateDirect(abytes.length + 1);
							buffer.order(ByteOrder.nativeOrder());
							buffer.put(abytes);
							buffer.put((byte) 0);
							attribArray[Idx] = buffer;
						} else {
							attribArray[Idx] = null;
						}
					} else {
						attribArray[Idx] = null;
					}
					drawOrderArray[Idx] = g.getDrawOrder();
					if (drawOrderArray[Idx] < min) {
						min = drawOrderArray[Idx];
					}
					if (drawOrderArray[Idx] > max) {
						max = drawOrderArray[Idx];
					}
					Idx++;
				}
			}
			// The tracked range is committed before the native call, so it stays widened even if
			// nativeAddGraphics throws.
			this.maxDrawOrder = max;
			this.minDrawOrder = min;
			return this.nativeAddGraphics(nativeHandle, symbolArray, geometryArray,
					infoTemplateArray, attribArray, drawOrderArray);
		} catch (Exception e) {
			Log.e("ArcGIS", "Failed to add graphics.", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the {@link com.esri.core.map.Graphic} instance found for a given
	 * UID. If the return value is null, the graphic with the UID was not found.
	 * 
	 * @return {@link com.esri.core.map.Graphic} queried from the layer
	 * @param uid
	 *          Unique ID (UID) referencing the required graphic.
	 */
	public Graphic getGraphic(int uid) {
		JsonParser pS = null;
		Map<String, Object> atMap=null;
		// The native side returns null geometry bytes for a UID it does not know, and that is the
		// only "not found" signal here.
		byte[] esh = this.nativeGetGeometry(nativeHandle, uid);
		if (esh == null) {
			Log.w("ArcGIS", "The UID provided does not map to an existing Graphic.");
			return null;
		}
		// UNKNOWN lets the shape bytes determine the geometry type.
		Geometry geometry = GeometryEngine.geometryFromEsriShape(esh,
				Geometry.Type.UNKNOWN);
		String symbolStr = this.nativeGetSymbol(nativeHandle, uid);
		if (symbolStr != null) {
			// A symbol that fails to parse is only printed, leaving the symbol null, so the
			// graphic is still returned without one.
			try {
				pS = JsonUtils.createParser(symbolStr);
			} catch (IOException e) {
				e.printStackTrace();
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		Symbol symbol = null;
		if (pS != null) {
			symbol = SymbolHelper.createSymbol(pS);
		}
		String attString = this.nativeGetAttributes(nativeHandle, uid);
		atMap =  JsonUtils.fromJson(attString);
		((HashMap<String, Object>) atMap).put(UID_ATTRIBUTE_KEY, Integer.valueOf(uid));
		int drawOrder = this.getDrawOrder(uid);
		// The parser is closed only after createSymbol has consumed it.
		if(pS!=null){
			try {
				pS.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return FeatureUtil.newGraphic(uid, geometry, symbol, atMap, drawOrder);
	}

    /** @exclude */
    private static final String UID_ATTRIBUTE_KEY = "internalGraphicUniqueID";

	/**
	 * Get all of the {@link com.esri.core.map.Graphic} UIDs from this layer.
	 * 
	 * @return List of the {@link com.esri.core.map.Graphic} UIDs.
	 */
	public int[] getGraphicIDs() {
		// Returns null, not an empty array, when there is no native handle.
		if (nativeHandle == 0) {
			return null;
		} else {
			return this.nativeGetGraphics(nativeHandle);
		}
	}

	/**
	 * Get all of the Graphic OIDs from this layer.
	 * 
	 * @param field
	 *          the name of the field that has ObjectID to find
	 * @return List of the Graphic OIDs.
	 */
	public int[] getGraphicOIDs(String field) {
		// Returns null, not an empty array, when there is no native handle.
		if (nativeHandle == 0) {
			return null;
		} else {
			return this.nativeGetGraphicOIDs(nativeHandle, field);
		}
	}

	/**
	 * Gets the total number of {@link com.esri.core.map.Graphic} objects in the
	 * layer.
	 * 
	 * @return The number of graphics.
	 */
	public int getNumberOfGraphics() {
		return nativeHandle == 0 ? 0 : this.nativeGetNumberOfGraphics(nativeHandle);
	}

	/**
	 * Removes the {@link com.esri.core.map.Graphic} found for a UID from the
	 * graphics layer.
	 * 
	 * @param uid
	 *          Unique ID (UID) of the graphic to remove.
	 */
	public void removeGraphic(int uid) {
		if (nativeHandle != 0) {
			this.nativeRemoveGraphicById(nativeHandle, uid);
		}
	}

	/**
	 * Removes the {@link com.esri.core.map.Graphic} objects found for an array
	 * of UIDs from the graphics layer.
	 * 
	 * @param uids
	 *          An array of unique identifiers (UIDs) of the {@link
	 *          com.esri.core.map.Graphic} objects to remove.
	 */
	public void removeGraphics(int[] uids) {
		if (nativeHandle != 0) {
			// A null or empty UID array skips the native call.
			if (uids != null && uids.length > 0) {
				this.nativeRemoveGraphicsById(nativeHandle, uids);
			}
		}
	}

	/**
	 * Updates the {@link com.esri.core.map.Graphic} properties of a graphic
	 * referenced by a UID.
	 * 
	 * @param uid
	 *          Unique ID (UID) referencing the graphic to update.
	 * @param g
	 *          {@link com.esri.core.map.Graphic}
	 */
	public void updateGraphic(int uid, Graphic g) {
		if (nativeHandle != 0) {
			try {
				Symbol symbol = g.getSymbol();
				Geometry geometry = g.getGeometry();
				// could be null
				String symbolJson = symbol == null ? null : symbol.toJson();
				byte[] esh = (geometry == null) ? null : GeometryEngine
						.geometryToEsriShape(geometry);
				// The attributes always go through mapToJson, even when the map is empty.
				String attrJson = JsonUtils.mapToJson(g.getAttributes());
				int drawOrder = g.getDrawOrder();
				// The draw order range is widened before the native update runs, so it stays
				// widened even if nativeUpdateGraphic throws.
				updateDrawOrderRange(g.getDrawOrder());
				this.nativeUpdateGraphic(nativeHandle, uid, symbolJson, esh, null,
						attrJson, drawOrder);
			} catch (Exception e) {
				throw new IllegalArgumentException(e);
			}
		}
	}

	/**
	 * Updates the {@link com.esri.core.map.Graphic} properties of an array of
	 * graphics identified by a UID.
	 * 
	 * @param uids
	 *          An array of {@link com.esri.core.map.Graphic} UIDs that identify
	 *          each graphic to be updated.
	 * @param graphics
	 *          An array of {@link com.esri.core.map.Graphic} objects.
	 */
	public void updateGraphics(int[] uids, Graphic[] graphics) {
		// Mismatched or empty arrays make this a silent no-op.
		if (nativeHandle == 0 || uids == null || graphics == null
				|| uids.length != graphics.length || graphics.length <= 0) {
			return;
		}
		// This uses the same per-graphic encoding as addGraphics.
		ByteBuffer[] symbolArray = new ByteBuffer[graphics.length];
		byte[][] geometryArray = new byte[graphics.length][];
		ByteBuffer[] infoTemplateArray = new ByteBuffer[graphics.length];
		ByteBuffer[] attribArray = new ByteBuffer[graphics.length];
		int[] drawOrderArray = new int[graphics.length];
		int min = this.minDrawOrder;
		int max = this.maxDrawOrder;
		try {
			int Idx = 0;
			int pos = 0;
			int[] ids = new int[graphics.length];
			for (Graphic g : graphics) {
				if (g != null) {
					ids[Idx] = uids[pos];
					Symbol symbol = g.getSymbol();
					String symbolJson = symbol == null ? null : symbol.toJson();
					if (symbolJson != null) {
						byte[] bytes = symbolJson.getBytes();

						ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length + 1);
						buffer.order(ByteOrder.nativeOrder());
						buffer.put(bytes);
						buffer.put((byte) 0);
						symbolArray[Idx] = buffer;
					} else {
						symbolArray[Idx] = null;
					}

					Geometry geometry = g.getGeometry();
					geometryArray[Idx] = geometry == null ? null : GeometryEngine
							.geometryToEsriShape(geometry);

					Map<String, Object> attributes = g.getAttributes();
					if (attributes != null && !attributes.isEmpty()) {
						String attribsJson = JsonUtils.mapToJson(g.getAttributes());
						if (attribsJson != null) {
							byte[] abytes = attribsJson.getBytes();

							ByteBuffer buffer = ByteBuffer.allocateDirect(abytes.length + 1);
							buffer.order(ByteOrder.nativeOrder());
							buffer.put(abytes);
							buffer.put((byte) 0);
							attribArray[Idx] = buffer;
						} else {
							attribArray[Idx] = null;
						}
					} else {
						attribArray[Idx] = null;
					}
					drawOrderArray[Idx] = g.getDrawOrder();
					if (drawOrderArray[Idx] < min) {
						min = drawOrderArray[Idx];
					}
					if (drawOrderArray[Idx] > max) {
						max = drawOrderArray[Idx];
					}
					Idx++;
				}
				pos++;
			}

			// The tracked range is committed before nativeUpdateGraphics runs, so it stays widened
			// even if that call throws.
			this.maxDrawOrder = max;
			this.minDrawOrder = min;
			this.nativeUpdateGraphics(nativeHandle, Arrays.copyOf(ids, Idx),
					Arrays.copyOf(symbolArray, Idx), Arrays.copyOf(geometryArray, Idx),
					Arrays.copyOf(infoTemplateArray, Idx), Arrays.copyOf(attribArray, Idx),
					Arrays.copyOf(drawOrderArray, Idx));
		} catch (Exception e) {
			Log.e("ArcGIS", "Failed to update graphics.", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Updates the {@link com.esri.core.geometry.Geometry} property of a
	 * {@link com.esri.core.map.Graphic} referenced by a UID.
	 * <p>
	 * To update other property of the graphic, you have to extract the graphic,
	 * update its property, and pass the graphic to the
	 * {@link #updateGraphic(int, Graphic)} method.
	 * </p>
	 * 
	 * @param uid
	 *          Unique ID (UID) referencing the graphic to update.
	 * @param geometry
	 *          {@link com.esri.core.geometry.Geometry}
	 * @see #moveGraphic(int, Point)
	 */
	public void updateGraphic(int uid, Geometry geometry) {
		this.nativeUpdateGraphicGeometry(nativeHandle, uid, geometry == null ? null
				: GeometryEngine.geometryToEsriShape(geometry));
	}

	/**
	 * Updates the symbol property of a {@link com.esri.core.map.Graphic}
	 * referenced by a UID.
	 * <p>
	 * To update other property of the graphic, you have to extract the graphic,
	 * update its property, and pass the graphic to the
	 * {@link #updateGraphic(int, Graphic)} method.
	 * </p>
	 * 
	 * @param uid
	 *          Unique ID (UID) referencing the graphic to update.
	 * @param symbol
	 *          {@link com.esri.core.symbol.Symbol}
	 */
	public void updateGraphic(int uid, Symbol symbol) {
		try {
			this.nativeUpdateGraphicSymbol(nativeHandle, uid, symbol == null ? null
					: symbol.toJson());
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Updates the key-value pair attributes property of the
	 * {@link com.esri.core.map.Graphic} referenced by a UID.
	 * <p>
	 * To update other property of the graphic, you have to extract the graphic,
	 * update its property, and pass the graphic to the
	 * {@link #updateGraphic(int, Graphic)} method.
	 * </p>
	 * 
	 * @param uid
	 *          Unique ID (UID) referencing the graphic to update.
	 * @param attribs
	 *          Map&lt;String, Object&gt;
	 */
	public void updateGraphic(int uid, Map<String, Object> attribs) {
		if (nativeHandle != 0) {
			this.nativeUpdateGraphicAttributes(nativeHandle, uid,
					JsonUtils.mapToJson(attribs));
		}
	}

	/**
	 * Updates the draw order value of the {@link com.esri.core.map.Graphic}
	 * referenced by UID.
	 * <p>
	 * To update other property of the graphic, you have to extract the graphic,
	 * update its property, and pass the graphic to the
	 * {@link #updateGraphic(int, Graphic)} method.
	 * </p>
	 * 
	 * @param uid
	 *          Unique ID (UID) referencing the graphic to update.
	 * @param drawOrder
	 *          The draw order property
	 */
	public void updateGraphic(int uid, int drawOrder) {
		if (nativeHandle != 0) {
			// A single UID and order go through the batch native call as one-element arrays.
			this.nativeUpdateGraphicsDrawOrder(nativeHandle, new int[] { uid },
					new int[] { drawOrder });
			updateDrawOrderRange(drawOrder);
		}
	}

	/**
	 * Updates the draw order value of {@link com.esri.core.map.Graphic} objects
	 * referenced by UIDs.
	 * <p>
	 * To update other property of the graphics, you have to extract the graphics,
	 * update their property, and pass the graphics to the
	 * {@link #updateGraphics(int[], Graphic[])} method.
	 * </p>
	 * 
	 * @param uids
	 *          An array of {@link com.esri.core.map.Graphic} UIDs that identify
	 *          each graphic to update.
	 * @param drawOrder
	 *          Draw order property
	 */
	public void updateGraphics(int[] uids, int drawOrder) {
		if (nativeHandle != 0 && uids != null && uids.length > 0) {
			// Every UID gets the same order, so the tracked range is widened only once.
			int[] drawOrderArray = new int[uids.length];
			for (int i = 0; i < uids.length; i++) {
				drawOrderArray[i] = drawOrder;
			}
			this.nativeUpdateGraphicsDrawOrder(nativeHandle, uids, drawOrderArray);
			updateDrawOrderRange(drawOrder);
		}
	}

	/**
	 * Updates the draw order value of {@link com.esri.core.map.Graphic} objects
	 * referenced by UID arrays.
	 * <p>
	 * To update other property of the graphics, you have to extract the graphics,
	 * update their property, and pass the graphics to the
	 * {@link #updateGraphics(int[], Graphic[])} method.
	 * </p>
	 * 
	 * @param uids
	 *          An array of {@link com.esri.core.map.Graphic} UIDs that identify
	 *          each graphic to update.
	 * @param drawOrders
	 *          An array of draw order properties
	 */
	public void updateGraphics(int[] uids, int[] drawOrders) {
		if (nativeHandle != 0) {
			this.nativeUpdateGraphicsDrawOrder(nativeHandle, uids, drawOrders);
			// Each supplied order widens the tracked range separately.
			for (int drawOrder : drawOrders) {
				updateDrawOrderRange(drawOrder);
			}
		}
	}

	/**
	 * Sets the visibility of the {@link com.esri.core.map.Graphic} referenced by
	 * a UID.
	 * 
	 * @param uid
	 *          Unique ID (UID) referencing the graphic to hide or display.
	 * @param visiblity
	 *          Visibility of the {@link com.esri.core.map.Graphic} instance.
	 */
	public void setGraphicVisible(int uid, boolean visiblity) {
		if (nativeHandle != 0) {
			this.nativeSetGraphicVisible(nativeHandle, uid, visiblity);
		}
	}

	/** @exclude */
	private Renderer renderer;

	/**
	 * Returns the renderer of the GraphicsLayer.
	 * 
	 * @return Renderer
	 * @see com.esri.core.renderer.SimpleRenderer
	 */
	public Renderer getRenderer() {
		try {
			// A renderer set through setRenderer is returned as that same Java object. Otherwise
			// the renderer is parsed from native JSON on every call and is not cached.
			if (nativeHandle != 0 && renderer == null) {
				JsonParser parser = JsonUtils.createParser(this.nativeGetRenderer(nativeHandle));
				if (parser != null) {
					return JsonUtils.parseRenderer(parser);
				}
				return null;
			} else {
				return renderer;
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Sets the renderer of the GraphicsLayer.
	 * 
	 * @param renderer
	 *          Renderer
	 * @see com.esri.core.renderer.SimpleRenderer
	 */
	public void setRenderer(Renderer renderer) {
		try {
			// The renderer is kept in Java even when there is no native handle, so getRenderer
			// still returns it.
			this.renderer = renderer;
			if (nativeHandle != 0) {
				// A null renderer is passed to native code as null JSON.
				String mRenderer = (renderer == null) ? null : renderer.toJson();
				this.nativeSetRenderer(nativeHandle, mRenderer);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns an array of Graphic IDs within a given box around a point.
	 * 
	 * @param x
	 *          The x-coordinate of the point.
	 * @param y
	 *          The y-coordinate of the point.
	 * @param tolerance
	 *          Screen pixel tolerance around the point.
	 * @return An array of graphic IDs, or null if the layer has no native
	 *         handle.
	 */
	public int[] getGraphicIDs(float x, float y, int tolerance) {
		// The shorter overload passes -1 as maxCount.
		return getGraphicIDs(x, y, tolerance, -1);
	}

	/**
	 * Returns an array of Graphic IDs within a given box around a point.
	 * 
	 * @param x
	 *          The x-coordinate of the point.
	 * @param y
	 *          The y-coordinate of the point.
	 * @param tolerance
	 *          Screen pixel tolerance around the point.
	 * @param maxCount
	 *          Max Count
	 * @return An array of graphic IDs, or null if the layer has no native
	 *         handle.
	 */
	public int[] getGraphicIDs(float x, float y, int tolerance, int maxCount) {
		// Returns null rather than an empty array when there is no native handle. The float
		// coordinates widen to double for the native call.
		if (nativeHandle == 0) {
			return null;
		}
		return this.nativeGetGraphicsAt(nativeHandle, x, y, tolerance, maxCount);
	}

	/**
	 * Creates a bitmap image of the given symbol.
	 * <p>
	 * The method must be called only after the GraphicsLayer is added to a
	 * mapview. Calling the method otherwise would throw
	 * UnsupportedOperationException.
	 * </p>
	 * 
	 * @param symbol
	 *          The symbol represented by the image.
	 * @param geometry
	 *          The geometry on which the image symbol is drawn.
	 * @param width
	 *          The width of the desired image.
	 * @param height
	 *          The height of the desired image.
	 * @param bkgdColor
	 *          The background color of the generated bitmap.
	 * @return The generated bitmap image.
	 * @see #createSymbolImages(Symbol[], Geometry[], int, int, int)
	 */
	@Deprecated
	public Bitmap createSymbolImage(Symbol symbol, Geometry geometry, int width,
			int height, int bkgdColor) {
		// Symbol images are drawn by the owning MapView, so the layer must already be added to
		// one.
		if (surface == null) {
			throw new UnsupportedOperationException(
					"The method is only supported on layers added to MapView.");
		}
		return surface.createSymbolSwatch(symbol, geometry, width, height, bkgdColor);
	}

	/**
	 * Creates bitmap images of the given symbols.
	 * <p>
	 * The method must be called only after the GraphicsLayer is added to a
	 * mapview. Calling the method otherwise would throw
	 * UnsupportedOperationException.
	 * </p>
	 * 
	 * @param graphics
	 *          The symbols represented by the images.
	 * @param reference
	 *          The geometries on which the image symbols are drawn.
	 * @param width
	 *          The width of the desired image.
	 * @param height
	 *          The height of the desired image.
	 * @param bkgdColor
	 *          The background color of the generated bitmaps.
	 * @return An array of generated bitmap images.
	 * @see #createSymbolImage(Symbol, Geometry, int, int, int)
	 */
	@Deprecated
	public Bitmap[] createSymbolImages(Symbol[] graphics, Geometry[] reference,
			int width, int height, int bkgdColor) {
		// Symbol images are drawn by the owning MapView, so the layer must already be added to
		// one.
		if (surface == null) {
			throw new UnsupportedOperationException(
					"The method is only supported on layers added to MapView.");
		}
		return surface.createSymbolSwatches(graphics, reference, width, height, bkgdColor);
	}

	/**
	 * Gets the minimum draw order in the layer.
	 * 
	 * @return The minimum draw order.
	 */
	public int getMinDrawOrder() {
		return minDrawOrder;
	}

	/**
	 * Gets the maximum draw order in the layer.
	 * 
	 * @return The maximum draw order.
	 */
	public int getMaxDrawOrder() {
		return maxDrawOrder;
	}

	/**
	 * Get a {@link com.esri.core.map.Graphic} draw order value.
	 * 
	 * @param uid
	 *          Unique identifier of a {@link com.esri.core.map.Graphic}.
	 * @return The draw order of a Graphic, or {@link #getMinDrawOrder()} if the
	 *         layer has no native handle.
	 */
	public int getDrawOrder(int uid) {
		// Without a handle this returns the tracked minimum, which is 0 unless it was widened.
		if (nativeHandle != 0) {
			return this.nativeGetDrawOrder(nativeHandle, uid);
		} else {
			return this.minDrawOrder;
		}
	}

	/**
	 * Brings a {@link com.esri.core.map.Graphic} to the front, above all other
	 * Graphics.
	 * 
	 * @param uid
	 *          Unique ID of a graphic that is sent to the top.
	 */
	public void bringToFront(int uid) {
		// Adds one to the tracked maximum so the graphic draws above every known order, for
		// example max 5 gives 6. At Integer.MAX_VALUE it reuses the value so that +1 cannot wrap
		// around to Integer.MIN_VALUE.
		updateGraphic(uid,
				maxDrawOrder == Integer.MAX_VALUE ? maxDrawOrder : maxDrawOrder + 1);
	}

	/**
	 * Sends a {@link com.esri.core.map.Graphic} to the back, below all other
	 * Graphics.
	 * 
	 * @param uid
	 *          Unique ID of a graphic that is sent to the back.
	 */
	public void sendToBack(int uid) {
		// Subtracts one from the tracked minimum, for example min -2 gives -3. At
		// Integer.MIN_VALUE it reuses the value so that -1 cannot wrap around to
		// Integer.MAX_VALUE.
		updateGraphic(uid,
				minDrawOrder == Integer.MIN_VALUE ? minDrawOrder : minDrawOrder - 1);
	}

	/**
	 * Clears all the selected {@link com.esri.core.map.Graphic} in the layer.
	 */
	public void clearSelection() {
		if (nativeHandle != 0) {
			this.nativeRemoveAllSelection(nativeHandle);
		}
	}

	/**
	 * Gets an array of currently selected {@link com.esri.core.map.Graphic}
	 * objects UIDs, sorted in ascending order.
	 * 
	 * @return An array of the current selected {@link com.esri.core.map.Graphic}
	 *         objects UIDs.
	 */
	public int[] getSelectionIDs() {
		if (nativeHandle != 0) {
			// The native array is sorted in place into ascending order, and a null result is
			// returned as is.
			int[] rv = this.nativeGetSelectionIDs(nativeHandle);
			if (rv != null) {
				Arrays.sort(rv);
			}
			return rv;
		} else {
			return null;
		}
	}

	/**
	 * Passes an array of {@link com.esri.core.map.Graphic} UIDs and a selection
	 * flag to the native selection.
	 * 
	 * @param uids
	 *          An array of {@link com.esri.core.map.Graphic} UIDs.
	 * @param selected
	 *          The selection flag.
	 */
	void setSelectionIDs(int[] uids, boolean selected) {
		// A null UID array is ignored.
		if (nativeHandle != 0 && uids != null) {
			this.nativeSetSelectionIDs(nativeHandle, uids, selected);
		}
	}

    /**
	 * Selects (or unselects) an array of graphics.
	 * <p>
	 * If set to selected state (true), the graphics are added to the selection
	 * list. Otherwise, the graphics are removed from the selection list.
	 * </p>
	 * 
	 * @param uids
	 *          An array of {@link com.esri.core.map.Graphic} objects UIDs that
	 *          contains the graphics that are added to or removed from the
	 *          selection list.
	 * @param selected
	 *          <code>True</code> if the graphics are added to the selection list,
	 *          <code>false</code> if they are removed from it.
	 */
	public void setSelectedGraphics(int[] uids, boolean selected) {
		// Selecting sends all UIDs in one native call. Unselecting makes one native call per UID.
		if (selected) {
			setSelectionIDs(uids, selected);
		} else if (nativeHandle != 0 && uids != null) {
			for (int uid : uids) {
				this.nativeUnselectGraphic(nativeHandle, uid);
			}
		}
	}

	/**
	 * Unselects a graphic.
	 * 
	 * @param uid
	 *          UID of {@link com.esri.core.map.Graphic} to unselect.
	 */
	void unselectGraphic(int uid) {
		if (nativeHandle != 0) {
			this.nativeUnselectGraphic(nativeHandle, uid);
		}
	}

	/**
	 * Returns graphics layer's Android color for the selected graphics.
	 * 
	 * @return Android color, such as by Color.RED.
	 * @see #setSelectionColor(int)
	 */
	public int getSelectionColor() {
		if (nativeHandle != 0) {
			// The native side stores ABGR, so it is converted to an Android ARGB color int.
			// Without a handle this returns 0, which is fully transparent black.
			return GraphicsUtil.abgrToColor(nativeGetSelectionColor(nativeHandle));
		} else {
			return 0;
		}
	}

	/**
	 * Sets graphics layer's selection color for the selected graphics.
	 * 
	 * @param color
	 *          Android color, such as Color.RED or Color.BLUE.
	 * @see #getSelectionColor()
	 * @see #setSelectionColorWidth(int)
	 */
	public void setSelectionColor(int color) {
		if (nativeHandle != 0) {
			// The Android ARGB color is converted to ABGR before it is stored natively.
			this.nativeSetSelectionColor(nativeHandle, GraphicsUtil.colorToAbgr(color));
		}
	}

	/**
	 * Sets the selection color width for the selected graphics.
	 * 
	 * @param width
	 *          Color width of the graphics
	 */
	public void setSelectionColorWidth(int width) {
		super.setRenderResolution(width);
	}

	/**
	 * Determines whether a graphic is selected or not.
	 * 
	 * @param uid
	 *          UID of the {@link com.esri.core.map.Graphic} to query to check
	 *          whether it is selected
	 */
	public boolean isGraphicSelected(int uid) {
		if (nativeHandle != 0) {
			return this.nativeIsGraphicSelected(nativeHandle, uid);
		} else {
			return false;
		}
	}

    /** @exclude */
	private void updateDrawOrderRange(int order) {
		// This only widens the range. For example, with a range of [0, 3], an order of -2 gives
		// [-2, 3] and an order of 1 leaves it unchanged.
		if (order < this.minDrawOrder) {
			this.minDrawOrder = order;
		}
		if (order > this.maxDrawOrder) {
			this.maxDrawOrder = order;
		}
	}

	/**
	 * @param graphic
	 *          Graphic
	 * 
	 * @return Create native pop-up info from Graphic in this layer.
	 */
	public PopupInfo createPopupInfo(Graphic graphic) {
		PopupInfo pi = new PopupInfo(graphic);
		// The pop-up inherits the layer's title and its scale range.
		pi.setTitle(this.getTitle());
		pi.setMaxScale(this.getMaxScale());
		pi.setMinScale(this.getMinScale());
		return pi;
	}

    /** @exclude */
	native long nativeCreateLayer(int renderingMode, int markerRotationMode);

    /** @exclude */
	native void nativeRemoveAll(long nativeHandle);


    /** @exclude */
	native int nativeGetDrawOrder(long nativeHandle, int uid);

    /** @exclude */
	native int nativeAddGraphic(long nativeHandle, String symbol,
			byte[] geometry, String infoTemplate, String attributes, int drawOrder);

    /** @exclude */
	native int[] nativeAddGraphics(long nativeHandle, ByteBuffer[] symbol,
			byte[][] geometry, ByteBuffer[] infoTemplate, ByteBuffer[] attribute,
			int[] darwOrder);

    /** @exclude */
	native int[] nativeGetGraphicsAt(long nativeHandle, double x, double y,
			int tolerance, int maxCount);

    /** @exclude */
	native int[] nativeGetGraphics(long nativeHandle);

    /** @exclude */
	native int[] nativeGetGraphicOIDs(long nativeHandle, String oidField);

    /** @exclude */
	native int nativeGetNumberOfGraphics(long nativeHandle);

    /** @exclude */
	native void nativeMoveGraphic(long nativeHandle, int uid, double x, double y);

    /** @exclude */
	native void nativeRemoveGraphicById(long nativeHandle, int uid);

    /** @exclude */
	native void nativeRemoveGraphicsById(long nativeHandle, int[] uids);

    /** @exclude */
	native void nativeUpdateGraphic(long nativeHandle, int uid, String symbol,
			byte[] geometry, String infoTemplate, String attributes, int drawOrder);

    /** @exclude */
	native void nativeUpdateGraphics(long nativeHandle, int[] uids,
			ByteBuffer[] symbol, byte[][] geometry, ByteBuffer[] infoTemplate,
			ByteBuffer[] attribute, int[] darwOrder);

    /** @exclude */
	native void nativeUpdateGraphicsDrawOrder(long nativeHandle, int[] uid,
			int[] drawOrder);

    /** @exclude */
	native void nativeUpdateGraphicGeometry(long nativeHandle, int uid,
			byte[] geometry);

    /** @exclude */
	native void nativeUpdateGraphicAttributes(long nativeHandle, int uid,
			String attribJson);

    /** @exclude */
	native void nativeUpdateGraphicInfoTemplate(long nativeHandle, int uid,
			String infoTemplateJson);

    /** @exclude */
	native void nativeUpdateGraphicSymbol(long nativeHandle, int uid,
			String symbolJson);

    /** @exclude */
	native void nativeSetGraphicVisible(long nativeHandle, int uid,
			boolean visible);

    /** @exclude */
	native String nativeGetSymbol(long nativeHandle, int uid);

    /** @exclude */
	native String nativeGetAttributes(long nativeHandle, int uid);

    /** @exclude */
	native String nativeGetInfoTemplate(long nativeHandle, int uid);

    /** @exclude */
	native byte[] nativeGetGeometry(long nativeHandle, int uid);

    /** @exclude */
	native boolean nativeSetRenderer(long nativeHandle, String renderer);

    /** @exclude */
	native byte[] nativeGetRenderer(long nativeHandle);

    /** @exclude */
	native void nativeInitialize(long nativeHandle, String fullExtentWKT,
			int wkid, double xmin, double ymin, double xmax, double ymax);

    /** @exclude */
	native int[] nativeGetSelectionIDs(long nativeHandle);

    /** @exclude */
	native boolean nativeSetSelectionIDs(long nativeHandle, int[] uids,
			boolean selected);

    /** @exclude */
	native boolean nativeRemoveAllSelection(long nativeHandle);

    /** @exclude */
	native boolean nativeUnselectGraphic(long nativeHandle, int uid);

    /** @exclude */
	native int nativeGetSelectionColor(long nativeHandle);

    /** @exclude */
	native void nativeSetSelectionColor(long nativeHandle, int color);

    /** @exclude */
	native boolean nativeIsGraphicSelected(long nativeHandle, int uid);
}
