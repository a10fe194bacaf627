package com.esri.android.map;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.LinearUnit;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.geometry.Unit;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowGLSurfaceView;

/**
 * Stand-in for the natives of MapSurface in the closed native map renderer, which draws nothing
 * here. Each map handle keeps its layers in drawing order, its spatial reference and its viewport:
 * center, resolution (map units per pixel), rotation and the size of the view, through which
 * screen and map points are converted and every navigation call acts. A positive rotation turns
 * the content counterclockwise on the screen, so that a pinch turns it with the fingers
 * (MapOnTouchListener adds the previous angle less the new one). When the base layer (the first)
 * is initialized, the map takes its spatial reference and its initial (or full) extent; then it
 * makes the renderer's upcalls on the main looper: MapSurface.spatialReferenceInitialized once,
 * Layer.updateSpatialReferenceStatus(1) for each layer, group children included, as it becomes
 * ready, and MapSurface.requestRender(false) after each navigation call.
 */
@Implements(MapSurface.class)
public class ShadowMapSurface extends ShadowGLSurfaceView {

    private static final double INCHES_PER_METER = 1 / 0.0254;
    private static final double METERS_PER_DEGREE = Math.PI / 180 * 6378137;
    private static final AtomicLong HANDLES = new AtomicLong();
    static final Map<Long, ShadowMapSurface> MAPS = new ConcurrentHashMap<>();

    @RealObject
    MapSurface surface;

    private int width;
    private int height;
    private float dpi;
    volatile SpatialReference sr;
    private boolean srAnnounced;
    private boolean extentSet;
    private boolean anchored;
    /** An extent set before the view had its size, fitted again once it has. */
    private Envelope unsized;
    double centerX;
    double centerY;
    double resolution = Double.NaN;
    private double rotation;
    private Envelope maxExtent;
    private double minResolution = Double.NaN;
    private double maxResolution = Double.NaN;
    private double minScale;
    private double maxScale;
    private boolean wrapAround;
    private long gpsLayer;
    final List<Long> layers = new CopyOnWriteArrayList<>();
    private final Set<Long> loaded = ConcurrentHashMap.newKeySet();

    @Resetter
    public static void reset() {
        MAPS.clear();
    }

    /** Has every map look again, on the main looper, for layers that have become ready. */
    static void layersChanged() {
        new Handler(Looper.getMainLooper()).post(() -> MAPS.values().forEach(ShadowMapSurface::update));
    }

    /** The map that holds the layer, in a group or as its GPS layer; null if none does. */
    static ShadowMapSurface mapOf(long layerHandle) {
        for (ShadowMapSurface map : MAPS.values()) {
            if (map.gpsLayer == layerHandle || holds(map.layers, layerHandle)) {
                return map;
            }
        }
        return null;
    }

    private static boolean holds(List<Long> handles, long layerHandle) {
        for (long handle : handles) {
            List<Long> children = ShadowGroupLayer.CHILDREN.get(handle);
            if (handle == layerHandle || children != null && holds(children, layerHandle)) {
                return true;
            }
        }
        return false;
    }

    private void update() {
        if (sr == null && !layers.isEmpty() && ShadowLayer.ready(layers.get(0))) {
            long base = layers.get(0);
            ShadowLayer.State state = ShadowLayer.state(base);
            Envelope full = state.layer == null ? state.fullExtent : state.layer.getFullExtent();
            Envelope start = state.initialExtent != null ? state.initialExtent : full;
            if (!extentSet && start != null) {
                double x = centerX, y = centerY, given = resolution;
                setExtent(start);
                // A center or resolution given before the map loaded (restoreState) stays.
                if (anchored || !Double.isNaN(given)) {
                    unsized = null;
                    center(anchored ? x : centerX, anchored ? y : centerY);
                    resolution = Double.isNaN(given) ? resolution : given;
                }
            }
            maxExtent = maxExtent == null ? full : maxExtent;
            sr = ShadowLayer.spatialReference(base);
        }
        if (sr == null) {
            return;
        }
        if (!srAnnounced) {
            srAnnounced = true;
            call(MapSurface.class, surface, "spatialReferenceInitialized");
        }
        announce(layers);
    }

    private void announce(List<Long> handles) {
        for (long handle : handles) {
            ShadowLayer.State state = ShadowLayer.state(handle);
            if (state != null && state.layer != null && ShadowLayer.ready(handle) && loaded.add(handle)) {
                call(Layer.class, state.layer, "updateSpatialReferenceStatus", 1);
            }
            List<Long> children = ShadowGroupLayer.CHILDREN.get(handle);
            if (children != null) {
                announce(children);
            }
        }
    }

    private static void call(Class<?> type, Object target, String name, Object... args) {
        try {
            Method method = args.length == 0 ? type.getDeclaredMethod(name)
                    : type.getDeclaredMethod(name, args[0] instanceof Boolean ? boolean.class : int.class);
            method.setAccessible(true);
            method.invoke(target, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The renderer's upcall once the view has moved, MapSurface.requestRender(false), on the main looper. */
    private void moved() {
        new Handler(Looper.getMainLooper()).post(() -> call(MapSurface.class, surface, "requestRender", false));
    }

    // Viewport

    int width() {
        sized();
        return surface.getWidth() > 0 ? surface.getWidth() : width;
    }

    int height() {
        sized();
        return surface.getHeight() > 0 ? surface.getHeight() : height;
    }

    private void sized() {
        Envelope extent = unsized;
        if (extent != null && surface.getWidth() > 0) {
            unsized = null;
            setExtent(extent);
        }
    }

    double[] toMap(double x, double y) {
        double dx = x - width() / 2.0;
        double dy = height() / 2.0 - y;
        double cos = Math.cos(Math.toRadians(rotation));
        double sin = -Math.sin(Math.toRadians(rotation));
        return new double[] { centerX + (dx * cos - dy * sin) * resolution, centerY + (dx * sin + dy * cos) * resolution };
    }

    double[] toScreen(double x, double y) {
        double dx = (x - centerX) / resolution;
        double dy = (y - centerY) / resolution;
        double cos = Math.cos(Math.toRadians(rotation));
        double sin = -Math.sin(Math.toRadians(rotation));
        return new double[] { width() / 2.0 + dx * cos + dy * sin, height() / 2.0 + dx * sin - dy * cos };
    }

    /** Makes the change while the map point under the screen point stays there. */
    private void keep(double x, double y, Runnable change) {
        double[] before = toMap(x, y);
        change.run();
        double[] after = toMap(x, y);
        centerX += before[0] - after[0];
        centerY += before[1] - after[1];
    }

    void center(double x, double y) {
        centerX = x;
        centerY = y;
    }

    private void setExtent(Envelope extent) {
        unsized = surface.getWidth() > 0 ? null : extent;
        center(extent.getCenterX(), extent.getCenterY());
        resolution = Math.max(extent.getWidth() / width(), extent.getHeight() / height());
        extentSet = true;
    }

    /** Map units per pixel times pixels per inch times inches per map unit. */
    private double scalePerResolution() {
        Unit unit = sr == null || sr.getID() <= 0 ? null : sr.getUnit();
        double meters = unit instanceof LinearUnit ? ((LinearUnit) unit).convertToMeters(1)
                : unit != null && unit.getUnitType() == Unit.UnitType.ANGULAR ? METERS_PER_DEGREE : 1;
        return dpi * meters * INCHES_PER_METER;
    }

    @Implementation
    protected long nativeMapCreate(String workingDir, int width, int height, float dpi, boolean supportedDevice) {
        this.width = width;
        this.height = height;
        this.dpi = dpi;
        long handle = HANDLES.incrementAndGet();
        MAPS.put(handle, this);
        return handle;
    }

    @Implementation
    protected void nativeMapSetup(long handle, int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Implementation
    protected void nativeMapRelease(long handle) {
        MAPS.remove(handle);
    }

    @Implementation
    protected boolean nativeSetSpatialReference(long handle, int wkid, String wkt, double xMin, double yMin,
            double xMax, double yMax) {
        setExtent(new Envelope(xMin, yMin, xMax, yMax));
        maxExtent = new Envelope(xMin, yMin, xMax, yMax);
        sr = wkid > 0 ? SpatialReference.create(wkid) : SpatialReference.create(wkt);
        layersChanged();
        return true;
    }

    @Implementation
    protected String[] nativeMapGetSpatialReference(long handle) {
        SpatialReference current = sr;
        return current == null ? null : new String[] { String.valueOf(current.getID()), current.getText() };
    }

    /** Adds at the index, or on top for -1; answers the index. */
    @Implementation
    protected int nativeMapAddLayer(long handle, long layerHandle, int index) {
        int at = index < 0 || index > layers.size() ? layers.size() : index;
        layers.add(at, layerHandle);
        layersChanged();
        return at;
    }

    @Implementation
    protected void nativeMapRemoveLayerAtIndex(long handle, long layerHandle, int index) {
        layers.remove(Long.valueOf(layerHandle));
        loaded.remove(layerHandle);
    }

    @Implementation
    protected long nativeGetGPSLayer(long handle) {
        if (gpsLayer == 0) {
            gpsLayer = ShadowLayer.register(null);
        }
        return gpsLayer;
    }

    @Implementation
    protected double[] nativeMapGetMaxExtent(long handle) {
        return ShadowLayer.bounds(maxExtent);
    }

    @Implementation
    protected void nativeMapSetMaxExtent(long handle, double xMin, double yMin, double xMax, double yMax) {
        maxExtent = new Envelope(xMin, yMin, xMax, yMax);
    }

    @Implementation
    protected void nativeMapSetExtent(long handle, double xMin, double yMin, double xMax, double yMax) {
        setExtent(new Envelope(xMin, yMin, xMax, yMax));
        moved();
    }

    /** The bounds of the four corners of the view; null until the map has an extent. */
    @Implementation
    protected double[] nativeQueryExtent(long handle) {
        if (Double.isNaN(resolution)) {
            return null;
        }
        Envelope extent = null;
        for (double[] corner : new double[][] { { 0, 0 }, { width(), 0 }, { 0, height() }, { width(), height() } }) {
            double[] xy = toMap(corner[0], corner[1]);
            extent = extent == null ? new Envelope(xy[0], xy[1], xy[0], xy[1])
                    : new Envelope(Math.min(extent.getXMin(), xy[0]), Math.min(extent.getYMin(), xy[1]),
                            Math.max(extent.getXMax(), xy[0]), Math.max(extent.getYMax(), xy[1]));
        }
        return ShadowLayer.bounds(extent);
    }

    @Implementation
    protected double[] nativeMapGetMapAnchor(long handle) {
        return new double[] { centerX, centerY };
    }

    @Implementation
    protected void nativeMapSetMapAnchor(long handle, double x, double y, boolean animated) {
        center(x, y);
        anchored = true;
        moved();
    }

    @Implementation
    protected double nativeMapGetResolution(long handle) {
        sized();
        return resolution;
    }

    @Implementation
    protected void nativeMapSetResolution(long handle, double resolution, boolean animated) {
        this.resolution = resolution;
        moved();
    }

    @Implementation
    protected void nativeMapSetResolutionAt(long handle, double resolution, float x, float y, boolean animated) {
        keep(x, y, () -> this.resolution = resolution);
        moved();
    }

    @Implementation
    protected double nativeMapGetScale(long handle) {
        sized();
        return resolution * scalePerResolution();
    }

    @Implementation
    protected void nativeMapSetScale(long handle, double scale, boolean animated) {
        resolution = scale / scalePerResolution();
        moved();
    }

    /** Centers the map at the map point, at the scale. */
    @Implementation
    protected void nativeMapSetScaleAt(long handle, double scale, double x, double y) {
        center(x, y);
        resolution = scale / scalePerResolution();
        moved();
    }

    /** Moves the map's content by the screen distance: the center goes the other way. */
    @Implementation
    protected void nativeMapPan(long handle, float dx, float dy, boolean animated) {
        double[] xy = toMap(width() / 2.0 - dx, height() / 2.0 - dy);
        center(xy[0], xy[1]);
        moved();
    }

    /** A factor above 1 zooms in. */
    @Implementation
    protected void nativeMapZoom(long handle, double factor) {
        resolution /= factor;
        moved();
    }

    @Implementation
    protected void nativeMapZoomAt(long handle, double factor, float x, float y, boolean animated) {
        keep(x, y, () -> resolution /= factor);
        moved();
    }

    @Implementation
    protected void nativeMapSetOrientation(long handle, double angle, boolean animated) {
        rotation = (angle % 360 + 360) % 360;
        moved();
    }

    @Implementation
    protected void nativeMapSetOrientationAt(long handle, double angle, float x, float y, boolean animated) {
        keep(x, y, () -> rotation = (angle % 360 + 360) % 360);
        moved();
    }

    @Implementation
    protected double nativeMapGetOrientation(long handle) {
        return rotation;
    }

    @Implementation
    protected float[] nativeMapToScreenPoint(long handle, double x, double y) {
        double[] xy = toScreen(x, y);
        return new float[] { (float) xy[0], (float) xy[1] };
    }

    @Implementation
    protected double[] nativeMapToMapPoint(long handle, float x, float y) {
        return toMap(x, y);
    }

    @Implementation
    protected double nativeGetMinResolution(long handle) {
        return minResolution;
    }

    @Implementation
    protected void nativeSetMinResolution(long handle, double resolution) {
        minResolution = resolution;
    }

    @Implementation
    protected double nativeGetMaxResolution(long handle) {
        return maxResolution;
    }

    @Implementation
    protected void nativeSetMaxResolution(long handle, double resolution) {
        maxResolution = resolution;
    }

    @Implementation
    protected double nativeGetMinScale(long handle) {
        return minScale;
    }

    @Implementation
    protected void nativeSetMinScale(long handle, double scale) {
        minScale = scale;
    }

    @Implementation
    protected double nativeGetMaxScale(long handle) {
        return maxScale;
    }

    @Implementation
    protected void nativeSetMaxScale(long handle, double scale) {
        maxScale = scale;
    }

    @Implementation
    protected void nativeEnableWrapAround(long handle) {
        wrapAround = true;
    }

    @Implementation
    protected void nativeDisableWrapAround(long handle) {
        wrapAround = false;
    }

    @Implementation
    protected boolean nativeIsWrapAroundEnabled(long handle) {
        return wrapAround;
    }

    /** The frame is drawn at once (into nothing), so a render to a bitmap doesn't wait for a GL thread. */
    @Implementation
    protected void nativeForceRedraw(long handle) {
        surface.onDrawFrame(null);
    }

    @Implementation
    protected boolean nativeMapRenderToFile(long handle, float x, float y, Bitmap bitmap, long deviceHandle) {
        return true;
    }
}
