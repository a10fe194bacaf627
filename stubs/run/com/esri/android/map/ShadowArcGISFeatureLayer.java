package com.esri.android.map;

import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the natives of ArcGISFeatureLayer in the closed native map renderer, over the
 * layer's graphics store (ShadowGraphicsLayer): a query of the features the layer holds, by object
 * ids and by a geometry that they intersect (through the geometry stand-in); a selected feature
 * added to the store; and the selection symbol as set.
 */
@Implements(ArcGISFeatureLayer.class)
public class ShadowArcGISFeatureLayer extends ShadowGraphicsLayer {

    private String selectionSymbol;

    @Implementation
    protected void nativeSetSelectionSymbol(long handle, String json) {
        selectionSymbol = json;
    }

    @Implementation
    protected String nativeGetSelectionSymbol(long handle) {
        return selectionSymbol;
    }

    /** The feature is drawn by the layer's renderer, so it has no symbol of its own. */
    @Implementation
    protected int nativeAddSelectedGraphic(long handle, byte[] geom, String atts) {
        return store(handle).add(null, geom, atts, 0);
    }

    @Implementation
    protected int[] nativeQueryOIDs(long handle, int[] ids, byte[] geom, String oidField) {
        return query(handle, ids, geom, oidField, true);
    }

    @Implementation
    protected int[] nativeQueryFeaturesGID(long handle, int[] ids, byte[] geom, String oidField) {
        return query(handle, ids, geom, oidField, false);
    }

    /** The object ids, or graphic ids, of the graphics whose object id is one of ids and that intersect geom. */
    private int[] query(long handle, int[] ids, byte[] geom, String oidField, boolean oids) {
        Geometry area = geom == null ? null : GeometryEngine.geometryFromEsriShape(geom, Geometry.Type.UNKNOWN);
        ShadowMapSurface map = ShadowMapSurface.mapOf(handle);
        int[] uids = nativeGetGraphics(handle);
        int[] values = nativeGetGraphicOIDs(handle, oidField);
        List<Integer> found = new ArrayList<>();
        for (int i = 0; i < uids.length; i++) {
            int oid = values[i];
            byte[] shape = nativeGetGeometry(handle, uids[i]);
            if ((ids == null || ids.length == 0 || Arrays.stream(ids).anyMatch(id -> id == oid)) && (area == null
                    || shape != null && GeometryEngine.intersects(area,
                            GeometryEngine.geometryFromEsriShape(shape, Geometry.Type.UNKNOWN), map == null ? null : map.sr))) {
                found.add(oids ? oid : uids[i]);
            }
        }
        return found.stream().mapToInt(Integer::intValue).toArray();
    }
}
