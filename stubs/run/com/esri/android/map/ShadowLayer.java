package com.esri.android.map;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the natives of Layer in the closed native map renderer: the renderer's record of
 * each layer, by handle. A layer is ready once its kind's native initialize has been called
 * (see the shadows of its subclasses); its spatial reference and extents come from there and from
 * the initial extent set here. Scales and render dpi are kept and read back.
 */
@Implements(Layer.class)
public class ShadowLayer {

    /** What the renderer holds for one layer handle. */
    static final class State {
        final Layer layer;
        volatile boolean ready;
        SpatialReference sr;
        Envelope fullExtent;
        Envelope initialExtent;
        double minScale;
        double maxScale;
        float dpi;
        /** A tiled layer's resolution at each level of its tiling. */
        double[] resolutions;

        State(Layer layer) {
            this.layer = layer;
        }
    }

    private static final AtomicLong HANDLES = new AtomicLong();
    static final Map<Long, State> LAYERS = new ConcurrentHashMap<>();

    @RealObject
    Layer realLayer;

    @Resetter
    public static void reset() {
        LAYERS.clear();
    }

    /** A new handle for the layer (null for one the map owns, such as its GPS layer). */
    static long register(Layer layer) {
        long handle = HANDLES.incrementAndGet();
        LAYERS.put(handle, new State(layer));
        return handle;
    }

    static State state(long handle) {
        return LAYERS.get(handle);
    }

    /** A layer is ready when initialized; a group layer when its first child is. */
    static boolean ready(long handle) {
        List<Long> children = ShadowGroupLayer.CHILDREN.get(handle);
        if (children != null) {
            return !children.isEmpty() && ready(children.get(0));
        }
        State state = state(handle);
        return state != null && state.ready;
    }

    /** The spatial reference of a ready layer; a group layer's is its first child's. */
    static SpatialReference spatialReference(long handle) {
        List<Long> children = ShadowGroupLayer.CHILDREN.get(handle);
        if (children != null) {
            return children.isEmpty() ? null : spatialReference(children.get(0));
        }
        State state = state(handle);
        return state == null ? null : state.sr;
    }

    /** Marks the layer initialized with its spatial reference and full extent; the maps look again. */
    static void initialized(long handle, int wkid, String wkt, double xmin, double ymin, double xmax, double ymax) {
        State state = state(handle);
        if (state == null) {
            return;
        }
        state.sr = wkid > 0 ? SpatialReference.create(wkid) : wkt != null ? SpatialReference.create(wkt) : null;
        Envelope extent = new Envelope(xmin, ymin, xmax, ymax);
        state.fullExtent = extent.isEmpty() || extent.getWidth() <= 0 ? null : extent;
        state.ready = true;
        ShadowMapSurface.layersChanged();
    }

    static double[] bounds(Envelope envelope) {
        return envelope == null ? null
                : new double[] { envelope.getXMin(), envelope.getYMin(), envelope.getXMax(), envelope.getYMax() };
    }

    @Implementation
    protected void nativeSetInitialExtent(long handle, double minX, double minY, double maxX, double maxY) {
        State state = state(handle);
        if (state != null) {
            state.initialExtent = new Envelope(minX, minY, maxX, maxY);
        }
    }

    @Implementation
    protected double[] navtiveGetInitialExtent(long handle) {
        State state = state(handle);
        return state == null ? null : bounds(state.initialExtent);
    }

    @Implementation
    protected double[] nativeGetFullExtent(long handle) {
        State state = state(handle);
        return state == null ? null : bounds(state.fullExtent);
    }

    @Implementation
    protected double nativeGetMaxScale(long handle) {
        State state = state(handle);
        return state == null ? 0 : state.maxScale;
    }

    @Implementation
    protected double nativeGetMinScale(long handle) {
        State state = state(handle);
        return state == null ? 0 : state.minScale;
    }

    @Implementation
    protected void nativeSetMaxScale(long handle, double maxScale) {
        State state = state(handle);
        if (state != null) {
            state.maxScale = maxScale;
        }
    }

    @Implementation
    protected void nativeSetMinScale(long handle, double minScale) {
        State state = state(handle);
        if (state != null) {
            state.minScale = minScale;
        }
    }

    @Implementation
    protected void nativeSetRenderPixelsPerInch(long handle, float pixelsPerInch) {
        State state = state(handle);
        if (state != null) {
            state.dpi = pixelsPerInch;
        }
    }

    @Implementation
    protected float nativeGetRenderPixelsPerInch(long handle) {
        State state = state(handle);
        return state == null ? 0 : state.dpi;
    }

    @Implementation
    protected void nativeRelease(long handle) {
        LAYERS.remove(handle);
    }
}
