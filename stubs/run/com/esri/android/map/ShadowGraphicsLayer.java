/*
 * Keeps each layer handle's graphics in memory, with their symbol, shape, attributes, draw order,
 * visibility and selection, and answers the GraphicsLayer natives from that store, including hit
 * tests measured through ShadowMapSurface and the geometry engine. Unlike the ArcGIS native
 * renderer, which draws a layer's graphics, this stub never draws anything.
 */
package com.esri.android.map;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.internal.util.JsonUtils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the natives of GraphicsLayer in the closed native map renderer: the graphics store
 * of each layer handle, with each graphic's symbol, shape, attributes, draw order, visibility and
 * selection by its ID; the layer's renderer and selection color as set; and the hit test, which
 * takes a screen point through the viewport of the layer's map (ShadowMapSurface) and measures
 * with the geometry engine (its own stand-in). Nothing is drawn.
 */
@Implements(GraphicsLayer.class)
public class ShadowGraphicsLayer extends ShadowLayer {

    static final class Item {
        final int uid;
        String symbol;
        byte[] shape;
        String attributes;
        int drawOrder;
        boolean visible = true;
        boolean selected;

        Item(int uid) {
            this.uid = uid;
        }
    }

    static final class Store {
        final Map<Integer, Item> items = new LinkedHashMap<>();
        int lastUid;
        byte[] renderer;
        int selectionColor = 0xffffff00; // cyan, in the renderer's ABGR order

        synchronized int add(String symbol, byte[] shape, String attributes, int drawOrder) {
            Item item = new Item(++lastUid);
            item.symbol = symbol;
            item.shape = shape;
            item.attributes = attributes;
            item.drawOrder = drawOrder;
            items.put(item.uid, item);
            return item.uid;
        }
    }

    static final Map<Long, Store> STORES = new ConcurrentHashMap<>();

    @Resetter
    public static void reset() {
        STORES.clear();
    }

    static Store store(long handle) {
        return STORES.computeIfAbsent(handle, h -> new Store());
    }

    private static Item item(long handle, int uid) {
        Store store = store(handle);
        synchronized (store) {
            return store.items.get(uid);
        }
    }

    private static String text(ByteBuffer buffer) {
        if (buffer == null) {
            return null;
        }
        ByteBuffer bytes = buffer.duplicate();
        bytes.rewind();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte b; bytes.hasRemaining() && (b = bytes.get()) != 0;) {
            out.write(b);
        }
        return new String(out.toByteArray());
    }

    @Implementation
    protected long nativeCreateLayer(int renderingMode, int markerRotationMode) {
        return register(realLayer);
    }

    @Implementation
    protected void nativeInitialize(long handle, String wkt, int wkid, double xmin, double ymin, double xmax,
            double ymax) {
        initialized(handle, wkid, wkt, xmin, ymin, xmax, ymax);
    }

    @Implementation
    protected int nativeAddGraphic(long handle, String symbol, byte[] geometry, String infoTemplate,
            String attributes, int drawOrder) {
        return store(handle).add(symbol, geometry, attributes, drawOrder);
    }

    /** Each slot becomes a graphic; an empty slot (the Java side leaves one per null graphic) gets -1. */
    @Implementation
    protected int[] nativeAddGraphics(long handle, ByteBuffer[] symbol, byte[][] geometry, ByteBuffer[] infoTemplate,
            ByteBuffer[] attribute, int[] drawOrder) {
        int[] uids = new int[geometry.length];
        for (int i = 0; i < uids.length; i++) {
            uids[i] = symbol[i] == null && geometry[i] == null && attribute[i] == null ? -1
                    : store(handle).add(text(symbol[i]), geometry[i], text(attribute[i]), drawOrder[i]);
        }
        return uids;
    }

    @Implementation
    protected void nativeUpdateGraphic(long handle, int uid, String symbol, byte[] geometry, String infoTemplate,
            String attributes, int drawOrder) {
        Item item = item(handle, uid);
        if (item != null) {
            item.symbol = symbol;
            item.shape = geometry;
            item.attributes = attributes;
            item.drawOrder = drawOrder;
        }
    }

    @Implementation
    protected void nativeUpdateGraphics(long handle, int[] uids, ByteBuffer[] symbol, byte[][] geometry,
            ByteBuffer[] infoTemplate, ByteBuffer[] attribute, int[] drawOrder) {
        for (int i = 0; i < uids.length; i++) {
            nativeUpdateGraphic(handle, uids[i], text(symbol[i]), geometry[i], null, text(attribute[i]), drawOrder[i]);
        }
    }

    @Implementation
    protected void nativeUpdateGraphicsDrawOrder(long handle, int[] uids, int[] drawOrder) {
        for (int i = 0; i < uids.length; i++) {
            Item item = item(handle, uids[i]);
            if (item != null) {
                item.drawOrder = drawOrder[i];
            }
        }
    }

    @Implementation
    protected void nativeUpdateGraphicGeometry(long handle, int uid, byte[] geometry) {
        Item item = item(handle, uid);
        if (item != null) {
            item.shape = geometry;
        }
    }

    @Implementation
    protected void nativeUpdateGraphicAttributes(long handle, int uid, String attributes) {
        Item item = item(handle, uid);
        if (item != null) {
            item.attributes = attributes;
        }
    }

    @Implementation
    protected void nativeUpdateGraphicSymbol(long handle, int uid, String symbol) {
        Item item = item(handle, uid);
        if (item != null) {
            item.symbol = symbol;
        }
    }

    @Implementation
    protected void nativeMoveGraphic(long handle, int uid, double x, double y) {
        nativeUpdateGraphicGeometry(handle, uid, GeometryEngine.geometryToEsriShape(new Point(x, y)));
    }

    @Implementation
    protected void nativeSetGraphicVisible(long handle, int uid, boolean visible) {
        Item item = item(handle, uid);
        if (item != null) {
            item.visible = visible;
        }
    }

    @Implementation
    protected void nativeRemoveGraphicById(long handle, int uid) {
        Store store = store(handle);
        synchronized (store) {
            store.items.remove(uid);
        }
    }

    @Implementation
    protected void nativeRemoveGraphicsById(long handle, int[] uids) {
        for (int uid : uids) {
            nativeRemoveGraphicById(handle, uid);
        }
    }

    @Implementation
    protected void nativeRemoveAll(long handle) {
        Store store = store(handle);
        synchronized (store) {
            store.items.clear();
        }
    }

    @Implementation
    protected int nativeGetNumberOfGraphics(long handle) {
        return nativeGetGraphics(handle).length;
    }

    @Implementation
    protected int[] nativeGetGraphics(long handle) {
        Store store = store(handle);
        synchronized (store) {
            return store.items.keySet().stream().mapToInt(Integer::intValue).toArray();
        }
    }

    /** The value of the field of each graphic, in the order of nativeGetGraphics; 0 where it has none. */
    @Implementation
    protected int[] nativeGetGraphicOIDs(long handle, String oidField) {
        int[] uids = nativeGetGraphics(handle);
        int[] oids = new int[uids.length];
        for (int i = 0; i < uids.length; i++) {
            Object value = JsonUtils.fromJson(nativeGetAttributes(handle, uids[i])).get(oidField);
            oids[i] = value instanceof Number ? ((Number) value).intValue() : 0;
        }
        return oids;
    }

    /** A layer made without an extent has that of its graphics, as the renderer gives it. */
    @Implementation
    @Override
    protected double[] nativeGetFullExtent(long handle) {
        double[] extent = super.nativeGetFullExtent(handle);
        if (extent != null) {
            return extent;
        }
        Store store = store(handle);
        synchronized (store) {
            for (Item item : store.items.values()) {
                Envelope box = new Envelope();
                if (item.shape != null) {
                    GeometryEngine.geometryFromEsriShape(item.shape, Geometry.Type.UNKNOWN).queryEnvelope(box);
                }
                if (!box.isEmpty()) {
                    extent = extent == null ? bounds(box) : new double[] {Math.min(extent[0], box.getXMin()),
                            Math.min(extent[1], box.getYMin()), Math.max(extent[2], box.getXMax()), Math.max(extent[3], box.getYMax())};
                }
            }
        }
        return extent;
    }

    @Implementation
    protected byte[] nativeGetGeometry(long handle, int uid) {
        Item item = item(handle, uid);
        return item == null ? null : item.shape;
    }

    @Implementation
    protected String nativeGetSymbol(long handle, int uid) {
        Item item = item(handle, uid);
        return item == null ? null : item.symbol;
    }

    @Implementation
    protected String nativeGetAttributes(long handle, int uid) {
        Item item = item(handle, uid);
        return item == null || item.attributes == null ? "{}" : item.attributes;
    }

    @Implementation
    protected int nativeGetDrawOrder(long handle, int uid) {
        Item item = item(handle, uid);
        return item == null ? 0 : item.drawOrder;
    }

    /**
     * The renderer is only kept as bytes and handed back, and this stub always answers true; the
     * ArcGIS native renderer applies a layer's renderer when it draws, which never happens here.
     */
    @Implementation
    protected boolean nativeSetRenderer(long handle, String renderer) {
        store(handle).renderer = renderer == null ? null : renderer.getBytes();
        return true;
    }

    @Implementation
    protected byte[] nativeGetRenderer(long handle) {
        return store(handle).renderer;
    }

    /**
     * The visible graphics within the tolerance (in pixels) of the screen point, the topmost first:
     * highest draw order, then the last added.
     */
    @Implementation
    protected int[] nativeGetGraphicsAt(long handle, double x, double y, int tolerance, int maxCount) {
        ShadowMapSurface map = ShadowMapSurface.mapOf(handle);
        if (map == null || map.sr == null) {
            return new int[0];
        }
        double[] xy = map.toMap(x, y);
        Point point = new Point(xy[0], xy[1]);
        List<Item> items;
        Store store = store(handle);
        synchronized (store) {
            items = new ArrayList<>(store.items.values());
        }
        items.sort(Comparator.comparingInt((Item item) -> item.drawOrder).thenComparingInt(item -> item.uid).reversed());
        List<Integer> hits = new ArrayList<>();
        for (Item item : items) {
            if (item.visible && item.shape != null && (maxCount < 0 || hits.size() < maxCount)) {
                Geometry geometry = GeometryEngine.geometryFromEsriShape(item.shape, Geometry.Type.UNKNOWN);
                if (GeometryEngine.distance(geometry, point, map.sr) <= tolerance * map.resolution) {
                    hits.add(item.uid);
                }
            }
        }
        return hits.stream().mapToInt(Integer::intValue).toArray();
    }

    @Implementation
    protected int[] nativeGetSelectionIDs(long handle) {
        Store store = store(handle);
        synchronized (store) {
            return store.items.values().stream().filter(item -> item.selected).mapToInt(item -> item.uid).toArray();
        }
    }

    @Implementation
    protected boolean nativeSetSelectionIDs(long handle, int[] uids, boolean selected) {
        for (int uid : uids) {
            Item item = item(handle, uid);
            if (item != null) {
                item.selected = selected;
            }
        }
        return true;
    }

    @Implementation
    protected boolean nativeRemoveAllSelection(long handle) {
        return nativeSetSelectionIDs(handle, nativeGetSelectionIDs(handle), false);
    }

    @Implementation
    protected boolean nativeUnselectGraphic(long handle, int uid) {
        return nativeSetSelectionIDs(handle, new int[] { uid }, false);
    }

    @Implementation
    protected boolean nativeIsGraphicSelected(long handle, int uid) {
        Item item = item(handle, uid);
        return item != null && item.selected;
    }

    /**
     * The selection color is only stored and read back; unlike the ArcGIS renderer, no selected
     * graphic is ever drawn highlighted.
     */
    @Implementation
    protected int nativeGetSelectionColor(long handle) {
        return store(handle).selectionColor;
    }

    @Implementation
    protected void nativeSetSelectionColor(long handle, int color) {
        store(handle).selectionColor = color;
    }
}
