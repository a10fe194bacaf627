/*
 * Keeps each group layer's child handles in order and works out the group's full extent from them,
 * where the ArcGIS native renderer would also draw those children, which this stub never does.
 */
package com.esri.android.map;

import com.esri.core.geometry.Envelope;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the natives of GroupLayer in the closed native map renderer: each group's child
 * layer handles in drawing order, and its full extent, the union of its children's.
 */
@Implements(GroupLayer.class)
public class ShadowGroupLayer extends ShadowLayer {

    static final Map<Long, List<Long>> CHILDREN = new ConcurrentHashMap<>();

    @Resetter
    public static void reset() {
        CHILDREN.clear();
    }

    private static List<Long> children(long handle) {
        return CHILDREN.getOrDefault(handle, new CopyOnWriteArrayList<>());
    }

    @Implementation
    protected long nativeCreateLayer() {
        long handle = register(realLayer);
        CHILDREN.put(handle, new CopyOnWriteArrayList<>());
        return handle;
    }

    @Implementation
    protected int nativeLayerCount(long handle) {
        return children(handle).size();
    }

    @Implementation
    protected int nativeAddLayer(long handle, long layerHandle) {
        List<Long> children = children(handle);
        children.add(layerHandle);
        ShadowMapSurface.layersChanged();
        return children.size() - 1;
    }

    @Implementation
    protected boolean nativeInsertLayer(long handle, long layerHandle, int index) {
        List<Long> children = children(handle);
        children.add(Math.min(Math.max(index, 0), children.size()), layerHandle);
        ShadowMapSurface.layersChanged();
        return true;
    }

    @Implementation
    protected void nativeRemoveLayer(long handle, int index) {
        List<Long> children = children(handle);
        if (index >= 0 && index < children.size()) {
            children.remove(index);
        }
    }

    @Implementation
    protected void nativeClear(long handle) {
        children(handle).clear();
    }

    @Implementation
    protected boolean nativeQueryLayerByName(long handle, long layerHandle, String name) {
        return children(handle).contains(layerHandle);
    }

    @Implementation
    protected boolean nativeQueryLayerByIndex(long handle, long layerHandle, int index) {
        List<Long> children = children(handle);
        return index >= 0 && index < children.size() && children.get(index) == layerHandle;
    }

    @Implementation
    protected double[] nativeGetGroupLayerFullExtent(long handle) {
        Envelope union = null;
        for (long child : children(handle)) {
            State state = state(child);
            Envelope extent = state == null || state.layer == null ? null : state.layer.getFullExtent();
            if (extent == null || extent.isEmpty()) {
                continue;
            }
            if (union == null) {
                union = new Envelope(extent.getXMin(), extent.getYMin(), extent.getXMax(), extent.getYMax());
            } else {
                union.setCoords(Math.min(union.getXMin(), extent.getXMin()), Math.min(union.getYMin(), extent.getYMin()),
                        Math.max(union.getXMax(), extent.getXMax()), Math.max(union.getYMax(), extent.getYMax()));
            }
        }
        return bounds(union);
    }
}
