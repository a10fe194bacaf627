package com.esri.android.map.ags;

import android.graphics.Color;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.popup.PopupLayer;
import com.esri.core.ags.LayerServiceCapabilities;
import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Geometry.Type;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.AuthenticatedUrl;
import com.esri.core.internal.io.handler.ServiceRequestHandler;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.ags.AddAttachmentTask;
import com.esri.core.internal.tasks.ags.ApplyEditsInput;
import com.esri.core.internal.tasks.ags.ApplyEditsTask;
import com.esri.core.internal.tasks.ags.AttachmentInput;
import com.esri.core.internal.tasks.ags.DeleteAttachmentsTask;
import com.esri.core.internal.tasks.ags.DynamicLayerParams;
import com.esri.core.internal.tasks.ags.LayerServiceInfoTask;
import com.esri.core.internal.tasks.ags.QueryAttachmentsTask;
import com.esri.core.internal.tasks.ags.query.LayerQueryInput;
import com.esri.core.internal.tasks.ags.query.QueryTask;
import com.esri.core.internal.util.DateUtils;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.internal.util.StringUtils;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.AttachmentInfo;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.DrawingInfo;
import com.esri.core.map.EditFieldsInfo;
import com.esri.core.map.EditInfo;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureEditResult;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureType;
import com.esri.core.map.FeatureUtil;
import com.esri.core.map.Field;
import com.esri.core.map.Graphic;
import com.esri.core.map.GraphicsUtil;
import com.esri.core.map.OwnershipBasedAccessControlForFeatures;
import com.esri.core.map.TimeAwareLayer;
import com.esri.core.map.TimeExtent;
import com.esri.core.map.TimeInfo;
import com.esri.core.map.popup.PopupFieldInfo;
import com.esri.core.map.popup.PopupInfo;
import com.esri.core.renderer.ClassBreaksRenderer;
import com.esri.core.renderer.Renderer;
import com.esri.core.renderer.SimpleRenderer;
import com.esri.core.renderer.UniqueValueRenderer;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.esri.core.symbol.Symbol;
import com.esri.core.tasks.SpatialRelationship;
import com.esri.core.tasks.ags.query.Query;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class represents a feature layer of an ArcGIS REST service or a
 * feature collection. The data in a feature layer is comprised of features
 * (point, line or polygon data with attributes), where each feature has its
 * own Id and geometry.
 */
public class ArcGISFeatureLayer extends GraphicsLayer implements
		PopupLayer, TimeAwareLayer {

	private static final String SERVICE_VERSION_10_0 = "10.0";
	/**
	 * Keep the FeatureSet in case it is used to create a feature collection.
	 * 
	 */
	volatile FeatureSet featureSet = null;

	/**
	 * Keep a reference of all the requests has been submitted.
	 * 
	 * 
	 */
	final transient ConcurrentLinkedQueue<WeakReference<Future<FeatureSet>>> pendingRequests = new ConcurrentLinkedQueue<WeakReference<Future<FeatureSet>>>();

	LayerServiceInfo layerInfo = null;
	Envelope fullExtentCache = null;
	
	/**
	 * This is the buffered envelope of the last on-demand query, not the view itself.
	 */
	Envelope lastRequestedExtent = null;
	
	//Default is false
	boolean lastQueryExceededLimit = false;
	
	//Default is false
	boolean requeryIfExceededLimit = false;
	
	//Default is 0.1
	double constraintFactor = 0.1;

	/**
	 * Mode for feature layer
	 * 
	 * 
	 */
	public static enum MODE {
		/*
		 * All features are queried once and kept in the layer.
		 */
		SNAPSHOT, /*
		 * Features within the buffered view extent are queried when the
		 * user zooms/pans the view.
		 */
		ONDEMAND, /*
		 * Data is not returned until explicitly requested when the user
		 * interacts with the map.
		 */
		SELECTION
	}

	public static enum SELECTION_METHOD {
		ADD, NEW, SUBTRACT
	}

	/**
	 * Options specified for creating a feature layer from service connection.
	 * 
	 * 
	 */
	public static class Options {
		public MODE mode = MODE.SNAPSHOT;
		public double maxAllowableOffset = 0;
		public String[] outFields = null;
	}

	/**
	 * Options specified for creating a feature layer from service connection.
	 * 
	 * 
	 */
	final Options options = new Options();

	/**
	 * Edit capabilities of the graphic
	 * 
	 * 
	 */
	public static class EditCapabilities {
		boolean creatable = true;
		boolean updatable = true;
		boolean deletable = true;

		/**
		 * Can you create/add this graphic to the layer?
		 */
		public boolean isCreate() {
			return creatable;
		}

		/**
		 * Can you update/edit this graphic in the layer?
		 */
		public boolean isUpdate() {
			return updatable;
		}

		/**
		 * Can you delete this graphic in the layer?
		 */
		public boolean isDelete() {
			return deletable;
		}
	}

	/**
	 * Current and default definition expressions.
	 */
	String definitionExpression = null;
	String defaultDefinitionExpression = null;

	/**
	 * Flag used to control if auto-refresh should happen when data is expired.
	 */
	volatile boolean autoRefreshOnExpiration = false;

	boolean table = false;

	boolean editable = false;

	boolean allowGeometryUpdates = true;

	/**
	 * Flag specifies if the layer is constructed from feature collection.
	 */
	final boolean featureCollection;

	/**
	 * Define the refresh interval in seconds.
	 */
	int expirationInterval = 0;

	Timer expirationTimer;

	/**
	 * Keep objectIdField
	 */
	volatile String objectIdField = "";

	/**
	 * Keep object IDs of selected graphics
	 */
	ArrayList<Integer> selectedObjectIds = new ArrayList<Integer>();

	/**
	 * Keep object IDs of graphics marked as persisting
	 */
	ArrayList<Integer> persistedObjectIds = new ArrayList<Integer>();

	/**
	 * List of OIDs of graphics marked as hidden
	 */
	ArrayList<Integer> hiddenObjectIds = new ArrayList<Integer>();

	EditFieldsInfo editFieldsInfo = null;

	OwnershipBasedAccessControlForFeatures ownershipAccessControl = null;

	private TimeExtent timeInterval;

	private boolean useAdvancedSymbols = false;

	static MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();

	/**
	 * -1 means initialization failed, 0 means not started or initializing, 1 means one of the two
	 * steps checked in checkInitialUpdate() has happened, and 2 means the layer is ready to query.
	 * refreshIfNeeded() does nothing until this reaches 2.
	 */
	final AtomicInteger initState = new AtomicInteger(0);

	class SnapshotRefresher implements Serializable {
		private static final long serialVersionUID = 1L;
		boolean needsRefresh = true;
		/**
		 * A feature collection is complete from the start because all its features are supplied
		 * locally. A service layer becomes complete only after its first successful query.
		 */
		AtomicBoolean completed = new AtomicBoolean(featureCollection);

		/**
		 * Always returns false. It starts the first full query once, then queries only again when
		 * doRefresh() is called directly, for example by refreshFeatures().
		 */
		public boolean shouldRefresh() {
			if (needsRefresh) {
				// Force the first query if not a feature collection.
				if (featureCollection)
					needsRefresh = false;
				else
					doRefresh(true);
			}
			return false;
		}

		public void doRefresh(boolean force) {
			if (featureCollection)
				return;
			// Cleared before the view check, so the cache counts as incomplete until the next full
			// query succeeds.
			completed.getAndSet(false);

			// Returns with needsRefresh still true, so the query is retried once the view has a
			// size and a native handle.
			if (!isViewReady())
				return;

			cancelPendingRequests();

			needsRefresh = false;

			// Execute query to refresh the layer.
			Query query = new Query();
			// Asks for every feature. prepareQuery() ANDs this with any definition expression, for
			// example "STATE='CA' AND 1=1".
			query.setWhere("1=1");

			executeQuery(prepareQuery(query), new FeatureSetCallback(null,
					null, false, completed, false, false), true);
		}
	}

	class OnDemandRefresher extends SnapshotRefresher {

		private static final long serialVersionUID = 1L;
		private Envelope lastEnvelope = null;

		OnDemandRefresher() {
			super();
		}

		@Override
		public boolean shouldRefresh() {
			// A query is skipped only when nothing is pending, the last buffered envelope still
			// covers the view, and the zoom has not jumped past constraintFactor. Every other case
			// re-queries, and a feature collection never queries.
			Envelope env = getLayerExtent();

			boolean result = false;

			if (featureCollection) {
				needsRefresh = false;
				result = true;
			} else if (!needsRefresh && lastEnvelope != null
					&& isEnvelopeCovered(lastEnvelope, env)
					&& !isZoomChanged(env)) {
				result = true;
			} else {
				doRefresh(true);
			}

			return result;
		}

		@Override
		public void doRefresh(boolean force) {
			if (featureCollection)
				return;

			Envelope env = getLayerExtent();

			// completed is cleared before the view checks. While data is out of date or in flight,
			// canQueryLocally() therefore sends queries to the server instead of the partial
			// cache.
			completed.getAndSet(false);

			// Cancel pending requests.
			cancelPendingRequests();

			// Pending requests are cancelled even when the view is not ready. needsRefresh stays
			// true in that case, so the next shouldRefresh() call retries.
			if (!isViewReady() || env == null || env.isEmpty())
				return;

			lastEnvelope = expandEnvelope(env);
			needsRefresh = false;
			// Remembered for isZoomChanged(), which compares later views against the size of this
			// buffered request.
			lastRequestedExtent = lastEnvelope;
			queryEnvelope(lastEnvelope, getSpatialReference());
		}

		private void queryEnvelope(Envelope extent, SpatialReference sr) {
			if (extent == null || extent.isEmpty()) {
				return;
			}

			Query query = new Query();
			query.setGeometry(extent);
			query.setInSpatialReference(sr);

			executeQuery(prepareQuery(query), new FeatureSetCallback(null,
					extent, false, completed, false, false), true);
		}

		private Envelope expandEnvelope(Envelope env) {
			// A factor of 1 or less queries exactly the view extent.
			if (env == null || env.isEmpty() || bufferFactor <= 1) {
				return env;
			}

			// Envelope remains centered around the current view
			Point center = env.getCenter();
			// The envelope is scaled about its center. For example, a 100 x 50 view with factor 3
			// becomes a 300 x 150 envelope with the same center.
			double relativeWidth = env.getWidth() * bufferFactor;
			double relativeHeight = env.getHeight() * bufferFactor;
			Envelope e = new Envelope(center, relativeWidth, relativeHeight);
			e.normalize();

			return e;
		}

		private boolean isEnvelopeCovered(Envelope envelope, Envelope env) {

			Envelope projectedFullEnv = getProjectedFullExtent();

			boolean result = false; 

			// Both the previously requested envelope and the current view must be non-empty.
			// Otherwise coverage is reported as false and a new query follows.
			if (envelope == null || envelope.isEmpty() || env == null
					|| env.isEmpty()) {
				return false;
			} else if ((envelope.getXMin() <= env.getXMin())
					&& (envelope.getXMax() >= env.getXMax())
					&& (envelope.getYMin() <= env.getYMin())
					&& (envelope.getYMax() >= env.getYMax())) {
				// The view is inside the last envelope, but that query was cut off by the server's
				// transfer limit. With requery enabled this forces a fresh query, so the truncated
				// result is replaced.
				if(requeryIfExceededLimit && lastQueryExceededLimit) {
					result = false; 
				} else {
					result = true;
				}
			} else if (projectedFullEnv != null && !projectedFullEnv.isEmpty()
					&& envelope.contains(projectedFullEnv)) {

				// the envelope already contains the full extent
				result = true;

			} else if (!lastQueryExceededLimit && projectedFullEnv != null
					&& !projectedFullEnv.isEmpty()) {
				// Reached only when the last envelope no longer contains the view and the last
				// query returned everything. If the envelope reaches past one side of the full
				// extent, nothing lies out there, so the view may cross that side of the envelope.
				// It still counts as covered if its other edges stay inside. Only the first side
				// that reaches past the full extent is tested.
				if (envelope.getXMin() < projectedFullEnv.getXMin()) {
					//Query anything beyond the west boundary.
					result = env.getXMax() > envelope.getXMin()
							&& env.getXMax() < envelope.getXMax()
							&& env.getYMin() > envelope.getYMin()
							&& env.getYMax() < envelope.getYMax();										
				} else if (envelope.getXMax() > projectedFullEnv.getXMax()) {
					//Query anything beyond the east boundary.
					result = env.getXMin() < envelope.getXMax()
							&& env.getXMin() > envelope.getXMin()
							&& env.getYMin() > envelope.getYMin()
							&& env.getYMax() < envelope.getYMax();
				} else if (envelope.getYMin() < projectedFullEnv.getYMin()) {
					//Query anything beyond the south boundary.
					result = env.getYMax() > envelope.getYMin()
							&& env.getYMax() < envelope.getYMax()
							&& env.getXMin() > envelope.getXMin()
							&& env.getXMax() < envelope.getXMax();
				} else if (envelope.getYMax() > projectedFullEnv.getYMax()) {
					//Query anything beyond the north boundary.
					result = env.getYMin() < envelope.getYMax()
							&& env.getYMin() > envelope.getYMin()									
							&& env.getXMin() > envelope.getXMin()
							&& env.getXMax() < envelope.getXMax();
				} 
			} 

			return result;
		}

		private boolean isZoomChanged(Envelope env) {
			if (lastRequestedExtent != null && !lastRequestedExtent.isEmpty()
					&& env != null && !env.isEmpty()) {
				// A strong zoom-in forces a new query even though the old envelope still covers
				// the view. For example, with a last request 300 units wide and a factor of 0.1,
				// any view narrower than 30 units triggers a refresh.
				if ((env.getWidth() < lastRequestedExtent.getWidth() * constraintFactor)
						|| (env.getHeight() < lastRequestedExtent.getHeight() * constraintFactor))
					return true;
			}
			return false;
		}
	}

	/**
	 * Dummy refresher for selection mode.
	 * 
	 * 
	 */
	class SelectionRefresher extends SnapshotRefresher {

		private static final long serialVersionUID = 1L;

		public SelectionRefresher() {
			super();
			needsRefresh = false;
		}

		@Override
		public void doRefresh(boolean force) {

		}

		@Override
		public boolean shouldRefresh() {
			return true;
		}
	}

	SnapshotRefresher refresher = null;

	/**
	 * Buffer factor of the extent queried in ONDEMAND mode, relative to the
	 * view extent. Default value is 3.
	 */
	double bufferFactor = 3;

	/**
	 * Routes a query result to one action. If selection is set the result is applied as a
	 * selection. Otherwise updateExisting replaces matching graphics, then addNew appends, and if
	 * neither is set the whole layer is synchronized. callbackOnly leaves the layer untouched and
	 * only forwards the result.
	 */
	class FeatureSetCallback implements CallbackListener<FeatureSet> {

		boolean valid = true;
		final CallbackListener<FeatureSet> callback;
		final Envelope envelope;
		final SELECTION_METHOD selection;
		final AtomicBoolean completedFlag;
		final boolean addNew;
		final boolean updateExisting;
		final boolean callbackOnly;

		FeatureSetCallback(CallbackListener<FeatureSet> callback,
				Envelope envelope, boolean addNew, AtomicBoolean completedFlag,
				boolean update, boolean cbonly) {
			this.callback = callback;
			this.envelope = envelope;
			this.selection = null;
			this.completedFlag = completedFlag;
			this.addNew = addNew;
			this.updateExisting = update;
			this.callbackOnly = cbonly;
		}

		FeatureSetCallback(CallbackListener<FeatureSet> callback,
				SELECTION_METHOD selection, AtomicBoolean completedFlag,
				boolean update, boolean cbonly) {
			this.callback = callback;
			this.envelope = null;
			this.selection = selection;
			this.completedFlag = completedFlag;
			this.addNew = false;
			this.updateExisting = update;
			this.callbackOnly = cbonly;
		}

		@Override
		public void onError(Throwable e) {
			Log.e("ArcGIS",
					"ArcGISFeatureLayer.FeatureSetCallback.onError",
					e);

			if (callback != null)
				callback.onError(e);
			else
				Log.e("ArcGIS", "FeatureSetCallback.onError", e);
		}

		public void handleResult(FeatureSet featureSet) {
			try {
				// A request cancelled through cancelPendingRequests() is interrupted. Its result
				// is then not applied to the layer and the completed flag is not set, but the
				// caller's callback still receives it.
				if (!Thread.currentThread().isInterrupted()) {
					lastQueryExceededLimit = featureSet != null && featureSet.isExceededTransferLimit();

					if (!callbackOnly) {
						if (selection != null) {
							applySelection(featureSet, selection);
						} else if (updateExisting) {
							updateExistingGraphics(featureSet == null ? null
									: featureSet.getGraphics());
						} else if (addNew) {
							addNewGraphics(featureSet == null ? null
									: featureSet.getGraphics());
						} else {
							applyFeatureSet(featureSet);
						}
					}

					// Set only after the features have been applied, so local queries never see a
					// half-filled cache.
					if (completedFlag != null) {
						completedFlag.getAndSet(true);
					}
				}
			} catch (Exception e) {
				onError(e);
			}

			// Runs after the layer update, or after onError on failure, so the caller sees the
			// layer already in its new state.
			if (callback != null) {
				callback.onCallback(featureSet);
			}
		}

		@Override
		public void onCallback(FeatureSet featureSet) {
			handleResult(featureSet);
		}
	}

	/**
	 * Instantiate a feature layer on the given service URL.
	 * 
	 * @param url
	 *            feature layer REST URL
	 * @param layerOption
	 *            Options to hold the loading options.
	 * 
	 */
	public ArcGISFeatureLayer(final String url, final Options layerOption) {
		super(false);
		this.featureCollection = false;

		this.setUrl(url);
		this.renderingMode = RenderingMode.STATIC;

		if (layerOption != null) {
			this.options.maxAllowableOffset = layerOption.maxAllowableOffset;
			this.options.mode = layerOption.mode;
			applyOutFields(layerOption.outFields);
		}

		initializeNative(true);
	}

	/**
	 * Instantiate a feature layer on the given service URL.
	 * 
	 * @param url
	 *            feature layer REST URL
	 * @param layerOption
	 *            Options to hold the loading options.
	 * @param credentials
	 *            credentials to access the secured ArcGIS Server services.
	 * 
	 */
	public ArcGISFeatureLayer(final String url, final Options layerOption,
			final UserCredentials credentials) {
		this(url, layerOption, credentials, false);
	}

	/**
	 * Instantiate a feature layer on the given service URL.
	 * 
	 * @param url
	 *            feature layer REST URL
	 * @param layerOption
	 *            Options to hold the loading options.
	 * @param credentials
	 *            feature layer credentials to access the secured ArcGIS Server
	 *            services.
	 * @param useAdvancedSymbols
	 *            true will turn on the 2D Advanced rendering for this
	 *            feature layer.
	 * 
	 */
	public ArcGISFeatureLayer(final String url, final Options layerOption,
			final UserCredentials credentials, final boolean useAdvancedSymbols) {
		this(url, layerOption, credentials, useAdvancedSymbols,
				RenderingMode.STATIC);
	}

	/**
	 * Instantiate a feature layer on the given service URL.
	 * 
	 * @param url
	 *            feature layer REST URL
	 * @param layerOption
	 *            Options to hold the loading options.
	 * @param credentials
	 *            feature layer credentials to access the secured ArcGIS Server
	 *            services.
	 * @param useAdvancedSymbols
	 *            true will turn on the 2D Advanced rendering for this
	 *            feature layer.
	 * @param rmode
	 *            the rendering mode for the feature layer
	 */
	public ArcGISFeatureLayer(final String url, final Options layerOption,
			final UserCredentials credentials,
			final boolean useAdvancedSymbols, RenderingMode rmode) {
		super(false);
		this.useAdvancedSymbols = useAdvancedSymbols;
		this.featureCollection = false;
		this.renderingMode = rmode;

		this.setUrl(url);

		if (layerOption != null) {
			this.options.maxAllowableOffset = layerOption.maxAllowableOffset;
			this.options.mode = layerOption.mode;
			applyOutFields(layerOption.outFields);
		}
		setCredentials(credentials);

		initializeNative(true);
	}

	/**
	 * Instantiate a feature layer on the given service URL.
	 * 
	 * @param url
	 *            feature layer REST URL
	 * @param mode
	 *            feature layer MODE.
	 */
	public ArcGISFeatureLayer(final String url, final MODE mode) {
		this(url, null, mode, true);
	}

	private LayerServiceInfo layerDefinition = null;;

	/**
	 * Instantiate a feature layer on the given service URL.
	 * 
	 * @param url
	 *            feature layer REST URL
	 * @param layerDef
	 *            a json string to construct a LayerServiceInfo object for
	 *            overriding its properties: definitionExpression,
	 *            drawingInfo, minScale, maxScale.
	 * @param mode
	 *            feature layer MODE.
	 */
	public ArcGISFeatureLayer(final String url, final String layerDef,
			final MODE mode) {
		this(url, layerDef, mode, true);
	}

	/**
	 * Instantiate a feature layer on the given service URL.
	 * 
	 * @param url
	 *            feature layer REST URL
	 * @param layerDef
	 *            a json string to construct a LayerServiceInfo object for
	 *            overriding its properties: definitionExpression,
	 *            drawingInfo, minScale, maxScale.
	 * @param mode
	 *            feature layer MODE.
	 * @param initLayer
	 *            true will start layer initialization immediately.
	 */
	public ArcGISFeatureLayer(final String url, final String layerDef,
			final MODE mode, final boolean initLayer) {
		this(url, layerDef, mode, initLayer, null, false);
	}

	/**
	 * Instantiate a feature layer on the given service URL.
	 * 
	 * @param url
	 *            feature layer REST URL
	 * @param layerDef
	 *            a json string to construct a LayerServiceInfo object for
	 *            overriding its properties: definitionExpression,
	 *            drawingInfo, minScale, maxScale.
	 * @param mode
	 *            feature layer MODE.
	 * @param initLayer
	 *            true will start layer initialization immediately.
	 * @param credentials
	 *            feature layer credentials to access the secured ArcGIS Server
	 *            services.
	 */
	public ArcGISFeatureLayer(final String url, final String layerDef,
			final MODE mode, final boolean initLayer,
			final UserCredentials credentials) {
		this(url, layerDef, mode, initLayer, credentials, false);
	}

	/**
	 * Instantiate a feature layer on the given service URL.
	 * 
	 * @param url
	 *            feature layer REST URL
	 * @param layerDef
	 *            a json string to construct a LayerServiceInfo object for
	 *            overriding its properties: definitionExpression,
	 *            drawingInfo, minScale, maxScale.
	 * @param mode
	 *            feature layer MODE.
	 * @param initLayer
	 *            true will start layer initialization immediately.
	 * @param credentials
	 *            feature layer credentials to access the secured ArcGIS Server
	 *            services.
	 * @param useAdvancedSymbols
	 *            true will turn on the 2D Advanced rendering for this
	 *            feature layer.
	 */
	public ArcGISFeatureLayer(final String url, final String layerDef,
			final MODE mode, final boolean initLayer,
			final UserCredentials credentials,
			final boolean useAdvancedSymbols) {
		this(url, layerDef, mode, initLayer, credentials, useAdvancedSymbols,
				RenderingMode.STATIC);
	}

	/**
	 * Instantiate a feature layer on the given service URL.
	 * 
	 * @param url
	 *            feature layer REST URL
	 * @param layerDef
	 *            a json string to construct a LayerServiceInfo object for
	 *            overriding its properties: definitionExpression,
	 *            drawingInfo, minScale, maxScale.
	 * @param mode
	 *            feature layer MODE.
	 * @param initLayer
	 *            true will start layer initialization immediately.
	 * @param credentials
	 *            feature layer credentials to access the secured ArcGIS Server
	 *            services.
	 * @param useAdvancedSymbols
	 *            true will turn on the 2D Advanced rendering for this
	 *            feature layer.
	 * @param rmode
	 *            the rendering mode for the feature layer
	 */
	public ArcGISFeatureLayer(final String url, final String layerDef,
			final MODE mode, final boolean initLayer,
			final UserCredentials credentials,
			final boolean useAdvancedSymbols, RenderingMode rmode) {
		super(false);
		this.featureCollection = false;
		this.useAdvancedSymbols = useAdvancedSymbols;

		this.setUrl(url);

		this.options.mode = mode;
		this.renderingMode = rmode;
		this.credentials = credentials;

		try {
			if (layerDef != null) {
				layerDefinition = LayerServiceInfo.fromJson(JsonUtils
						.createParser(layerDef));
			}

			initializeNative(initLayer);

		} catch (Exception e) {
			initState.set(-1);

			Log.e("ArcGIS",
					"Failed to initialize the ArcGISFeatureLayer.",
					e);

			if (e instanceof EsriSecurityException) {
				changeStatus(OnStatusChangedListener.STATUS
						.fromInt(((EsriSecurityException) e).getCode()));
			} else {
				changeStatus(OnStatusChangedListener.STATUS
						.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED_ARCGIS_FEATURE_LAYER));
			}
		}
	}

	/**
	 * Instantiate a feature layer on the given service URL.
	 * 
	 * @param url
	 *            feature layer REST URL
	 * @param mode
	 *            feature layer MODE.
	 * @param credentials
	 *            credentials to access the secured ArcGIS Server services.
	 */
	public ArcGISFeatureLayer(final String url, final MODE mode,
			final UserCredentials credentials) {
		super(false);
		this.featureCollection = false;

		this.setUrl(url);

		this.options.mode = mode;
		this.renderingMode = RenderingMode.STATIC;
		setCredentials(credentials);

		initializeNative(true);
	}

	/**
	 * Construct a feature layer based on the definition and feature collection.
	 * 
	 * @param layerDef
	 *            a json string with layer definition information to construct a
	 *            LayerServiceInfo object
	 * @param featureCollection
	 *            feature collection data
	 * @param layerOption
	 *            Options to hold the loading options.
	 */
	public ArcGISFeatureLayer(final String layerDef,
			final FeatureSet featureCollection, final Options layerOption) {
		this(layerDef, null, featureCollection, layerOption, true);
	}

	/**
	 * Construct a feature layer based on the definition and feature collection.
	 * 
	 * @param layerDef
	 *            a json string with layer definition information to construct a
	 *            LayerServiceInfo object
	 * @param layerDefOverrides
	 *            a json string used to override the properties of the layer
	 *            definition if they exist.
	 * @param featureCollection
	 *            feature collection data
	 * @param layerOption
	 *            Options to hold the loading options.
	 * @param initLayer
	 *            true will start layer initialization immediately.
	 */
	public ArcGISFeatureLayer(final String layerDef,
			final String layerDefOverrides, final FeatureSet featureCollection,
			final Options layerOption, final boolean initLayer) {
		super(false);
		this.featureCollection = true;
		this.renderingMode = RenderingMode.STATIC;

		this.featureSet = featureCollection;

		if (layerOption != null) {
			this.options.maxAllowableOffset = layerOption.maxAllowableOffset;
			this.options.mode = layerOption.mode;
			applyOutFields(layerOption.outFields);
		}

		try {
			if (layerDef != null) {
				this.layerInfo = LayerServiceInfo.fromJson(JsonUtils
						.createParser(layerDef));
			}

			if (layerDefOverrides != null) {
				this.layerInfo = LayerServiceInfo.fromJson(JsonUtils
						.createParser(layerDefOverrides), this.layerInfo);
			}

			initializeNative(initLayer);

		} catch (Exception e) {
			initState.set(-1);

			Log.e("ArcGIS",
					"Failed to initialize the ArcGISFeatureLayer.",
					e);

			if (e instanceof EsriSecurityException) {
				changeStatus(OnStatusChangedListener.STATUS
						.fromInt(((EsriSecurityException) e).getCode()));
			} else {
				changeStatus(OnStatusChangedListener.STATUS
						.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED_ARCGIS_FEATURE_LAYER));
			}
		}
	}

	/**
	 * A native handle is created at most once. Initialization runs on the service executor, and a
	 * rejected submission leaves the layer uninitialized without a status change.
	 */
	private void initializeNative(boolean initialize) {
		if (nativeHandle == 0) {
			nativeHandle = create();
		}

		if (nativeHandle != 0) {
			if (initialize) {
				try {
					getServiceExecutor().submit(new Runnable() {
						@Override
						public void run() {
							initLayer();
						}
					});
				} catch (RejectedExecutionException e) {
					return;
				}
			}
		} else {
			// With no native handle, the layer reports an initialization failure status.
			changeStatus(OnStatusChangedListener.STATUS
					.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED_ARCGIS_FEATURE_LAYER));
		}
	}

	@Override
	protected void initLayer() {

		// Change the init state to initializing.
		initState.compareAndSet(-1, 0);

		// Fetch all image symbols if any.
		fetchPictureSymbols();

		try {
			if (useAdvancedSymbols) {
				DynamicLayerParams infoParams = new DynamicLayerParams();
				infoParams.setReturnAdvancedSymbols(true);
				// A feature collection keeps the layerInfo parsed in its constructor. Service
				// layers fetch it from the URL here.
				this.layerInfo = featureCollection ? this.layerInfo : loadServiceInfo(new LayerServiceInfoTask(
						infoParams, this.getUrl(), this.credentials));
			} else {
				this.layerInfo = featureCollection ? this.layerInfo : loadServiceInfo(new LayerServiceInfoTask(
						this.getUrl(), this.credentials));
			}

			if (layerInfo == null) {
				throw new Exception("Failed to retrieve layer info.");
			}

			// The overrides from the constructor's layerDef are applied once and then released. A
			// drawingInfo override replaces only the renderer when the service already has
			// drawingInfo.
			if (layerDefinition != null) {
				if (layerDefinition.getDefinitionExpression() != null) {
					this.setDefinitionExpression(layerDefinition
							.getDefinitionExpression());
				}

				if (layerDefinition.getDrawingInfo() != null) {
					if (layerInfo.getDrawingInfo() == null)
						layerInfo.setDrawingInfo(layerDefinition
								.getDrawingInfo());
					else
						layerInfo
								.getDrawingInfo()
								.setRenderer(
										layerDefinition.getDrawingInfo()
												.getRenderer());
				}

				// Zero or negative scales in the override mean "not set" and keep the service
				// values.
				if (layerDefinition.getMinScale() > 0)
					layerInfo.setMinScale(layerDefinition.getMinScale());
				if (layerDefinition.getMaxScale() > 0)
					layerInfo.setMaxScale(layerDefinition.getMaxScale());

				layerDefinition = null;
			}

			if (layerInfo.getDrawingInfo() != null) {
				syncRendererFields(layerInfo.getDrawingInfo().getRenderer(),
						layerInfo.getFields());
			}

			// Set layer display name.
			if (getName() == null || getName().length() < 1)
				setName(layerInfo.getName());

			// Init min/max scales if needed
			initializeMinMaxScale(layerInfo.getMinScale(),
					layerInfo.getMaxScale());

			objectIdField = layerInfo == null ? "" : layerInfo
					.getObjectIdField();

			// The outFields are re-applied now that the OID field is known, so the OID field gets
			// appended to the list.
			if (options.outFields != null && objectIdField != null
					&& objectIdField.length() > 0) {
				applyOutFields(options.outFields);
			}

			// Check layer extent.
			MapGeometry mapExtent = layerInfo.getExtent();

			// Cannot find extent try to get from feature collection.
			if (layerInfo.getExtent() == null && featureSet != null) {
				Graphic[] features = featureSet.getGraphics();
				if (features != null && features.length > 0) {
					SpatialReference sr = GraphicsUtil.getSpatialReference(features[0]);
					if (sr != null) {
						mapExtent = new MapGeometry(new Envelope(), sr);
						layerInfo.setExtent(mapExtent);
					}
				}
			}

			if (mapExtent != null) {
				setFullExtent((Envelope) mapExtent.getGeometry());
				this.setDefaultSpatialReference(mapExtent.getSpatialReference());
			}

			this.defaultDefinitionExpression = layerInfo
					.getDefinitionExpression();
			DrawingInfo drawingInfo = layerInfo.getDrawingInfo();

			if (drawingInfo != null && getRenderer() == null) {
				setRenderer(drawingInfo.getRenderer());
			}

			// Generate Templates based on the renderer in the layerInfo.
			generateTemplates();

			Type geometryType = layerInfo.getGeometryType();

			allowGeometryUpdates = layerInfo.isAllowGeometryUpdates();

			if (layerInfo.getType() != null) {
				table = "table".equalsIgnoreCase(layerInfo.getType());
			}
			editFieldsInfo = layerInfo.getEditFieldsInfo();
			ownershipAccessControl = layerInfo
					.getOwnershipBasedAccessControlForFeatures();

			// Apply the capabilities string from the service info if available.
			if (this.serviceInfo != null && this.serviceInfo instanceof String) {
				this.layerInfo.setCapabilities((String) this.serviceInfo);
			}

			if (layerInfo.getCapabilities() != null) {
				editable = layerInfo.getCapabilities().isEditingSupported();

				// Feature collections are never editable, whatever the capabilities say.
				if (editable && featureCollection) {
					editable = false;
				}
			}

			// Construct a default renderer if needed.
			SimpleLineSymbol outlineSym;
			if (getRenderer() == null) {
				if (Type.POLYGON == geometryType) {
					// 100 << 24 gives alpha 100 of 255 with RGB 0, a translucent black fill.
					SimpleFillSymbol fillSym2 = new SimpleFillSymbol(
							100 << 24);
					outlineSym = new SimpleLineSymbol(Color.BLACK, 2);
					fillSym2.setOutline(outlineSym);
					setRenderer(new SimpleRenderer(fillSym2));
				} else if (Type.POLYLINE == geometryType) {
					SimpleLineSymbol markerSym3 = new SimpleLineSymbol(
							Color.RED, 1);
					setRenderer(new SimpleRenderer(markerSym3));
				} else if (Type.POINT == geometryType) {
					SimpleMarkerSymbol markerSim = new SimpleMarkerSymbol(
							Color.BLUE, 5, SimpleMarkerSymbol.STYLE.SQUARE);
					setRenderer(new SimpleRenderer(markerSim));
				}
			}

			// Apply feature collection on map.
			if (featureCollection && featureSet != null) {
				if (featureSet.getSpatialReference() != null
						&& this.getSpatialReference() != null
						&& !JsonUtils.sameSpatialReference(featureSet
								.getSpatialReference(), this
								.getSpatialReference())) {
					throw new UnsupportedOperationException(
							"The Feature collection need to be projected.");
				}
				applyFeatureSet(featureSet);
				updateGraphicsVisibility();

				// Clear the FeatureSet to release the memory.
				featureSet = null;
			}

			// The refresher exists only after a successful initialization. Code that reads
			// refresher checks isInitialized() or refresher for null first.
			switch (options.mode) {
			case SNAPSHOT:
				refresher = new SnapshotRefresher();
				break;
			case ONDEMAND:
				refresher = new OnDemandRefresher();
				break;
			case SELECTION:
				refresher = new SelectionRefresher();
				break;
			}

			// Counts as one of the two events that checkInitialUpdate() waits for before the first
			// query.
			super.initLayer();

			checkInitialUpdate();

		} catch (InterruptedException e) {

			Log.i("ArcGIS", "The operation is cancelled.");

		} catch (Exception e) {
			initState.set(-1);

			Log.e("ArcGIS",
					"Failed to initialize the ArcGISFeatureLayer.",
					e);

			if (e instanceof EsriSecurityException) {
				changeStatus(OnStatusChangedListener.STATUS
						.fromInt(((EsriSecurityException) e).getCode()));
			} else {
				changeStatus(OnStatusChangedListener.STATUS
						.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED_ARCGIS_FEATURE_LAYER));
			}
		}
	}

	// Retrieve all images contained in the feature collection.
	private void fetchPictureSymbols() {
		// Picture symbols in a feature collection are loaded before the layer draws. An image that
		// fails to load leaves its symbol without a drawable.
		if (featureSet != null) {
			Graphic[] features = featureSet.getGraphics();

			// Fetch all image symbols if any.
			for (Graphic g : features) {
				Symbol s = g.getSymbol();
				if (s instanceof PictureMarkerSymbol) {
					PictureMarkerSymbol p = (PictureMarkerSymbol) s;
					if ((p.getDrawable() == null) && (p.getUrl() != null)) {
						try {
							p.fetchDrawable();
						} catch (IOException e) {
							// skip these failures
						}
					}
				}
			}
		}
	}

	/**
	 * @return retrieved LayerServiceInfo during initialization
	 */
	public LayerServiceInfo getLayerServiceInfo() {
		return layerInfo;
	}

	// Implementation of PopupLayer interface
	@Override
	public boolean isPopupEditable(Feature popupFeature) {
		if (this.getPopupInfo() != null && this.getCapabilities() != null
				&& !featureCollection) {

			// 1: check if feature layer supports editing
			// 2: check edit capability based on feature's attributes
			// or EditFieldsInfo
			LayerServiceCapabilities layerCap = this.getCapabilities();
			boolean isPopupEditable = true;

			// the feature layer editing is not supported
			if (!layerCap.isEditingSupported()) {
				return false;
			} else if (!layerCap.isUpdateSupported()
					&& (layerCap.isCreateSupported() || layerCap
							.isDeleteSupported())) {
				// no update permission to edit
				return false;
			}
			// check edit permission based on feature attributes and
			// EditFieldsInfo
			else if (popupFeature != null
					&& layerInfo
							.getOwnershipBasedAccessControlForFeatures() != null) {
				String userName = (credentials == null) ? null : credentials
						.getUserName();
				String creator = null;
				if (!layerInfo.getOwnershipBasedAccessControlForFeatures()
						.isAllowOthersToUpdate()) {
					EditFieldsInfo editorTrackingInfo = layerInfo
							.getEditFieldsInfo();
					if (editorTrackingInfo != null) {
						creator = (String) popupFeature
								.getAttributeValue(editorTrackingInfo
										.getCreatorField());
					}
					isPopupEditable = isSameOwner(userName, creator);
				}
			}
			return isPopupEditable;
		}

		// no editable layer rules
		return false;
	}

	/**
	 * check if the username is same as creator or creator is empty
	 */
	private boolean isSameOwner(String userName, String creator) {
		// True only when creator is non-null and either empty or equal to userName. A null creator
		// always gives false.
		boolean sameOwnership = false;
		boolean isCreatorEmpty = (creator != null && creator.length() == 0) ? true
				: false;
		if (creator != null
				&& (isCreatorEmpty || creator == null || creator
						.equals(userName))) {
			sameOwnership = true;
		}
		return sameOwnership;
	}

	@Override
	public boolean isPopupDeletable(Feature popupFeature) {
		if (this.getPopupInfo() != null && this.getCapabilities() != null
				&& !featureCollection) {
			// 1: check if feature layer supports editing
			// 2: check edit capability based on feature's attributes
			// or EditFieldsInfo
			LayerServiceCapabilities layerCap = layerInfo.getCapabilities();
			boolean isPopupDeletable = true;

			// the feature layer editing is not supported
			if (!layerCap.isEditingSupported()) {
				return false;
			} else if (!layerCap.isDeleteSupported()
					&& (layerCap.isCreateSupported() || layerCap
							.isUpdateSupported())) {
				// no deletable permission to edit
				return false;
			}
			// check edit permission based on feature attributes and
			// EditFieldsInfo
			else if (popupFeature != null
					&& layerInfo
							.getOwnershipBasedAccessControlForFeatures() != null) {
				String userName = (credentials == null) ? null : credentials
						.getUserName();
				String creator = null;
				if (!layerInfo.getOwnershipBasedAccessControlForFeatures()
						.isAllowOthersToDelete()) {
					EditFieldsInfo editorTrackingInfo = layerInfo
							.getEditFieldsInfo();
					if (editorTrackingInfo != null) {
						creator = (String) popupFeature
								.getAttributeValue(editorTrackingInfo
										.getCreatorField());
					}
					isPopupDeletable = isSameOwner(userName, creator);
				}
			}
			return isPopupDeletable;
		}

		// no editable layer rules
		return false;
	}

	@Override
	public boolean isPopupAllowGeometryUpdate(Feature popupFeature) {
		// return layer's default allowGeometryUpdates property.
		return isAllowGeometryUpdates();
	}

	/**
	 * Templates are generated only when the service defined neither templates nor subtypes. A
	 * simple renderer yields one template with no prototype attributes, a unique value renderer
	 * yields types, and a class breaks renderer yields one template list.
	 */
	private void generateTemplates() {
		Renderer renderer = getRenderer();

		if (layerInfo == null || renderer == null) {
			return;
		} else if (layerInfo.getTemplates() != null
				&& !layerInfo.getTemplates().isEmpty()) {
			return;
		} else if (layerInfo.getSubTypes() != null
				&& layerInfo.getSubTypes().length > 0) {
			return;
		}

		if (renderer instanceof SimpleRenderer) {
			SimpleRenderer simple = (SimpleRenderer) renderer;
			FeatureTemplate template = new FeatureTemplate(
					simple.getLabel() == null ? "" : simple.getLabel(),
					simple.getDescription() == null ? "" : simple
							.getDescription(),
					new HashMap<String, Object>(),
					JsonUtils.toDrawingTool(layerInfo.getGeometryType()));
			layerInfo.setTemplates(Arrays
					.asList(new FeatureTemplate[] { template }));
		} else if (renderer instanceof UniqueValueRenderer) {
			UniqueValueRenderer unique = (UniqueValueRenderer) renderer;
			FeatureType[] types = unique.toTypes(layerInfo.getFields(),
					layerInfo.getGeometryType());
			if (types != null) {
				layerInfo.setSubTypes(types);
			}
		} else if (renderer instanceof ClassBreaksRenderer) {
			ClassBreaksRenderer breaks = (ClassBreaksRenderer) renderer;
			List<FeatureTemplate> ftemplates = breaks
					.toTemplates(layerInfo.getGeometryType());
			if (ftemplates != null) {
				layerInfo.setTemplates(ftemplates);
			}
		}
	}

	/**
	 * @return layer definition filter
	 */
	public String getDefinitionExpression() {
		return definitionExpression;
	}

	/**
	 * Definition expression is used to control which features are created in
	 * the FeatureLayer. The value of the definition expression should be a SQL
	 * where clause on the layer attributes, e.g. CITY = 'Seattle'.
	 * 
	 * @param expr
	 *            filter to apply on the layer
	 */
	public void setDefinitionExpression(String expr) {

		// A new value is always stored, even when it is not equal to the old one only by
		// reference. A re-query starts only for a real change after initialization. If a refresh
		// is already pending, that refresh picks up the value through prepareQuery().
		if (this.definitionExpression != expr) {
			String oldExpr = this.definitionExpression;
			this.definitionExpression = expr;

			if (isInitialized() && !refresher.needsRefresh
					&& ((expr != null && !expr.equals(oldExpr)) || (expr == null && oldExpr != null))) {
				refresher.needsRefresh = true;
				this.refreshIfNeeded();
			}
		}
	}

	public String getDefaultDefinitionExpression() {
		return defaultDefinitionExpression;
	}

	/**
	 * Returns the Symbol that is used to represent selected features.
	 * 
	 */
	public Symbol getSelectionSymbol() {
		Symbol symbol = null;

		if (nativeHandle != 0) {
			String json = nativeGetSelectionSymbol(nativeHandle);

			if (json != null) {
				try {
					symbol = JsonUtils.parseSymbol(JsonUtils
							.createParser(json));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}

		return symbol;
	}

	/**
	 * Set the Symbol for the layer to represent selected features.
	 * 
	 * @param sms
	 *            the symbol to be used to represent selected features
	 */
	public void setSelectionSymbol(Symbol sms) {
		try {
			if (nativeHandle != 0) {
				nativeSetSelectionSymbol(nativeHandle,
						sms == null ? null : sms.toJson());
			}
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Getting the map view extent to buffer extent factor.
	 * @return the buffer extent factor
	 */
	public double getBufferFactor() {
		return this.bufferFactor;
	}
	
	/**
	 * Setting the map view extent to buffer extent factor.
	 * @param factor the buffer factor between map view extent and buffer extent
	 */
	public void setBufferFactor(double factor) {
		this.bufferFactor = factor;
	}
	/**
	 * @return the mode
	 */
	public MODE getMode() {
		return options.mode;
	}

	/**
	 * Get all the fields of this layer.
	 * 
	 */
	public Field[] getFields() {
		return layerInfo != null ? layerInfo.getFields() : null;
	}

	/**
	 * @param name
	 *            get the field information for the given field name. null will
	 *            be returned if there isn't a field for the given name.
	 * @return field information for the given field name
	 */
	public Field getField(String name) {
		return layerInfo != null ? layerInfo.getField(name) : null;
	}

	/**
	 * @return True - if auto-refresh on expiration is enabled; otherwise false
	 */
	public boolean isAutoRefreshOnExpiration() {
		return this.autoRefreshOnExpiration;
	}

	/**
	 * Enable/Disable auto-refresh option on expiration of data.
	 * 
	 * @param value
	 *            enable value
	 */
	public void setAutoRefreshOnExpiration(boolean value) {
		if (featureCollection) {
			throw new UnsupportedOperationException(
					"The operation is not supported for feature collection.");
		}
		this.autoRefreshOnExpiration = value;
	}

	/**
	 * @return return refresh interval value (in seconds)
	 */
	public int getExpirationInterval() {
		return this.expirationInterval;
	}

	/**
	 * Set expiry interval for refreshing data.
	 * 
	 * @param value
	 *            interval (in seconds)
	 */
	public void setExpirationInterval(int value) {
		if (featureCollection) {
			throw new UnsupportedOperationException(
					"The operation is not supported for feature collection.");
		}
		expirationInterval = value;

		// Any earlier timer is cancelled first, so at most one timer from this method runs. A
		// value of 0 or less just stops expiration.
		if (expirationTimer != null) {
			expirationTimer.cancel();
		}

		if (expirationInterval > 0) {
			// The interval is in seconds and the timer takes milliseconds. For example, 30 gives a
			// first run after 30000 ms and then one every 30000 ms.
			expirationTimer = new Timer(false);
			expirationTimer.scheduleAtFixedRate(new TimerTask() {

				@Override
				public void run() {
					Log.i("ArcGIS", "Features expired.");
					refreshFeatures(isAutoRefreshOnExpiration());
				}
			}, expirationInterval * 1000, expirationInterval * 1000);
		}
	}

	/**
	 * Synchronize graphics with the features.
	 * 
	 * @param featureSet
	 *            the features to apply
	 */
	void applyFeatureSet(FeatureSet featureSet) {
		// The map is built before any change, so its graphic IDs refer to the layer as it was when
		// the result arrived.
		Map<Integer, Integer> objectIdToGraphicIdMap = getObjectIdToGraphicIdMap();

		if (featureSet != null && featureSet.getGraphics() != null
				&& featureSet.getGraphics().length > 0) {

			Map<Integer, Graphic> newGraphicsMap = FeatureUtil
					.getGraphicMap(
							featureSet,
							featureSet.getObjectIdFieldName() == null ? objectIdField
									: featureSet.getObjectIdFieldName());

			// update graphics currently on the map
			List<Integer> uidList = new ArrayList<Integer>();
			List<Graphic> addList = new ArrayList<Graphic>();
			List<Integer> removeList = new ArrayList<Integer>();

			for (Integer objId : objectIdToGraphicIdMap.keySet()) {
				if (newGraphicsMap.containsKey(objId)) {
					uidList.add(objectIdToGraphicIdMap.get(objId));
					addList.add(newGraphicsMap.remove(objId));
				} else if (objId.intValue() >= 0) {// an OID < 0 is a sign of
													// newly added graphic
					// unless this graphic was selected or persisted locally,
					// mark it for removal -
					// the graphic was likely removed by another user.
					if ((!selectedObjectIds.contains(objId))
							&& (!persistedObjectIds.contains(objId))) {
						removeList.add(objectIdToGraphicIdMap.get(objId));
					}
				}
			}

			// The order is fixed: update matched graphics in place, remove stale ones, add the
			// rest, then re-hide. Matched entries were removed from newGraphicsMap in the loop, so
			// only unseen features are added.
			if (!uidList.isEmpty()) {
				updateGraphics(StringUtils.toIntArray(uidList), addList
						.toArray(new Graphic[addList.size()]));
			}

			if (!removeList.isEmpty()) {
				removeGraphics(StringUtils.toIntArray(removeList));
			}

			if (!newGraphicsMap.isEmpty()) {
				addGraphics(newGraphicsMap.values().toArray(
						new Graphic[newGraphicsMap.size()]));
			}

			// Features hidden by the user stay hidden after a refresh. The hidden OIDs are
			// re-applied through the map built before the update.
			for (Integer ghostId : hiddenObjectIds) {
				Integer graphicId = objectIdToGraphicIdMap.get(ghostId);
				if (graphicId != null)
					setGraphicVisible(graphicId, false);
			}
		} else {
			// An empty or missing result clears every server feature except negative, selected and
			// persisted OIDs.
			List<Integer> removeList = new ArrayList<Integer>();

			for (Integer objId : objectIdToGraphicIdMap.keySet()) {
				// an OID < 0 is a sign of newly added graphic
				if (objId.intValue() >= 0) {
					// If an object is selected, keep it.
					if ((!selectedObjectIds.contains(objId))
							&& (!persistedObjectIds.contains(objId))) {
						// unless this graphic was selected or persisted locally,
						// mark it for removal - the graphic was likely removed
						// by another user.
						removeList.add(objectIdToGraphicIdMap.get(objId));
					}
				}
			}

			if (!removeList.isEmpty()) {
				removeGraphics(StringUtils.toIntArray(removeList));
			}
		}
	}

	/**
	 * Add the given graphics to the layer.
	 * 
	 * @param newGraphics
	 *            graphics to be added
	 */
	void addNewGraphics(Graphic[] newGraphics) {
		if (newGraphics == null || newGraphics.length == 0) {
			return;
		} else {
			Graphic[] newAdds = newGraphics;
			int[] selectedGraphicIDs = getSelectionIDs();
			// Filtering applies only while the layer holds graphics. Graphics without an OID are
			// dropped, and existing graphics with the same OID are removed before re-adding.
			if (getNumberOfGraphics() > 0
					&& getObjectIdField() != null) {
				Map<Integer, Integer> oidMap = getObjectIdToGraphicIdMap();
				ArrayList<Graphic> validAdds = new ArrayList<Graphic>();
				for (Graphic graphic : newAdds) {
					Integer oid = ((Integer) graphic.getAttributeValue(objectIdField));
					if (oid != null
							&& (selectedGraphicIDs == null || Arrays
									.binarySearch(selectedGraphicIDs, oid
											.intValue()) < 0)) {
						Integer uid = oidMap != null ? oidMap.get(oid)
								: null;
						if (uid != null) {
							// Remove graphic from layer
							removeGraphic(uid);
						}
						validAdds.add(graphic);
					}
				}
				newAdds = validAdds.toArray(new Graphic[0]);
			}
			addGraphics(newAdds);
		}
	}

	/**
	 * Replace graphics already in the layer with the given ones.
	 * 
	 * @param existingGraphics
	 *            graphics to be updated
	 */
	void updateExistingGraphics(Graphic[] existingGraphics) {
		if (existingGraphics == null || existingGraphics.length == 0) {
			return;
		} else {
			Graphic[] newUpdates = existingGraphics;

			int[] selectedGraphicIDs = getSelectionIDs();
			// Nothing happens when the layer is empty. Only graphics whose OID already maps to a
			// graphic in the layer are re-added; the others are dropped.
			if (getNumberOfGraphics() > 0 && getObjectIdField() != null) {
				Map<Integer, Integer> oidMap = getObjectIdToGraphicIdMap();
				ArrayList<Graphic> validUpdates = new ArrayList<Graphic>();
				for (Graphic graphic : existingGraphics) {
					Integer oid = ((Integer) graphic.getAttributeValue(objectIdField));
					if (oid != null
							&& (selectedGraphicIDs == null || Arrays
									.binarySearch(selectedGraphicIDs, oid
											.intValue()) < 0)) {
						Integer uid = oidMap != null ? oidMap.get(oid)
								: null;
						if (uid != null) {
							// Remove graphic from layer
							removeGraphic(uid);
							validUpdates.add(graphic);
						}
					}
				}
				newUpdates = validUpdates.toArray(new Graphic[0]);
				addGraphics(newUpdates);
			}
		}
	}

	// Apply selection with the give method.
	void applySelection(FeatureSet featureSet, SELECTION_METHOD method) {
		// NEW, and a null method, start from an empty selection. ADD keeps the current one.
		if (method == null || method == SELECTION_METHOD.NEW) {
			clearSelection();
		}

		Graphic[] features = featureSet == null ? null : featureSet
				.getGraphics();

		if (features != null) {
			Map<Integer, Integer> objectIdToGraphicIdMap = getObjectIdToGraphicIdMap();

			for (Graphic f : features) {
				Map<String, Object> attributes = f.getAttributes();
				Integer uid = objectIdToGraphicIdMap
						.get(attributes == null ? null
								: (Integer) attributes.get(objectIdField));

				switch (method == null ? SELECTION_METHOD.NEW : method) {
				case ADD:
				case NEW:
					if (uid != null) {
						// Remove graphic from layer
						removeGraphic(uid);
					}
					// The feature is re-added through the native selected-graphic path. Any
					// existing copy is removed first, so each OID appears only once.
					int newUid = addSelectedGraphic(f);
					setSelectedGraphics(new int[] { newUid }, true);
					break;
				case SUBTRACT:
					// In selection mode the layer holds only selected features, so subtracting
					// removes the graphic. In the other modes it is just deselected.
					if (options.mode == MODE.SELECTION) {
						if (uid != null) {
							// Remove graphic from layer
							removeGraphic(uid);
						}
					} else if (uid != null) {
						setSelectedGraphics(new int[] { uid }, false);
					}
					break;
				}

			}
		}
	}

	// Call cancel on the request.
	void cancelPendingRequests() {
		// ConcurrentLinkedQueue iterators tolerate removal during iteration. Entries whose Future
		// was already garbage collected are dropped without a cancel.
		for (WeakReference<Future<FeatureSet>> weakRef : pendingRequests) {
			if (weakRef != null) {
				pendingRequests.remove(weakRef);

				Future<FeatureSet> future = weakRef.get();
				if (future != null) {
					// cancel(true) interrupts the running task, which makes handleResult skip
					// applying its stale result.
					future.cancel(true);
				}
			}
		}
	}

	Envelope getProjectedFullExtent() {
		// The projected extent is computed once and reused. An empty or missing full extent
		// returns null and is not cached, so it is computed again on the next call.
		if (fullExtentCache == null) {
			Envelope fullEnv = getFullExtent();
			if (fullEnv == null || fullEnv.isEmpty())
				return null;

			SpatialReference sr = getDefaultSpatialReference();
			SpatialReference outSR = getSpatialReference();

			if (outSR == null || sr == null
					|| JsonUtils.sameSpatialReference(sr, outSR)) {
				fullExtentCache = fullEnv;
			} else {

				fullExtentCache = new Envelope();
				fullExtentCache = (Envelope) GeometryEngine.project(fullEnv,
						sr, outSR);
			}
		}

		return fullExtentCache;
	}

	// For ArcGIS Layer to refresh when its View is ready,
	// i.e. width/height/nativeHandle != 0
	void refreshIfNeeded() {
		// The body is empty on purpose. The call to shouldRefresh() exists only for its side
		// effect, and short-circuiting means it runs only when the layer is visible, initState is
		// 2 and a refresher exists.
		if (!isVisible() || initState.get() != 2 || refresher == null
				|| refresher.shouldRefresh()) {
		}
	}

	/**
	 * Request to refresh cached Features according to render mode in feature
	 * layer.
	 */
	public void refresh() {
		refreshIfNeeded();
	}

	/**
	 * Refresh the features with existing query
	 * 
	 * @param force
	 */
	void refreshFeatures(boolean force) {
		if (isInitialized()) {
			refresher.needsRefresh = true;
			refresher.doRefresh(force);
			Log.i("ArcGIS", "Refresh Features:" + force);
		}
	}

	void executeQuery(final Query query,
			final CallbackListener<FeatureSet> callback, boolean doAsyncIO) {
		if (featureCollection) {
			throw new UnsupportedOperationException(
					"The operation is not supported for feature collection.");
		}

		String url = this.getUrl();

		LayerQueryInput param = buildFeatureQuery(query);

		QueryTask task = new QueryTask(param, url,
				credentials, new TaskListener<FeatureSet>() {
			@Override
			public void onError(Throwable e) {
				callback.onError(e);
				Log.w("ArcGIS", e);
			}

			@Override
			public void onCompletion(short node, FeatureSet result) {
				// Only completion events with node 1 are forwarded. Other node values are ignored.
				if (node == 1) {
					// Fill fields if it is empty.
					fillFields(result);

					callback.onCallback(result);
				}
			}
		});

		// Refresh queries go to the pool executor and are tracked so the next refresh can cancel
		// them. Caller queries go to the service executor untracked, so view refreshes never
		// cancel them.
		if (doAsyncIO) {
			pendingRequests
					.add(new WeakReference<Future<FeatureSet>>(
							getPoolExecutor().submit(task)));
		} else {
			try {
				getServiceExecutor().submit(task);
			} catch (RejectedExecutionException e) {
				// If the executor rejects the task, it is dropped and the callback is never
				// called.
				return;
			}
		}
	}

	void executeIdQuery(final Query query,
			final CallbackListener<int[]> callback) {
		if (featureCollection) {
			throw new UnsupportedOperationException(
					"The operation is not supported for feature collection.");
		}

		// Only need to query for OBJECTID(s).
		query.setReturnIdsOnly(true);

		String url = this.getUrl();

		LayerQueryInput param = buildFeatureQuery(query);

		QueryTask task = new QueryTask(param, url,
				credentials, new TaskListener<FeatureSet>() {
			@Override
			public void onError(Throwable e) {
				callback.onError(e);
				Log.w("ArcGIS", e);
			}

			@Override
			public void onCompletion(short node, FeatureSet result) {
				if (node == 1) {
					// Fill fields if it is empty.
					fillFields(result);
					returnObjectIds(callback, result);
				}
			}
		});

		try {
			getServiceExecutor().submit(task);
		} catch (RejectedExecutionException e) {
			return;
		}
	}

	void fillFields(FeatureSet featureSet) {
		if (featureSet != null && featureSet.getFields() == null
				&& layerInfo != null && layerInfo.getFields() != null) {
			featureSet.setFields(Arrays.asList(layerInfo.getFields()));
		}
	}

	void returnObjectIds(final CallbackListener<int[]> callback,
			FeatureSet result) {
		// Returns null rather than an empty array when no IDs are found.
		int[] ids = null;

		if (result != null) {
			Integer[] objectIds = result.getObjectIds();

			if (objectIds != null && objectIds.length > 0) {
				ids = new int[objectIds.length];

				int i = 0;

				for (Integer id : objectIds) {
					ids[i++] = id;
				}
			}
		}
		callback.onCallback(ids);
	}

	void queryCachedFeatures(final Query query,
			final CallbackListener<FeatureSet> callback) {

		// The handle is captured at submit time, and the native query runs on the executor thread.
		final long handle = nativeHandle;

		try {

			getServiceExecutor().submit(new Runnable() {

				@Override
				public void run() {
					try {
						if (isInitialized()) {

							ArrayList<String> fl = new ArrayList<String>();

							if (options.outFields != null) {
								boolean allFields = false;

								for (String s : options.outFields) {
									if (s != null && s.equals("*")) {
										allFields = true;
										break;
									} else {
										fl.add(s);
									}
								}

								if (allFields) {
									fl = null;
								}
							}

							int[] uids = nativeQueryFeaturesGID(
									handle,
									query.getObjectIds(),
									query.getGeometry() == null ? null
											: GeometryEngine.geometryToEsriShape(query.getGeometry()),
									getObjectIdField());

							FeatureSet fs = null;

							if (uids != null && uids.length > 0) {
								ArrayList<Graphic> gl = new ArrayList<Graphic>();
								for (int uid : uids) {
									Graphic g = getGraphic(uid);
									if (g != null) {
										gl.add(g);
									}
								}

								if (!gl.isEmpty()) {
									fs = new FeatureSet();
									fs.setSpatialReference(getSpatialReference());
									fs.setGraphics(gl.toArray(new Graphic[0]));
								}
							}

							callback.onCallback(fs);

						} else {
							callback.onError(new UnsupportedOperationException(
									"Layer is not initialized."));
						}
					} catch (Exception e) {

						Log.e("ArcGIS", "query Cached Features Failed.",
								e);
						callback.onError(e);
					}
				}
			});
		} catch (RejectedExecutionException e) {
			return;
		}
	}

	void queryCachedIds(final Query query, final CallbackListener<int[]> callback) {

		boolean oidQuery = query.isReturnIdsOnly();

		final long handle = nativeHandle;

		try {

			getServiceExecutor().submit(new Runnable() {

				@Override
				public void run() {
					try {
						if (isInitialized()) {

							ArrayList<String> fl = null;

							if (objectIdField != null && objectIdField.length() > 0) {

								fl = new ArrayList<String>();

								fl.add(objectIdField);
							}

							int[] ids = nativeQueryOIDs(
									handle,
									query.getObjectIds(),
									query.getGeometry() == null ? null
											: GeometryEngine.geometryToEsriShape(query.getGeometry()),
									getObjectIdField());


							callback.onCallback(ids);

						} else {
							callback.onError(new UnsupportedOperationException(
									"Layer is not initialized."));
						}
					} catch (Exception e) {

						Log.e("ArcGIS", "query Cached FeaturesID Failed.",
								e);
						callback.onError(e);
					}
				}
			});
		} catch (RejectedExecutionException e) {
			return;
		}
	}

	/**
	 * The caller's Query is changed in place and returned, so repeated calls see the already
	 * combined where clause.
	 */
	Query prepareQuery(Query query) {
		Query q = query;

		// Combine the definition expression with the where clause.
		StringBuilder where = new StringBuilder();
		int queryCriteria = 0;
		// Example: a definition "STATE='CA'" and a where "POP > 10" become "STATE='CA' AND POP >
		// 10". If only one of them is set, it is used alone. If neither is set, the where clause
		// is left unchanged.
		if (definitionExpression != null && definitionExpression.trim().length() > 0) {
			where.append(definitionExpression);
			queryCriteria++;
		}
		String clause = q.getWhere();
		if (clause != null && clause.trim().length() > 0) {
			if (queryCriteria > 0) {
				where.append(" AND ");
			}
			where.append(clause);
			queryCriteria++;
		}
		if (queryCriteria > 0) {
			q.setWhere(where.toString());
		}

		// The layer's outFields override any fields set on the query. "*" is used only when
		// neither the layer nor the query names any fields.
		if (options.outFields != null && options.outFields.length > 0) {
			q.setOutFields(options.outFields);
		} else if (q.getOutFields() == null) {
			q.setOutFields(new String[] { "*" });
		}

		if (getSpatialReference() != null) {
			q.setOutSpatialReference(getSpatialReference());
		}
		
		if(isTimeAware() && timeInterval != null) {
			query.setTimeExtent(timeInterval);
		}

		// Generalized geometry is requested only for layers that are not editable.
		if ((!editable) && options.maxAllowableOffset > 0) {
			q.setMaxAllowableOffset(options.maxAllowableOffset);
		}

		return q;
	}

	/**
	 * Retrieve set of features that satisfy the query and update features'
	 * selected state.
	 * 
	 * @param query
	 *            the query to the retrieve the features
	 * @param method
	 *            the method to use for applying features to the current feature
	 *            selection
	 * @param callback
	 *            the results of the query will be available on this listener.
	 *            Use FeatureSet.getGraphics() to retrieve the list of features
	 *            received.
	 */
	public void selectFeatures(final Query query,
			final SELECTION_METHOD method,
			final CallbackListener<FeatureSet> callback) {

		Query q = prepareQuery(query);

		// A local or a server answer applies the selection method to the layer.
		if (canQueryLocally(q)) {
			queryCachedFeatures(q, new FeatureSetCallback(callback, method,
					null, true, false));
		} else {
			executeQuery(q, new FeatureSetCallback(callback, method, null,
					true, false), false);

		}
	}

	/**
	 * Get the list of selected features.
	 * 
	 * @return the list of currently selected features.
	 */
	public Graphic[] getSelectedFeatures() {
		// Returns null when the layer has no graphics, and an empty array when nothing is
		// selected.
		if (getNumberOfGraphics() < 1)
			return null;

		ArrayList<Graphic> graphicList = new ArrayList<Graphic>();
		int[] gids = getSelectionIDs();

		if (gids != null) {
			for (int gid : gids) {
				Graphic g = getGraphic(gid);
				if (g != null) {
					graphicList.add(g);
				}
			}
		}
		return graphicList.toArray(new Graphic[0]);
	}
	
	Map<Integer, Graphic> getSelectedGraphicMap() {
		Map<Integer, Graphic> graphicMap = new HashMap<Integer, Graphic>();

		// Populate objectid, graphic id map.
		if (getNumberOfGraphics() > 0 && getObjectIdField() != null) {
			int[] gids = getSelectionIDs();

			if (gids != null) {
				for (int gid : gids) {
					Graphic g = getGraphic(gid);
					if (g != null) {
						Integer objectId = (Integer) g
								.getAttributeValue(objectIdField);
						if (objectId != null) {
							graphicMap.put(objectId, g);
						}
					}
				}
			}
		}
		return graphicMap;
	}

	/**
	 * getGraphicOIDs() is taken to be parallel to getGraphicIDs(). When two graphics share an OID,
	 * the later graphic ID wins.
	 */
	Map<Integer, Integer> getObjectIdToGraphicIdMap() {
		Map<Integer, Integer> map = new HashMap<Integer, Integer>();

		int[] gids = this.getGraphicIDs();

		if (gids != null && gids.length > 0) {
			if (objectIdField != null && objectIdField.length() > 0) {
				int[] oids = this.getGraphicOIDs(objectIdField);

				for (int i = 0; i < gids.length; i++) {
					map.put(new Integer(oids[i]), new Integer(gids[i]));
				}
			}
		}
		return map;
	}

	/**
	 * get the first graphic stored with the specified OID.
	 * 
	 * @param oid
	 *            the object ID of the graphic in the layer. Note that more than
	 *            one graphic in a layer may be stored with the same object ID.
	 * @return the graphic ID with the specified OID or -1 if none match.
	 */
	public int getGraphicIDWithOID(int oid) {
		// Returns the first graphic whose OID matches, or -1.
		int gid = -1;

		int[] gids = this.getGraphicIDs();

		if (gids != null && gids.length > 0) {
			if (objectIdField != null && objectIdField.length() > 0) {
				int[] oids = this.getGraphicOIDs(objectIdField);

				if (oids != null && oids.length > 0) {
					for (int i = 0; i < oids.length; i++) {
						if (oids[i] == oid) {
							return gids[i];
						}
					}
				}
			}
		}
		return gid;
	}

	/**
	 * get the graphic IDs of graphics stored with the specified OIDs.
	 * 
	 * @param oids
	 *            the object IDs of the graphics in the layer. Note that more
	 *            than one graphic in a layer may be stored with the same object ID.
	 * @return the map of graphic ID that has been stored for each object ID.
	 */
	public Map<Integer, Integer> getGraphicIDsWithOIDs(int[] oids) {
		Map<Integer, Integer> map = new HashMap<Integer, Integer>();

		if (oids != null && oids.length > 0) {
			for (int id : oids) {
				// Every requested OID is present in the result, mapped to -1 until a graphic with
				// that OID is found.
				map.put(id, -1);
			}

			int[] gids = this.getGraphicIDs();

			if (gids != null && gids.length > 0) {
				if (objectIdField != null && objectIdField.length() > 0) {
					int[] ids = this.getGraphicOIDs(objectIdField);

					if (ids != null && ids.length > 0) {
						for (int id : oids) {
							for (int i = 0; i < ids.length; i++) {
								if (ids[i] == id) {
									map.put(id, gids[i]);
									break;
								}
							}
						}
					}
				}
			}
		}
		return map;
	}

	/**
	 * Add an attachment to an existing feature. The local graphics in cache
	 * will not be updated. The MIME type is taken from the file extension.
	 * 
	 * @param id
	 *            the object ID of the feature.
	 * @param file
	 *            the location of the file being uploaded. It shouldn't be null.
	 * @param callback
	 *            the response from the service.
	 */
	public void addAttachment(final int id, final File file,
			final CallbackListener<FeatureEditResult> callback) {

		String name = file.getName();

		String contentType = null;

		// The extension after the last dot must have at least two characters. "photo.jpg" gives
		// "jpg". "a.b", and names with no dot, get no MIME type.
		if ((name != null) && (name.length() > 2)) {
			int pos = name.lastIndexOf('.') + 1;
			int length = name.length();
			if (pos > 0 && pos < (length - 1)) {
				contentType = mimeTypeMap.getMimeTypeFromExtension(name
						.substring(pos, length));
			}
		}

		addAttachment(id, file, contentType, callback);
	}

	/**
	 * Add an attachment to an existing feature. The local graphics in cache
	 * will not be updated.
	 * 
	 * @param id
	 *            the object ID of the feature.
	 * @param file
	 *            the location of the file being uploaded. It shouldn't be null.
	 * @param contentType
	 *            the MIME type of the attachment.
	 * @param callback
	 *            the response from the service.
	 */
	public void addAttachment(final int id, final File file,
			final String contentType,
			final CallbackListener<FeatureEditResult> callback) {
		if (featureCollection) {
			throw new UnsupportedOperationException(
					"The operation is not supported for feature collection.");
		}

		AttachmentInput param = new AttachmentInput();
		param.setAttachmentId(id);
		param.setFile(file, file.getName());

		if (contentType != null && contentType.length() > 0) {
			param.setContentType(contentType);
		}

		String url = this.getUrl();

		AddAttachmentTask task = new AddAttachmentTask(param, url,
				credentials, new TaskListener<FeatureEditResult>() {
			@Override
			public void onError(Throwable e) {
				callback.onError(e);
				Log.w("ArcGIS", e);
			}

			@Override
			public void onCompletion(short node, FeatureEditResult result) {
				if (node == 1) {
					callback.onCallback(result);
				}
			}
		});

		try {
			getServiceExecutor().submit(task);
		} catch (RejectedExecutionException e) {
			return;
		}
	}

	/**
	 * Delete the attachments from the server. The local graphics in cache will
	 * not be updated.
	 * 
	 * @param oid
	 *            the object ID of the feature.
	 * @param ids
	 *            the IDs of the attachments being deleted from the server.
	 * @param callback
	 *            the responses from the service.
	 */
	public void deleteAttachments(final int oid, final int[] ids,
			final CallbackListener<FeatureEditResult[]> callback) {
		if (featureCollection) {
			throw new UnsupportedOperationException(
					"The operation is not supported for feature collection.");
		}

		AttachmentInput param = new AttachmentInput();
		param.setAttachmentId(oid);
		param.setAttachmentIds(toLongArray(ids));

		String url = this.getUrl();

		DeleteAttachmentsTask task = new DeleteAttachmentsTask(param, url,
				credentials, new TaskListener<FeatureEditResult[]>() {
			@Override
			public void onError(Throwable e) {
				callback.onError(e);
				Log.w("ArcGIS", e);
			}

			@Override
			public void onCompletion(short node, FeatureEditResult[] result) {
				if (node == 1) {
					callback.onCallback(result);
				}
			}
		});

		try {
			getServiceExecutor().submit(task);
		} catch (RejectedExecutionException e) {
			return;
		}
	}

	private long[] toLongArray(int[] values) {
		long[] results = null;

		if (values != null && values.length > 0) {
			results = new long[values.length];

			for (int i = 0; i < values.length; i++) {
				results[i] = values[i];
			}
		}

		return results;
	}

	/**
	 * Query the server to retrieve details of all attachments for an existing
	 * feature.
	 * 
	 * @param oid
	 *            the object ID of the feature.
	 * @param callback
	 *            the attachment details from the server
	 */
	public void queryAttachmentInfos(final int oid,
			final CallbackListener<AttachmentInfo[]> callback) {
		if (featureCollection) {
			throw new UnsupportedOperationException(
					"The operation is not supported for feature collection.");
		}

		AttachmentInput param = new AttachmentInput();

		param.setAttachmentId(oid);

		String url = this.getUrl();

		QueryAttachmentsTask task = new QueryAttachmentsTask(param, url,
				credentials, new TaskListener<AttachmentInfo[]>() {
			@Override
			public void onError(Throwable e) {
				callback.onError(e);
				Log.w("ArcGIS", e);
			}

			@Override
			public void onCompletion(short node, AttachmentInfo[] infos) {
				if (node == 1) {
					callback.onCallback(infos);
				}
			}
		});

		try {
			getServiceExecutor().submit(task);
		} catch (RejectedExecutionException e) {
			return;
		}
	}

	/**
	 * Add, delete or update the features in the feature layer all at once.
	 * On success the local graphics are updated accordingly.
	 * 
	 * @param adds
	 *            the graphics to be added to the service.
	 * @param deletes
	 *            the graphics to be deleted from service.
	 * @param updates
	 *            the graphics to be updated on the service.
	 * @param callback
	 *            the results of the edits.
	 */
	public void applyEdits(Graphic[] adds, Graphic[] deletes, Graphic[] updates, CallbackListener<FeatureEditResult[][]> callback) {
		if (featureCollection) {
			throw new UnsupportedOperationException(
					"The operation is not supported for feature collection.");
		}

		ApplyEditsInput param = new ApplyEditsInput();
		param.adds = adds;
		param.deletes = toObjectIdArray(deletes);
		param.updates = updates;
		param.includeGeometry = allowGeometryUpdates;
		// Use the spatial reference of the feature layer.
		param.setSpatialReference(getSpatialReference());

		String url = this.getUrl();

		ApplyEditsTask task = new ApplyEditsTask(param, url,
				credentials, new TaskListener<FeatureEditResult[][]>() {
					@Override
					public void onError(Throwable e) {
						callback.onError(e);
						Log.w("ArcGIS", e);
					}

					@Override
					public void onCompletion(short node, FeatureEditResult[][] result) {
						if (node == 1) {
							applyEditResults(adds, deletes, updates, result, callback);
							callback.onCallback(result);
						}
					}
				});

		try {
			getServiceExecutor().submit(task);
		} catch (RejectedExecutionException e) {
			return;
		}
	}

	void applyEditResults(final Graphic[] adds, final Graphic[] deletes,
			final Graphic[] updates, FeatureEditResult[][] result,
			CallbackListener<FeatureEditResult[][]> callback) {
		try {
			// result must hold three arrays, in the order adds, deletes, updates. Each entry lines
			// up by index with the graphic sent at the same position.
			if (result == null || result.length != 3) {
				return;
			}

			String userName = getCredentials() == null ? null
					: getCredentials().getUserName();
			// The creator, editor and date fields are filled in locally with the current time in
			// milliseconds, so the local graphics show edit tracking without a second query.
			Long now = new Long(System.currentTimeMillis());

			if (adds != null && adds.length > 0) {
				ArrayList<Graphic> newAdds = new ArrayList<Graphic>();

				for (int i = 0; i < result[0].length; i++) {
					if (result[0][i].isSuccess()) {
						Map<String, Object> map = adds[i].getAttributes();
						if (objectIdField != null && !objectIdField.equals("")) {
							map.put(objectIdField,
									(int) result[0][i].getObjectId());
						}
						if (layerInfo.getGlobalIdField() != null
								&& !layerInfo.getGlobalIdField().equals("")) {
							map.put(layerInfo.getGlobalIdField(),
									result[0][i].getGlobalId());
						}

						// Add creator and creation date.
						if (editFieldsInfo != null) {
							if (editFieldsInfo.getCreatorField() != null) {
								map.put(editFieldsInfo.getCreatorField(), userName);
							}

							if (editFieldsInfo.getCreationDateField() != null) {
								map.put(editFieldsInfo.getCreationDateField(), now);
							}
						}

						Graphic newAdd = new Graphic(adds[i].getGeometry(), null, map);
						newAdds.add(newAdd);
					}
				}

				addNewGraphics(newAdds.toArray(new Graphic[0]));
			}

			if (deletes != null && deletes.length > 0) {
				List<Integer> oidList = new ArrayList<Integer>();
				for (int i = 0; i < result[1].length; i++) {
					if (result[1][i].isSuccess()) {

						// Object IDs are narrowed to int to match the OID keys used for graphics.
						long l = (int) result[1][i].getObjectId();
						oidList.add((int) l);
					}
				}

				removeGraphicsByIds(oidList);
			}

			if (updates != null && updates.length > 0) {
				// Update edit/editdate.
				ArrayList<Graphic> newUpdates = new ArrayList<Graphic>();

				for (int i = 0; i < result[2].length; i++) {

					if (result[2][i].isSuccess()) {

						Graphic g = updates[i];
						if (g != null) {
							Map<String, Object> map = updates[i]
									.getAttributes();

							// Add editor and edit date.
							if (editFieldsInfo != null) {
								if (editFieldsInfo.getEditorField() != null) {
									map.put(editFieldsInfo.getEditorField(), userName);
								}

								if (editFieldsInfo.getEditDateField() != null) {
									map.put(editFieldsInfo.getEditDateField(), now);
								}
							}

							Graphic newUpdate = new Graphic(updates[i].getGeometry(),
									null, map);

							newUpdates.add(newUpdate);
						}
					}
				}

				updateExistingGraphics(newUpdates.toArray(new Graphic[0]));
			}
		} catch (Exception e) {
			Log.e("ArcGIS",
					"Failed when updating local features.",
					new IllegalArgumentException("The applyEdits failed.\n" + e));

			// On failure the callback gets onError here, and applyEdits still calls onCallback
			// afterwards.
			callback.onError(e);
		}
	}

	void removeGraphicsByIds(List<Integer> list) {
		if (list.isEmpty()) {
			return;
		}

		Map<Integer, Integer> objectIdToGraphicIdMap = getObjectIdToGraphicIdMap();

		for (Integer oid : list) {
			Integer uid = objectIdToGraphicIdMap.get(oid);
			if (uid != null) {
				removeGraphic(uid.intValue());
			}
		}
	}

	final long[] toObjectIdArray(Graphic[] graphics) {
		long[] result = null;
		if (graphics != null && graphics.length > 0) {
			result = new long[graphics.length];

			for (int i = 0; i < graphics.length; i++) {
				result[i] = getObjectIdValue(graphics[i], objectIdField);
			}
		}

		return result;
	}

	/**
	 * The object id of the graphic with the given id, or null when the graphic is gone or has no
	 * object id.
	 */
	Integer getObjectID(int graphicID, String oidField) {
		Graphic g = getGraphic(graphicID);
		long oid = g == null ? -1 : getObjectIdValue(g, oidField);
		return oid == -1 ? null : Integer.valueOf((int) oid);
	}

	/**
	 * Shows each feature of the layer, except those that were hidden by their object ids.
	 */
	void updateGraphicsVisibility() {
		for (Map.Entry<Integer, Integer> e : getObjectIdToGraphicIdMap().entrySet()) {
			super.setGraphicVisible(e.getValue(), !hiddenObjectIds.contains(e.getKey()));
		}
	}

	/**
	 * Returns -1 when the attribute is missing or is neither Integer nor Long.
	 */
	private long getObjectIdValue(Graphic g, String oidField) {
		long v = -1;

		Object objObj = g.getAttributeValue(oidField);

		if (objObj instanceof Integer) {
			v = ((Integer) objObj).longValue();
		} else if (objObj instanceof Long) {
			v = (Long) objObj;
		}

		return v;
	}

	/**
	 * @return true if the feature layer is editable, false otherwise.
	 */
	public boolean isEditable() {
		return featureCollection ? false : editable;
	}

	/**
	 * GetEditInfo returns the editTracking info for graphic based on the action
	 * provided. For example, If action type is Create then it would return
	 * creationDate and creator info.
	 * 
	 * @param graphic
	 * @param actionType
	 * @return the edit info, or null if none is available.
	 */
	public EditInfo getEditInfo(Graphic graphic, EditInfo.ACTION_TYPE actionType) {
		if (editFieldsInfo == null) {
			return null;
		}
		// Long.MIN_VALUE marks "no date". null is returned only when both the user and the date
		// are missing.
		long dateTime = Long.MIN_VALUE;
		String user = null;

		switch (actionType) {
		case EDIT:
			if (editFieldsInfo.getEditorField() != null) {
				user = (String) graphic.getAttributeValue(editFieldsInfo
						.getEditorField());
			}
			if (editFieldsInfo.getEditDateField() != null) {
				dateTime = DateUtils.toMillis(graphic
						.getAttributeValue(editFieldsInfo.getEditDateField()));
			}
			break;
		// Any action other than EDIT reads the creator and creation date fields.
		default:
			if (editFieldsInfo.getCreatorField() != null) {
				user = (String) graphic.getAttributeValue(editFieldsInfo
						.getCreatorField());
			}
			if (editFieldsInfo.getCreationDateField() != null) {
				dateTime = DateUtils.toMillis(graphic
						.getAttributeValue(editFieldsInfo
								.getCreationDateField()));
			}
			break;
		}
		if ((user == null || user.length() == 0) && dateTime == Long.MIN_VALUE) {
			return null;
		} else {
			return new EditInfo(user, dateTime, actionType);
		}
	}

	/**
	 * GetEditCapabilities returns the editTracking capabilities with respect to
	 * user specified in credentials and feature layer information from REST
	 * endpoint.
	 * 
	 * @param graphic
	 *            . Graphic being edited by user.
	 * @return the edit capabilities for the graphic.
	 */
	public EditCapabilities getEditCapabilities(Graphic graphic) {
		EditCapabilities editCapabilities = new EditCapabilities();
		if (!editable) {
			editCapabilities.creatable = false;
			editCapabilities.updatable = false;
			editCapabilities.deletable = false;
		} else {
			LayerServiceCapabilities layerCapabilities = getCapabilities();
			// If the service lists none of create, update or delete, all three stay allowed as
			// long as editing is supported.
			if (layerCapabilities.isCreateSupported()
					|| layerCapabilities.isUpdateSupported()
					|| layerCapabilities.isDeleteSupported()) {
				if (!layerCapabilities.isCreateSupported()) {
					editCapabilities.creatable = false;
				}
				if (!layerCapabilities.isUpdateSupported()) {
					editCapabilities.updatable = false;
				}
				if (!layerCapabilities.isDeleteSupported()) {
					editCapabilities.deletable = false;
				}
			}

			if (graphic != null && ownershipAccessControl != null) {
				String userName = getCredentials() == null ? null
						: getCredentials().getUserName();
				String creator = null;

				if (editFieldsInfo != null) {
					creator = (String) graphic.getAttributeValue(editFieldsInfo
							.getCreatorField());
				}
				// With ownership control, update and delete depend on isSameOwner(), and the
				// result replaces the value set from the capabilities.
				if (!ownershipAccessControl.isAllowOthersToUpdate()) {
					editCapabilities.updatable = isSameOwner(userName, creator);
				}
				if (!ownershipAccessControl.isAllowOthersToDelete()) {

					editCapabilities.deletable = isSameOwner(userName, creator);
				}
			}

		}
		return editCapabilities;
	}

	public boolean isAllowGeometryUpdates() {
		return allowGeometryUpdates;
	}

	/**
	 * Query for an array of features from this layer's data source.
	 * 
	 * @param query
	 *            the query to the retrieve the features
	 * @param callback
	 *            the results of the query will be available on this listener.
	 *            Use FeatureSet.getGraphics() to retrieve the list of features
	 *            received.
	 */
	public void queryFeatures(final Query query,
			final CallbackListener<FeatureSet> callback) {

		Query q = prepareQuery(query);

		if (canQueryLocally(q)) {
			// A local answer is only passed on. A server answer replaces matching graphics already
			// in the layer and drops features that are not already in the layer.
			queryCachedFeatures(q, new FeatureSetCallback(callback, null, true,
					null, true, true));
		} else {

			// Request query from remote.
			executeQuery(q, new FeatureSetCallback(callback, null, true, null,
					true, false), false);
		}
	}

	/**
	 * Query for an array of object IDs from this layer's data source.
	 * 
	 * @param query
	 *            the query to the retrieve the object IDs
	 * @param callback
	 *            the object IDs found will be available on this listener.
	 */
	public void queryIds(final Query query, final CallbackListener<int[]> callback) {

		Query q = prepareQuery(query);

		if (canQueryLocally(q)) {
			queryCachedIds(q, callback);
		} else {
			executeIdQuery(q, callback);
		}
	}

	/**
	 * The rules for answering from the local cache are checked in order. A feature collection
	 * always answers locally. A time filter, any where clause (which includes a definition
	 * expression after prepareQuery), a subset of outFields, or a needed projection all go to the
	 * server.
	 */
	private boolean canQueryLocally(Query query) {

		if (nativeHandle == 0)
			return false;

		if (featureCollection)
			return true;

		boolean querylocally = false;

		if (query != null) {

			if(query.getTimeExtent() != null) {
				return false;
			}
			
			String where = query.getWhere();
			boolean hasWhere = where != null
					&& where.length() > 0;

			boolean allFields = options.outFields == null
					|| (options.outFields.length == 1 && "*"
							.equals(options.outFields[0]));

			boolean needProjection = false;

			if (query.getOutSpatialReference() != null
					&& query.getInSpatialReference() != null
					&& !query.getOutSpatialReference().equals(
							query.getInSpatialReference()))
				needProjection = true;

			if (query.getInSpatialReference() != null
					&& !JsonUtils.sameSpatialReference(query
							.getInSpatialReference(), this.getSpatialReference())) {
				needProjection = true;
			}

			if (needProjection) {
				return false;
			}

			if (allFields && !hasWhere) {
				switch (options.mode) {
				case SELECTION:
					querylocally = false;
					break;
				// A completed snapshot holds every feature, so any geometry can be answered
				// locally.
				case SNAPSHOT:
					if (isInitialized() && refresher.completed.get()) {
						querylocally = true;
						if (SpatialRelationship.INTERSECTS == query
								.getSpatialRelationship()
								&& query.getGeometry() != null
								&& query.getGeometry() instanceof Envelope) {

							querylocally = true;

						}
					}
					break;
				case ONDEMAND:
					// On-demand caches hold only the buffered area. Only an intersects query whose
					// envelope lies inside the current view extent is answered locally.
					if (isInitialized()
							&& refresher.completed.get()
							&& !hasWhere
							&& SpatialRelationship.INTERSECTS == query
									.getSpatialRelationship()
							&& query.getGeometry() != null
							&& query.getGeometry() instanceof Envelope) {

						Envelope env = (Envelope) query.getGeometry();
						Envelope currentEnv = getLayerExtent();
						if (currentEnv != null && !currentEnv.isEmpty()
								&& currentEnv.getXMax() >= env.getXMax()
								&& currentEnv.getYMax() >= env.getYMax()
								&& currentEnv.getXMin() <= env.getXMin()
								&& currentEnv.getYMin() <= env.getYMin()) {
							querylocally = true;
						}
					}
					break;
				}
			}
		}

		return querylocally;
	}

	/**
	 * @return - The new instance of the ArcGISPopupInfo with a field info for
	 *         each field of the layer
	 */
	public ArcGISPopupInfo createPopupInfo() {
		PopupInfo layerPopupInfo = new PopupInfo();
		layerPopupInfo.setMaxScale(this.getMaxScale());
		layerPopupInfo.setMinScale(this.getMinScale());
		LinkedHashMap<String, PopupFieldInfo> fieldInfos = new LinkedHashMap<String, PopupFieldInfo>();
		Field[] layerFields = getFields();
		if (layerFields != null) {
			for (Field layerField : layerFields) {
				PopupFieldInfo pfi = new PopupFieldInfo();
				pfi.setFieldName(layerField.getName());
				pfi.setLabel(layerField.getAlias());
				// The object ID and global ID fields are hidden and read-only in the generated
				// popup. The LinkedHashMap keeps the layer's field order.
				if ((getGlobalIdField() != null && getGlobalIdField().equals(
						layerField.getName()))
						|| (getObjectIdField() != null && getObjectIdField()
								.equals(layerField.getName()))) {
					// For GlobalId and ObjectId, set visible and
					// editable to false
					pfi.setEditable(false);
					pfi.setVisible(false);
				}
				fieldInfos.put(layerField.getName(), pfi);
			}
		}
		layerPopupInfo.setFieldInfos(fieldInfos);
		ArcGISPopupInfo result = new ArcGISPopupInfo(layerPopupInfo);
		// copy layer info
		result.layerServiceInfo = this.layerInfo;
		result.setWebMapFeatureCollection(this.featureCollection);
		return result;
	}

	/**
	 * Create a Graphic with a geometry by using FeatureTemplate. When
	 * FeatureTemplate is not available, the attributes only hold the object
	 * id field. The created graphic can then be added to the layer.
	 * 
	 * @param template
	 *            the template provides a prototype
	 * @param geometry
	 *            the geometry of this feature
	 */
	public Graphic createFeatureWithTemplate(FeatureTemplate template,
			Geometry geometry) {
		Map<String, Object> attributes = new LinkedHashMap<String, Object>();

		if (template != null) {
			attributes = template.getPrototype();
		} else if (objectIdField != null && objectIdField.length() > 0) {
			attributes.put(objectIdField, null);
		}
		return new Graphic(geometry, null, attributes);
	}

	/**
	 * Create a Graphic with a geometry by using the first template of the
	 * FeatureType. Returns null if the type has no templates.
	 * 
	 * @param type
	 *            feature type
	 * @param geometry
	 *            the geometry of this feature
	 */
	public Graphic createFeatureWithType(final FeatureType type,
			Geometry geometry) {
		FeatureTemplate[] templates = type.getTemplates();
		return (templates == null || templates.length <= 0) ? null
				: createFeatureWithTemplate(templates[0], geometry);
	}

	/*
	 * Whether the layer is a non-spatial table.
	 */
	public boolean isTable() {
		return table;
	}

	/**
	 * Get an array of all feature types defined for this layer.
	 * 
	 * @return an array of all feature types defined for this layer.
	 */
	public FeatureType[] getTypes() {
		return layerInfo == null ? null : layerInfo.getSubTypes();
	}

	/**
	 * Get FeatureType with the specified name.
	 * 
	 * @param name
	 *            the name of the FeatureType
	 * @return the matching FeatureType.
	 */
	public FeatureType getType(String name) {
		return layerInfo == null ? null : layerInfo.getSubType(name);
	}

	/**
	 * Get an array of all feature templates defined for this layer.
	 * 
	 * @return an array of all feature templates defined for this layer.
	 */
	public FeatureTemplate[] getTemplates() {
		List<FeatureTemplate> templates = layerInfo.getTemplates();
		return templates == null ? null : templates
				.toArray(new FeatureTemplate[0]);
	}

	/**
	 * return field names used to query the layer
	 * 
	 * @return field names used to query the layer
	 */
	public String[] getOutFields() {
		return options.outFields == null ? null : options.outFields;
	}

	/**
	 * return object id field name
	 * 
	 * @return object id field name
	 */
	public String getObjectIdField() {
		// Treats an empty OID field name as absent and returns null.
		return (objectIdField == null || objectIdField.length() <= 0) ? null
				: objectIdField;
	}

	/**
	 * return type id field name
	 * 
	 * @return type id field name
	 */
	public String getTypeIdField() {
		return layerInfo != null ? layerInfo.getTypeIdField() : null;
	}

	/**
	 * return display field name
	 * 
	 * @return display field name
	 */
	public String getDisplayField() {
		return layerInfo != null ? layerInfo.getDisplayField() : null;
	}

	/**
	 * return global id field name
	 * 
	 * @return global id field name
	 */
	public String getGlobalIdField() {
		return layerInfo != null ? layerInfo.getGlobalIdField() : null;
	}

	/**
	 * @param fields
	 *            list of field names
	 */
	void applyOutFields(String[] fields) {
		// Field names are trimmed, and the OID field is appended unless it is already listed or
		// "*" is present. Example: {" NAME "} with OID field "OBJECTID" gives {"NAME",
		// "OBJECTID"}. Before initialization the OID field is empty, so nothing is appended.
		if (fields == null || fields.length < 1) {
			options.outFields = null;
		} else {

			ArrayList<String> fieldList = new ArrayList<String>();

			for (String field : fields) {
				fieldList.add(field.trim());
			}

			if (objectIdField != null && objectIdField.length() > 0
					&& !fieldList.contains(objectIdField)
					&& !fieldList.contains("*")) {
				fieldList.add(objectIdField);
			}

			options.outFields = fieldList.toArray(new String[0]);
		}
	}

	/**
	 * @return True - if feature layer contain attachments(s); otherwise false.
	 */
	public boolean hasAttachments() {
		if (layerInfo == null) {
			return false;
		} else if (featureCollection) {
			return false;
		}

		return layerInfo.isHasAttachments();
	}

	/**
	 * Returns an input stream that can be used to read the attachment. It is
	 * the caller's responsibility to call close() on the input stream.
	 * 
	 * @param id
	 *            the object ID of the feature.
	 * @param attachmentId
	 *            the ID of the attachment to read
	 * @return Returns an input stream that can be used to read the attachment
	 *         contents.
	 * @throws Exception
	 */
	public InputStream retrieveAttachment(int id, int attachmentId)
			throws Exception {
		if (featureCollection) {
			throw new UnsupportedOperationException(
					"The operation is not supported for feature collection.");
		}

		// Builds "<layer url>/<id>/attachments/<attachmentId>". For example, id 12 and attachment
		// 3 give ".../12/attachments/3".
		StringBuilder sb = new StringBuilder(this.getUrl());
		sb.append('/');
		sb.append(id);
		sb.append("/attachments/");
		sb.append(attachmentId);

		Map<String, String> params = new HashMap<String, String>();

		params.put("f", "json");

		return ServiceRequestHandler.openInputStream(sb.toString(), params,
				AuthenticatedUrl.create(this.getUrl(), this.credentials));
	}

	/**
	 * Clear up the layer.
	 */
	public void clear() {
		// Removing the graphics also clears the selected, persisted and hidden OID lists. The
		// expiration timer is stopped so it cannot refresh a cleared layer.
		removeAll();
		if (expirationTimer != null) {
			try {
				expirationTimer.cancel();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * return feature layer geometry type
	 * 
	 * @return feature layer geometry type
	 */
	public Type getGeometryType() {
		return layerInfo == null ? null : layerInfo.getGeometryType();
	}

	Envelope getLayerExtent() {
		Polygon polygon = getExtent();

		if (polygon == null || polygon.isEmpty()) {
			return null;
		}
		Envelope env = new Envelope();
		polygon.queryEnvelope(env);
		return env;
	}

	@Override
	protected void finalize() throws Throwable {
		clear();

		super.finalize();
	}

	public LayerServiceCapabilities getCapabilities() {
		return layerInfo == null ? null : layerInfo.getCapabilities();
	}

	public ArcGISPopupInfo getPopupInfo() {
		return getPopupInfo(0);
	}

	/**
	 * Attach the layerInfo to the popup info if it has none.
	 */
	@Override
	public ArcGISPopupInfo getPopupInfo(int subLayerID) {
		ArcGISPopupInfo agPopupInfo = super.getPopupInfo(subLayerID);
		if (agPopupInfo != null && agPopupInfo.layerServiceInfo == null) {
			agPopupInfo.layerServiceInfo = this.layerInfo;
		}
		return agPopupInfo;
	}

	/**
	 * For a feature collection layer, attach the layerInfo to the popup infos
	 * that come from a webmap feature collection.
	 */
	@Override
	public void setPopupInfos(Map<Integer, ArcGISPopupInfo> map) {
		if (this.featureCollection) {
			for (Map.Entry<Integer, ArcGISPopupInfo> entry : map.entrySet()) {
				ArcGISPopupInfo agPopupInfo = entry.getValue();
				// if its layerInfo is from featurecollection
				if (agPopupInfo != null
						&& agPopupInfo.isWebMapFeatureCollection()) {
					agPopupInfo.layerServiceInfo = this.layerInfo;
				}
			}
		}
		super.setPopupInfos(map);
	}

	/**
	 * A refresh needs a laid-out view with non-zero width and height and a native handle.
	 */
	final boolean isViewReady() {
		return getWidth() > 0 && getHeight() > 0
				&& nativeHandle != 0;
	}

	@Override
	public void recycle() {
		// In-flight refresh queries and the expiration timer are cancelled before the base class
		// releases its resources.
		cancelPendingRequests();
		if (expirationTimer != null) {
			expirationTimer.cancel();
		}
		super.recycle();
	}

	@Override
	protected void updateSpatialReferenceStatus(int x) {
		super.updateSpatialReferenceStatus(x);

		checkInitialUpdate();
	}

	// Called when the layer initialization is done.
	// Subclass can override the method to perform operation after
	// the initialization is called.
	protected void initialUpdate() {

		// Request initial update.
		refreshIfNeeded();

	}

	// The initial update happens on the second call, i.e. once both the
	// layer initialization and the spatial reference update have been done.
	synchronized void checkInitialUpdate() {
		// initState counts two independent events, layer initialization and the spatial reference
		// update. The first call moves 0 to 1 and the second moves 1 to 2 and fires
		// initialUpdate(), whichever event comes first. Once the state is 2, or after a failure
		// set it to -1, later calls do nothing.
		if (initState.compareAndSet(1, 2)) {

			initialUpdate();

		} else if (initState.compareAndSet(0, 1)) {
		}
	}

	int addSelectedGraphic(Graphic g) {
		if (nativeHandle != 0 && g != null) {
			Geometry geom = g.getGeometry();
			return nativeAddSelectedGraphic(nativeHandle,
					geom == null ? null : GeometryEngine.geometryToEsriShape(geom), JsonUtils
							.mapToJson(g.getAttributes()));
		} else {
			return -1;
		}
	}

	@Override
	public void setGraphicVisible(int graphicID, boolean visible) {
		super.setGraphicVisible(graphicID, visible);

		// Hidden OIDs are tracked so that applyFeatureSet() can hide the same features again after
		// a refresh. Negative OIDs for local graphics are not tracked.
		Integer objectId = getObjectID(graphicID, getObjectIdField());

		if (objectId != null && objectId >= 0) {

			if (!visible) {
				if (!hiddenObjectIds.contains(objectId)) {
					hiddenObjectIds.add(objectId);
				}
			} else {
				if (hiddenObjectIds.contains(objectId)) {
					hiddenObjectIds.remove(objectId);
				}
			}
		}
	}

	private LayerQueryInput buildFeatureQuery(
			Query query) {
		LayerQueryInput param = new LayerQueryInput();

		// Populate parameters
		param.setWhere(query.getWhere());
		param.setText(query.getText());

		// Spatial filter
		param.setGeometry(query.getGeometry());
		param.setSpatialRelationship(query.getSpatialRelationship());
		param.setInSpatialReference(query.getInSpatialReference());

		// Returned information
		param.setOutSpatialReference(query
				.getOutSpatialReference());
		param.setReturnGeometry(query.isReturnGeometry());
		param.setOutFields(query.getOutFields());
		param.setObjectIds(query.getObjectIdsInLong());

		param.setReturnIdsOnly(query.isReturnIdsOnly());
		param.setMaxAllowableOffset(query.getMaxAllowableOffset());

		// A time extent is sent only for time-aware layers.
		if(this.isTimeAware()) {
			param.setTimeExtent(query.getTimeExtent());
		}
		return param;
	}

	native void nativeSetSelectionSymbol(long handle, String json);

	native String nativeGetSelectionSymbol(long handle);

	native int nativeAddSelectedGraphic(long handle, byte[] geom, String atts);

	native int[] nativeQueryOIDs(long handle, int[] ids, byte[] geom,
			String oidField);

	native int[] nativeQueryFeaturesGID(long handle, int[] ids, byte[] geom,
			String oidField);
	
	public EditFieldsInfo getEditFieldsInfo() {
		return this.editFieldsInfo;
	} 
	
	public OwnershipBasedAccessControlForFeatures getOwnershipBasedAccessControlForFeatures() {
		return this.ownershipAccessControl;
	}

	@Override
	public boolean isTimeAware() {
		// Reports false until initialization completes, because layerInfo is not set before then.
		if (this.isInitialized()) {
			return layerInfo.getTimeInfo() != null;
		}
		return false;
	}

	/**
	 * Returns feature layer time extent from REST endpoint
	 * 
	 * @see {@link TimeExtent}
	 */
	@Override
	public TimeExtent getTimeExtent() {
		if (isTimeAware()) {
			return layerInfo.getTimeInfo().getTimeExtent();
		}

		return null;
	}

	/**
	 * @see {@link TimeExtent}
	 */
	@Override
	public TimeExtent getTimeInterval() {
		return this.timeInterval;
	}

	/**
	 * @see {@link TimeExtent}
	 */
	@Override
	public void setTimeInterval(TimeExtent timeInterval) {
		this.timeInterval = timeInterval;
		// Only a non-null interval marks the data stale. refresh() is called either way.
		if(isInitialized() && !refresher.needsRefresh && timeInterval != null) {
				refresher.needsRefresh = true;			
		}
		this.refresh();
	}

	/**
	 * returns timeInfo for the layer from rest endpoint
	 * 
	 * @see {@link TimeInfo}
	 */
	@Override
	public TimeInfo getTimeInfo() {
		if (isTimeAware())
			return layerInfo.getTimeInfo();

		return null;
	}

	/**
	 * Getting the ConstraintFactor, which is the minimum factor, by which zoom
	 * in causes refresh
	 * 
	 * @return the constraint factor
	 */
	public double getConstraintFactor() {
		return constraintFactor;
	}

	/**
	 * Setting the ConstraintFactor, which is the minimum factor, by which zoom
	 * in causes refresh. Values above 1.0 are set to 1.0.
	 * 
	 * @param constraintFactor
	 *            the constraint factor
	 */
	public void setConstraintFactor(double constraintFactor) {
		// Values above 1 are clamped, so 1.5 becomes 1. With a factor of 1, any zoom-in below the
		// last requested size re-queries.
		this.constraintFactor = constraintFactor <= 1 ? constraintFactor : 1;
	}

	public boolean isLastQueryExceededTransferLimit() {
		return lastQueryExceededLimit;
	}
	
	/**
	 * Setting the value, whether the feature layer requeries for a new extent
	 * from the server if the last query resulted in the transfer limit 
	 * exceeded. The default is false.
	 * Note: This is NOT supported for service version 10.0 and only in
	 * ONDEMAND mode.
	 * @param requeryIfExceededLimit whether to requery
	 */
	public void setRequeryIfExceededTransferLimit(boolean requeryIfExceededLimit) {
		
		String agsVersion = layerInfo == null? null: layerInfo.getVersion();				
		
		// The setting is taken only after layerInfo has loaded, from a service whose version does
		// not start with "10.0", in ONDEMAND mode. Otherwise the value is ignored and a message is
		// logged.
		if(agsVersion != null && !agsVersion.startsWith(SERVICE_VERSION_10_0) && options != null && this.options.mode == MODE.ONDEMAND) {
			this.requeryIfExceededLimit = requeryIfExceededLimit;
		}
		else {
			Log.i("ArcGIS", "Exceeded transfer limit is not supported. Please ensure you are using at least ArcGIS 10.1 or later, and that you are in ONDEMAND mode.");
		}
	}

	public boolean isRequeryIfExceededTransferLimit() {
		return requeryIfExceededLimit;
	}
	
	@Override
	public void setSelectedGraphics(int[] graphicIDs, boolean value) {
		super.setSelectedGraphics(graphicIDs, value);

		if (graphicIDs == null)
			return;

		for (int uid : graphicIDs) {
			// Selected OIDs are tracked so that applyFeatureSet() keeps these features when the
			// server stops returning them.
			Integer objectId = getObjectID(uid, getObjectIdField());

			if (objectId != null && objectId >= 0) {

				if (value) {
					if (!selectedObjectIds.contains(objectId)) {
						selectedObjectIds.add(objectId);
					}
				} else {
					if (selectedObjectIds.contains(objectId)) {
						selectedObjectIds.remove(objectId);
					}
				}
			}
		}
	}

	@Override
	public void clearSelection() {
		super.clearSelection();

		selectedObjectIds.clear();
	}

	@Override
	public void removeAll() {
		// The graphics are gone, so every OID-based tracking list is reset with them.
		super.removeAll();

		selectedObjectIds.clear();

		persistedObjectIds.clear();

		hiddenObjectIds.clear();
	}

	@Override
	public void removeGraphic(int uid) {

		// The OID is looked up by graphic ID, so this runs before the graphic is removed.
		Integer oid = getObjectID(uid, getObjectIdField());

		if (oid != null && oid >= 0) {
			persistedObjectIds.remove(oid);

			hiddenObjectIds.remove(oid);
		}

		super.removeGraphic(uid);
	}

	@Override
	public final String getQueryUrl(int subLayerId) {
		String url = super.getQueryUrl(subLayerId);
		if (url != null)
			return url;

		// The layer URL is used only when it ends with the sublayer ID and the service supports
		// query. For example, ".../FeatureServer/0" matches subLayerId 0.
		if (getUrl() != null && this.getUrl().endsWith(
				Integer.toString(subLayerId))
				&& this.getCapabilities() != null
				&& this.getCapabilities().isQuerySupported()) {
				url = getUrl();
		}

		return url;
	}

	/**
	 * restore true marks the graphics' OIDs as persisted, and false unmarks them. Persisted
	 * features survive refreshes that no longer return them.
	 */
	public void setPersistedGraphics(int[] graphicIDs, boolean restore) {
		if (graphicIDs == null)
			return;

		for (int uid : graphicIDs) {
			Integer oid = getObjectID(uid, getObjectIdField());
			if (oid != null && oid >= 0) {
				if (restore) {
					if (!persistedObjectIds.contains(oid)) {
						persistedObjectIds.add(oid);
					}
				} else {
					if (persistedObjectIds.contains(oid)) {
						persistedObjectIds.remove(oid);
					}
				}
			}
		}
	}

	public void clearPersistedGraphics() {
		persistedObjectIds.clear();
	}

	private static final void syncRendererFields(Renderer renderer,
			Field[] fields) {
		if (renderer == null || fields == null) {
			return;
		} else if (renderer instanceof UniqueValueRenderer) {
			UniqueValueRenderer unique = (UniqueValueRenderer) renderer;
			for (Field f : fields) {
				if (f == null) {
					continue;
				}

				String name = f.getName();

				// The renderer's field names take the exact case used by the service, for example
				// "name" becomes "NAME". Each service field can match at most one of the three
				// renderer fields.
				if (name.equalsIgnoreCase(unique.getField1())) {
					unique.setField1(name);
				} else if (name.equalsIgnoreCase(unique.getField2())) {
					unique.setField2(name);
				} else if (name.equalsIgnoreCase(unique.getField3())) {
					unique.setField3(name);
				}
			}
		} else if (renderer instanceof ClassBreaksRenderer) {
			ClassBreaksRenderer breaks = (ClassBreaksRenderer) renderer;
			for (Field f : fields) {
				if (f == null) {
					continue;
				}

				String name = f.getName();

				if (name.equalsIgnoreCase(breaks.getField())) {
					breaks.setField(name);
				}
			}
		}
	}
}
