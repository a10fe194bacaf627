package com.esri.android.map;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

/**
 * Provides interface to manage a set of layers. A GroupLayer object manages a
 * set of ordered layers, which makes it possible to manipulate the map content
 * or description easily.
 */
public class GroupLayer extends Layer {

	/**
	 * The ordered child layers.
	 */
	final List<Layer> childLayers = Collections.synchronizedList(new ArrayList<Layer>());

	/**
	 * The handle of the GraphicsLayerRequestCallback.
	 */
	private long graphicsLayerRequestHandle = -1;

	private final Object graphicsLayerRequestLock = new Object();

	/**
	 * Creates a GroupLayer object.
	 * 
	 */
	public GroupLayer() {
		this(true);
	}

	/**
	 * Create a GroupLayer object.
	 * 
	 * @param createNative
	 *            whether to initialize the layer on the service executor.
	 */
	public GroupLayer(boolean createNative) {
		if (createNative)
			try {
				// Initialization runs later on the service executor, so the constructor returns
				// before the callback handle exists. If the executor rejects the task, the error
				// is only printed and the handle stays -1 until
				// getAddGraphicsLayerRequestCallbackHandle creates it.
				getServiceExecutor().submit(new Runnable() {
					@Override
					public void run() {
						initLayer();
					}
				});
			} catch (RejectedExecutionException e) {
				e.printStackTrace();
			}
	}

	@Override
	protected long create() {
		return nativeCreateLayer();
	}

	@Override
	protected void initLayer() {
		synchronized (graphicsLayerRequestLock) {
			if (graphicsLayerRequestHandle == -1)
				graphicsLayerRequestHandle = nativeCreateAddGraphicLayerRequestCallback();
		}
	}
	
	@Override
	public boolean isInitialized()
	{
		// Only the first child decides the initialized state. An empty group is never initialized.
		if(childLayers.size() > 0)
			return getLayer(0).isInitialized();
		else
			return false;
	}

	/**
	 * Gets the array of the child layers.
	 * 
	 * @return array of child layers.
	 */
	public Layer[] getLayers() {
		synchronized (childLayers) {
			return childLayers.toArray(new Layer[0]);
		}
	}

	/**
	 * Gets the array of the child layers with the name specified.
	 * 
	 * @param layername
	 *            the name of the child layers to search
	 */
	public Layer[] getLayers(final String layername) {
		// Without a native handle, or with a null or empty name, an empty array is returned rather
		// than null.
		if (nativeHandle != 0 && layername != null && layername.length() > 0) {
			// in order to support layers in sub-group layers.
			ArrayList<Layer> uniqueLayers = new ArrayList<Layer>();
			collectLayersByName(uniqueLayers, layername);
			return uniqueLayers.toArray(new Layer[0]);
		}

		return new Layer[0];
	}

	/**
	 * Depth-first, a parent is collected before its children. Every layer with the name is
	 * collected, not only the first.
	 */
	private void collectLayersByName(List<Layer> collectedLayers, final String layername) {
		synchronized (childLayers) {
			for (Layer childLayer : childLayers) {
				if(childLayer.getName() != null)
					if(childLayer.getName().equals(layername))
						collectedLayers.add(childLayer);
				if (childLayer instanceof GroupLayer) {
					((GroupLayer) (childLayer)).collectLayersByName(collectedLayers, layername);
				}
			}
		}
	}

	/**
	 * Gets a layer from the collection of layers contained in the GroupLayer
	 * object.
	 * 
	 * @param layerId
	 *            The ID of the layer
	 * @return A layer of the specified ID.
	 */
	public Layer getLayerByID(final long layerId) {
		Layer layerFinded = null;
		synchronized (childLayers) {
			for (Layer childLayer : childLayers) {
				// The first match in depth-first order is returned. If there is no match, null is
				// returned.
				if (childLayer.getID() == layerId) {
					layerFinded = childLayer;
					break;
				}
				if (childLayer instanceof GroupLayer) {
					layerFinded = ((GroupLayer) (childLayer)).getLayerByID(layerId);
					if (layerFinded != null) {
						break;
					}
				}
			}
		}

		return layerFinded;
	}
	
	/**
	 * Gets a layer from the collection of layers contained in the GroupLayer
	 * object.
	 * 
	 * @param index
	 *            The zero based index of the layer
	 * @return A layer of the specified index.
	 */
	public Layer getLayer(int index) {
		Layer layer = null;
		synchronized (childLayers) {
			// An index at or past the end gives null.
			if (index < childLayers.size())
				layer = childLayers.get(index);
		}
		return layer;
	}

	/**
	 * Gets the number of layers in the GroupLayer object.
	 * 
	 * @return number of layers.
	 */
	public int count() {
		int count = 0;
		// The count comes from the native layer, not from the Java list. It is 0 before the native
		// layer exists.
		if (nativeHandle != 0)
			count = nativeLayerCount(nativeHandle);
		return count;
	}

	/**
	 * Appends a layer to the GroupLayer.
	 * 
	 * @param layer
	 *            The layer to append.
	 * @return the index returned by the native layer, or -1 if nothing was
	 *         added.
	 * @throws IllegalArgumentException
	 *             if the layer has already been added.
	 */
	public int addLayer(Layer layer) {
		int index = -1;

		if (nativeHandle != 0 && layer != null)
			synchronized (childLayers) {
				if (containsLayer(this, layer))
					throw new IllegalArgumentException(
							"The layer oject is null, or index is out of range, or the layer has been existed.");

				// The native layer is updated before the Java list. The returned index is the one
				// the native layer reports.
				index = nativeAddLayer(nativeHandle, layer.getID());
				childLayers.add(layer);
				isLegendVisibleInHierarchy(layer);
			}

		return index;
	}

	/**
	 * The parent's status handler and surface are copied only when the parent has both and the
	 * child has neither, so a child that already has its own keeps them. Nested groups are walked
	 * so that the whole subtree inherits them.
	 */
	private void isLegendVisibleInHierarchy(Layer layer) {
		// copy parent's statusHandler and surface
		if (this.statusHandler != null && this.surface != null) {
			if (layer.statusHandler == null && layer.surface == null) {
				layer.statusHandler = this.statusHandler;
				layer.surface = this.surface;
				if (layer instanceof GroupLayer) {
					GroupLayer groupLayer = (GroupLayer) layer;

					if (groupLayer.getLayers() != null && groupLayer.getLayers().length > 0) {
						Layer[] childLayers = groupLayer.getLayers();
						for (Layer childLayer : childLayers) {
							isLegendVisibleInHierarchy(childLayer);
						}
					}
				}

				if (layer instanceof TiledLayer) {
					applyRenderResolution(layer, TiledLayer.maxRenderDpi);
				} else if (layer instanceof DynamicLayer) {
					applyRenderResolution(layer, DynamicLayer.maxRenderPixelsPerInch);
				}
			}
		}

		// The parent link is set even when nothing was copied above.
		layer.parent = this;
	}

	private void applyRenderResolution(Layer layer, float maxfactor) {
		// Callers only reach here after checking that this group's surface is non-null.
		float surfaceDPI = this.surface.getDpi();

		if (layer.isRenderNativeResolution()) {
			layer.setRenderPixelsPerInch(surfaceDPI);
		} else {
			// The render density is capped. For instance, with a cap of 240 and a surface at 320
			// dpi, 240 is used. With a surface at 160 dpi, 160 is used. Layers that render at
			// native resolution always take the surface DPI.
			if (surfaceDPI >= maxfactor) {
				layer.setRenderPixelsPerInch(maxfactor);
			} else {
				layer.setRenderPixelsPerInch(surfaceDPI);
			}
		}
	}

	/**
	 * Inserts a layer at the specified index.
	 * 
	 * @param layer
	 *            The layer to insert
	 * @param index
	 *            The zero based index of where to insert the layer, or equal to
	 *            the layer count.
	 */
	public boolean addLayer(Layer layer, int index) {
		if (nativeHandle != 0 && layer != null)
			synchronized (childLayers) {
				if (containsLayer(this, layer))
					throw new IllegalArgumentException(
							"The layer oject is null,or index is out of range, or the layer has been existed.");

				// If the native layer refuses the insertion, false is returned and the Java list
				// is left as it was.
				if (nativeInsertLayer(nativeHandle, layer.nativeHandle, index) == false)
					return false;

				// An index past the end of the Java list appends instead of throwing
				// IndexOutOfBoundsException.
				if (index <= childLayers.size())
					childLayers.add(index, layer);
				else
					childLayers.add(layer);
				isLegendVisibleInHierarchy(layer);
				return true;
			}
		return false;
	}

	private boolean containsLayer(GroupLayer groupLayer, Layer layer) {
		for (int i = 0; i < groupLayer.count(); i++) {
			Layer childLayer = groupLayer.getLayer(i);
			// Layers are matched by native handle, not by object identity. The search also
			// descends into nested groups, so a layer already held anywhere below this group
			// counts as contained.
			if (childLayer.nativeHandle == layer.nativeHandle) {
				return true;
			}
			if (childLayer instanceof GroupLayer && containsLayer((GroupLayer) childLayer, layer))
				return true;
		}
		return false;
	}

	/**
	 * Appends layers to the GroupLayer.
	 * 
	 * @param layers
	 *            The layers to append.
	 * @throws IllegalArgumentException
	 *             if a layer is null or has already been added.
	 */
	public void addLayers(Layer[] layers) {
		if (nativeHandle != 0 && layers != null && layers.length > 0) {
			synchronized (childLayers) {
				for (Layer layer : layers) {
					// Layers are checked and added one at a time. If a later layer is null or
					// already present, the earlier ones stay added when the exception is thrown.
					if (layer == null || nativeHandle == 0L || containsLayer(this, layer))
						throw new IllegalArgumentException(
								"The layer oject is null,or index is out of range, or the layer has been existed.");
					nativeAddLayer(nativeHandle, layer.getID());
					childLayers.add(layer);
					isLegendVisibleInHierarchy(layer);
				}
			}
		}
	}

	/**
	 * Removes all layers from the GroupLayer.
	 */
	public void removeAll() {
		if (nativeHandle != 0) {
			synchronized (childLayers) {
				nativeClear(nativeHandle);
				for (Layer layer : childLayers) {
					layer.statusHandler = null;
					layer.surface = null;
					layer.parent = null;
				}
				childLayers.clear();
			}
		}
	}

	/**
	 * Queries to see if a layer is contained in the GroupLayer object.
	 * 
	 * @param layername
	 *            The name of layer to query. true if the layer is in the
	 *            GroupLayer; false if not.
	 */
	public boolean hasLayer(final String layername) {
		boolean contains = false;

		if (nativeHandle != 0 && layername != null) {
			synchronized (childLayers) {
				for (Layer layer : childLayers) {
					// The name match ignores case. Only the first matching child is checked, and
					// the answer comes from the native query.
					if (layer.getName() != null && layer.getName().equalsIgnoreCase(layername)) {
						contains = nativeQueryLayerByName(nativeHandle, layer.nativeHandle, layername);
						break;
					}
				}
			}
		}

		return contains;
	}

	/**
	 * Queries to see if a layer is contained in the GroupLayer object.
	 * 
	 * @param position
	 *            The zero based index. true if the layer is in the GroupLayer;
	 *            false if not.
	 */
	public boolean hasLayer(final int position) {
		boolean contains = false;

		if (nativeHandle != 0) {
			if (childLayers.size() > 0 && position < childLayers.size()) {
				synchronized (childLayers) {
					Layer layer = childLayers.get(position);
					if (layer != null) {
						contains = nativeQueryLayerByIndex(nativeHandle, layer.nativeHandle, position);
					}
				}
			}
		}

		return contains;
	}

	/**
	 * Removes a layer at the specified index from the GroupLayer.
	 * 
	 * @param layerPostion
	 *            the index of layer to remove
	 */
	public void removeLayer(final int layerPostion) {
		if (nativeHandle != 0) {
			if (childLayers.size() > 0 && layerPostion < childLayers.size()) {
				synchronized (childLayers) {
					Layer layer = childLayers.get(layerPostion);
					if (layer != null) {
						nativeRemoveLayer(nativeHandle, layerPostion);
						childLayers.remove(layerPostion);
						// Clearing these lets the layer be added again later, because the copy
						// into it only happens when both fields are null.
						layer.statusHandler = null;
						layer.surface = null;
						layer.parent = null;
					}
				}
			}
		}
	}

	/**
	 * Removes layer objects with the name specified from the GroupLayer object.
	 * In the event that two or more layers share the same name, all layers with
	 * that name are deleted.
	 * 
	 * @param layerName
	 *            The name of the layer to remove.
	 */
	public void removeLayers(String layerName) {
		if (nativeHandle != 0 && childLayers.size() > 0) {
			if (layerName != null && layerName.length() > 0) {
				synchronized (childLayers) {
					removeLayersNamed(this, layerName);
				}
			}
		}
	}

	private void removeLayersNamed(GroupLayer groupLayer, String name) {
		Iterator<Layer> iterator = groupLayer.childLayers.iterator();
		while (iterator.hasNext()) {
			Layer layer = iterator.next();
			if (layer.getName() != null && layer.getName().equalsIgnoreCase(name)) {
				int index = groupLayer.childLayers.indexOf(layer);
				if (index >= 0) {
					nativeRemoveLayer(groupLayer.nativeHandle, index);
					// Removing through the iterator avoids a ConcurrentModificationException on
					// the list being walked.
					iterator.remove();

					layer.statusHandler = null;
					layer.surface = null;
					layer.parent = null;
				}
			}

			// Nested groups are searched too, so matching layers at any depth are removed.
			if (layer instanceof GroupLayer)
				synchronized (((GroupLayer) layer).childLayers) {
					removeLayersNamed((GroupLayer) layer, name);
				}
		}
	}

	/**
	 * Get the full extent of the GroupLayer as reported by the native layer.
	 * Null is returned if no extent is available.
	 * 
	 */
	@Override
	public Envelope getFullExtent() {
		Envelope mbe = null;

		if (nativeHandle != 0) {
			double[] data = nativeGetGroupLayerFullExtent(nativeHandle);
			// Only a four-value result yields an envelope. Any other result gives null.
			if (data != null && data.length == 4)
				mbe = new Envelope(data[0], data[1], data[2], data[3]);
		}
		return mbe;
	}

	@Override
	protected void setDefaultSpatialReference(SpatialReference sr) {
		super.setDefaultSpatialReference(sr);
	}

	/**
	 * Gets the default spatial reference of the GroupLayer. If none is set on
	 * the GroupLayer itself, the default spatial reference of the first child
	 * layer is used when that layer is initialized. Null is returned otherwise.
	 * 
	 */
	@Override
	public SpatialReference getDefaultSpatialReference() {
		// A spatial reference set on this group wins. The first child is used only once it is
		// initialized.
		if (super.getDefaultSpatialReference() != null) {
			return super.getDefaultSpatialReference();
		}

		if (childLayers.size() > 0 && childLayers.get(0).isInitialized())
			return childLayers.get(0).getDefaultSpatialReference();

		return null;
	}

	/**
	 * Recycles all child layers, removes them and recycles this layer.
	 * 
	 */
	@Override
	public void recycle() {
		// Children are recycled and removed before this layer recycles itself.
		createStatusHandler();
		super.recycle();
	}

	private void createStatusHandler() {
		try {
			synchronized (childLayers) {
				for (Layer childLayer : childLayers) {
					childLayer.recycle();
				}
			}
		} finally {
			// The list is cleared even if recycling a child throws.
			childLayers.clear();
		}
	}

	@Override
	protected void finalize() throws Throwable {
		createStatusHandler();
		super.finalize();
	}

	@Override
	public void setOpacity(float opacity) {
		if (nativeHandle != 0) {
			// The stored opacity changes only when the native layer accepted the value. Without a
			// native handle the call has no effect.
			nativeSetOpacity(nativeHandle, opacity);
			this.opacity = opacity;
		}
	}

	/**
	 * Gets the handle of the GraphicsLayerRequestCallback, creating it if it
	 * does not exist yet.
	 * 
	 * @return the callback handle.
	 */
	public long getAddGraphicsLayerRequestCallbackHandle() {
		// -1 marks a handle not yet created. It is created on first request unless initLayer
		// already set it.
		synchronized (graphicsLayerRequestLock) {
			if (graphicsLayerRequestHandle == -1) {
				graphicsLayerRequestHandle = nativeCreateAddGraphicLayerRequestCallback();
			}
			return graphicsLayerRequestHandle;
		}
	}

	/**
	 * native method
	 */
	native long nativeCreateLayer();

	native long nativeCreateAddGraphicLayerRequestCallback();

	/**
	 * native method
	 */
	native boolean nativeQueryLayerByIndex(long handle, long layerHandle, int position);

	/**
	 * native method
	 */
	native boolean nativeQueryLayerByName(long handle, long layerHandle, String layername);

	/**
	 * native method
	 */
	native long nativeGetLayerByName(long handle, String layername);

	/**
	 * native method
	 */
	native long nativeGetLayerByIndex(long handle, int position);

	/**
	 * native method
	 */
	native int nativeLayerCount(long handle);

	/**
	 * native method
	 */
	native int nativeAddLayer(long handle, long layerHandle);

	/**
	 * native method
	 */
	native boolean nativeInsertLayer(long handle, long layerHandle, int layerPostion);

	/**
	 * native method
	 */
	native void nativeRemoveLayer(long handle, int layerPostion);

	/**
	 * native method
	 */
	native void nativeClear(long handle);

	/**
	 * native method
	 */
	native double[] nativeGetGroupLayerFullExtent(long handle);

	/**
	 * native method
	 */
	native boolean nativeCheckSpatialReference(long handle, int esriSR, String wktSR);

	/**
	 * Multiplies the opacity of each layer in the hierarchy by the given scale.
	 * @param groupLayer
	 * @param scale
	 */
	private void scaleChildOpacity(GroupLayer groupLayer, float scale){
		for (int i = 0; i < groupLayer.count(); i++) {
			Layer layer = groupLayer.getLayer(i);
			float childOpacity = layer.getOpacity();
			// Each child's own opacity is multiplied by the scale, so 0.8 with a scale of 0.5
			// becomes 0.4.
			layer.setOpacity(childOpacity * scale); 
			if (layer instanceof GroupLayer)
				scaleChildOpacity((GroupLayer) layer, scale);
		}
	}

	/**
	 * Creates a GraphicsLayer with the given name and adds it at the given
	 * index, or appends it if the index is not below the number of child
	 * layers.
	 * 
	 * @param layerName
	 *            The name of the GraphicsLayer
	 * @param layerPostion
	 *            The index to insert the GraphicsLayer at.
	 */
	protected void graphicsLayerAddRequest(String layerName, int layerPostion) throws Exception {
		GraphicsLayer graphicsLayerToAdd = new GraphicsLayer();
		graphicsLayerToAdd.setName(layerName);

		// A position at or past the end of the Java list appends. Any other position inserts
		// there.
		if (layerPostion >= childLayers.size())
			addLayer(graphicsLayerToAdd);
		else
			addLayer(graphicsLayerToAdd, layerPostion);
	}
}
