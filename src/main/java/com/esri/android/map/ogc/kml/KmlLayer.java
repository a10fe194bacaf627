package com.esri.android.map.ogc.kml;

import android.util.Log;

import com.esri.android.map.Layer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnStatusChangedListener.STATUS;
import com.esri.core.internal.map.KmlLayerInternal;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.TimeAwareLayer;
import com.esri.core.map.TimeExtent;
import com.esri.core.map.TimeInfo;
import com.esri.core.map.ogc.kml.KmlNode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * <p>
 * An OGC KML layer, which can be either a file stored on local device or an online service.
 * </p>
 */
public class KmlLayer extends Layer implements TimeAwareLayer {
	/**
	 * A hit test returns at most this many nodes.
	 */
	private static int maxHits = 5;

	private KmlLayerInternal internal;
	private TimeExtent       timeInterval;
	private KmlNodeEventListener nodeEventListener;
	private boolean remote=false;

	/**
	 * These labels must equal the event strings the internal layer passes to onNodeRefresh, or the
	 * events are dropped.
	 */
	private static enum Event {
		END_NODE_AUTO_REFRESH("node_auto_refreshed"), BEGIN_NODE_AUTO_REFRESH(
				"begin_node_auto_refresh");

		private String label;

		Event(String value) {
			label = value;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	/**
	 * <p>
	 * Creates a KML layer based on the specified source. The source can be
	 * either a name of KML file stored on device or a URL of KML service.
	 * </p>
	 * 
	 * @param kmlSource
	 *            String representing a full path to a KML file stored on local
	 *            device, or an URL connecting to a KML service.
	 * 
	 */
	public KmlLayer(String kmlSource) {
		this(kmlSource, null);
	}

	/**
	 * <p>
	 * Creates a KML layer based on the specified source and credentials. The
	 * source can be either a name of KML file stored on device or a URL of KML
	 * service.
	 * </p>
	 * 
	 * @param kmlSource
	 *            String representing a full path to a KML file stored on local
	 *            device, or an URL connecting to a KML service.
	 * @param credentials
	 *            User credentials for accessing secured KML service.
	 */
	public KmlLayer(String kmlSource, UserCredentials credentials) {
		super();
		// Credentials must be set before initLayer, which passes them to open.
		this.credentials = credentials;
		setUrl(kmlSource);
		this.initLayer();
	}

	/**
	 * Returns all the nodes that are intersected by the given Point. The
	 * returned nodes will be highlighted.
	 * 
	 * @param x
	 *            x coordinate of point in Map units.
	 * @param y
	 *            y coordinate of point in Map units.
	 * @param tolerance
	 *            hit tolerance.
	 * @return All nodes intersecting the given geometry.
	 */
	public KmlNode[] getKmlNodes(double x, double y, int tolerance) {
		return getKmlNodes(x, y, tolerance, true);
	}

	/**
	 * Returns all the nodes that are intersected by the given Point.
	 * 
	 * @param x
	 *            x coordinate of point in Map units.
	 * @param y
	 *            y coordinate of point in Map units.
	 * @param tolerance
	 *            hit tolerance.
	 * @param highlight
	 *            Whether to highlight the feature upon selection.
	 * @return All nodes intersecting the given geometry.
	 */
	public KmlNode[] getKmlNodes(double x, double y, int tolerance,
			boolean highlight) {
		KmlNode[] result = null;

		try {

			List<KmlNode> list = new ArrayList<KmlNode>();
			// Reset on every call, so highlighting is on only when this call asked for it and
			// found at least one node.
			internal.setHighlightHits(false);

			int size = internal.hitTest(x, y, tolerance, maxHits);

			if (size > 0) {
				for (int i = 0; i < size; i++) {
					KmlNode node = internal.getHitNode(i);
					// Null hits are dropped, so the array can be shorter than size.
					if (node != null) {
						list.add(node);
					}
				}
				if (highlight) {
					internal.setHighlightHits(true);
				}
			}

			result = list.toArray(new KmlNode[0]);

		} catch (Exception e) {
			// Checked failures from the internal layer come back unchecked. The same holds in the
			// other getters.
			throw new RuntimeException(e);
		}

		return result;
	}

	/**
	 * Sets the selection status of the given node.
	 * 
	 * @param node
	 *            The node whose selection status is to be set/reset.
	 * @param selected
	 *            A flag indicating whether the node is selected or not
	 *            selected.
	 */
	public void setSelectedNode(KmlNode node, boolean selected) {
		if (node != null) {
			if (internal != null) {
				internal.setNodeSelected(node, selected);
			}
		}
	}

	/**
	 * Sets the selection status of given notes.
	 * 
	 * @param nodes
	 *            The node whose selection status is to be set/reset.
	 * @param selected
	 *            A flag indicating whether the node is selected or not
	 *            selected.
	 */
	public void setSelectedNodes(KmlNode[] nodes, boolean selected) {

		if (nodes != null && nodes.length > 0) {
			for (KmlNode node : nodes) {
				setSelectedNode(node, selected);
			}
		}
	}

	@Override
	public void recycle() {
		super.recycle();
	}

	/**
	 * Clear all highlighted nodes at once.
	 */
	public void clearHighlightedNodes() {
		if (internal != null) {
			internal.clearHighlights();
		}
	}

	/**
	 * Gets the root nodes in the KML layer.
	 * 
	 * @return A list of root nodes in the KML layer.
	 */
	public List<KmlNode> getRootNodes() {
		List<KmlNode> list = new ArrayList<KmlNode>();
		try {
			if (internal != null) {
				int size = internal.getRootNodeCount();

				for (int i = 0; i < size; i++) {
					list.add(internal.getRootNode(i));
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return list;
	}

	@Override
	protected long create() {
		// The internal layer and its two forwarders are made once. Later calls only return the
		// existing handle.
		if (internal == null) {
			internal = new KmlLayerInternal(new SpatialRefForwarder());
			internal.setNodeEventListener(new NodeEventForwarder());
		}
		return internal.getHandle();
	}

	@Override
	/*
	 * NOTES: init the kml layer with a url,
	 */
	protected void initLayer() {
		// The constructor calls this, so internal is normally built here.
		if (internal == null) {
			this.nativeHandle = create();
		}

		boolean validUrl = false;
		String url = getUrl();
		if (url != null) {
			// The assignment records whether the source is remote. "http" matches "https" too. The
			// English locale keeps lower-casing from depending on the device locale.
			if(remote=url.toLowerCase(Locale.ENGLISH).startsWith("http")) {
				// supports remote kml url.
				validUrl = true;
			}

			else {
				// supports local kml url.
				File file = new File(url);
				// A local source must exist and be a regular file. A directory is rejected.
				if (file.exists() && file.isFile()) {
					validUrl = true;
				}
			}
		}

		if (validUrl) {
			try {
				// A local layer is marked initialized right after opening. A remote one waits for
				// the spatial reference callback below.
				if (internal.open(url, credentials)) {
					this.nativeHandle = internal.getHandle();

					// init full extent.
					this.setFullExtent(this.getFullExtent());

					// notify layer initialized for local layer
					if (!remote)
						changeStatus(STATUS.INITIALIZED);
				} 
				else {
					// kml reader fails with the given url
					Log.e("ArcGIS", "invalid path: " + url);
					// Every failure path reports this same status.
					changeStatus(STATUS.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED_KML_LAYER));
				}
			} catch (Exception e) {
				Log.e("ArcGIS", "url =" + url, e);
				changeStatus(STATUS.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED_KML_LAYER));
			}
		} else {
			Log.e("ArcGIS", "invalid path: " + url);
			changeStatus(STATUS.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED_KML_LAYER));
		}
	}

	public boolean isTimeAware() {
		if (internal != null) {
			return internal.isTimeAware();
		}
		return false;
	}

	public TimeExtent getTimeExtent() {
		if (internal != null) {
			try {
				return internal.getTimeExtent();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return null;
	}

	public TimeExtent getTimeInterval() {
		return this.timeInterval;
	}

	public void setTimeInterval(TimeExtent timeInterval) {
		if (internal != null) {
			// A null interval, or a call before internal exists, is ignored and keeps the previous
			// interval.
			if (timeInterval != null) {
				this.timeInterval = timeInterval;
				internal.setTimeInterval(this.timeInterval);
			}
		}
	}

	public TimeInfo getTimeInfo() {
		if (internal != null) {
			try {
				return internal.getTimeInfo();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return null;
	}

	// -------------------------------------------------------------------------
	// inner class
	// -------------------------------------------------------------------------
	// Forwards the native callback on spatial reference
	class SpatialRefForwarder implements KmlLayerInternal.SpatialReferenceCallback {

		public void updateSpatialReferenceStatus(int status, Object exception) {
			KmlLayer.this.updateSpatialReferenceStatus(status, exception);
		}

	}

	// Forwards the native callback on service layer events.
	class NodeEventForwarder implements KmlLayerInternal.KmlNodeEventListener {

		public void onNodeRefresh(String event, KmlNode root) {
			KmlLayer.this.dispatchNodeEvent(event, root);
		}

	}

	//handles SR changes
	protected void updateSpatialReferenceStatus(int status, Object exception) {
		// remote layers report their status here; local ones only pass it on.
		if(remote) {
			// For a remote layer, a non-negative status is success. On failure, a security
			// exception's code becomes the status, any other failure reports
			// INITIALIZATION_FAILED, and the base class is not told.
			if (status >= 0) {
				this.changeStatus(STATUS.INITIALIZED);
				super.updateSpatialReferenceStatus(status);
			}
			else {	
				if (exception instanceof EsriSecurityException) {
					this.changeStatus(STATUS.fromInt(((EsriSecurityException)exception).getCode()));
				}
				else {
					this.changeStatus(STATUS.INITIALIZATION_FAILED);
				}	
			}
		}
		else {
			super.updateSpatialReferenceStatus(status);
		}
	}

	//dispatch node event to the event listener.
	private void dispatchNodeEvent(String type, KmlNode root) {
		if (nodeEventListener != null) {
			// Types are matched ignoring case. Unknown types, or any event while no listener is
			// set, are dropped.
			if (Event.BEGIN_NODE_AUTO_REFRESH.toString().equalsIgnoreCase(type)) {
				nodeEventListener.onNodeBeginRefresh(root);
			} else if (Event.END_NODE_AUTO_REFRESH.toString().equalsIgnoreCase(
					type)) {
				nodeEventListener.onNodeEndRefresh(root);
			}
		}
	}	

	/**
	 * Listens to KML node auto refreshes
	 */
	public static interface KmlNodeEventListener {

		/**
		 * Responses to the event when a KML node begins auto refresh.
		 * 
		 * @param node
		 *            KML node that begins auto refresh.
		 */
		public void onNodeBeginRefresh(KmlNode node);

		/**
		 * Responses to the event when a KML node ends auto refresh.
		 * 
		 * @param node
		 *            KML node that ends auto refresh.
		 */
		public void onNodeEndRefresh(KmlNode node);

	}

	/**
	 * Specifies the event listener to listen to the KML node auto refresh.
	 * 
	 * @param listener
	 *            Callback event listener.
	 */
	public void setKmlNodeEventListener(KmlNodeEventListener listener) {
		// The listener is stored only if the internal layer exists. Otherwise the call has no
		// effect.
		if(internal!=null)
			nodeEventListener = listener;
	}	
}
