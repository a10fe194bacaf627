package com.esri.android.map;

import com.esri.android.map.ags.ArcGISLocalTiledLayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native of ArcGISLocalTiledLayer that belongs to the closed native map renderer:
 * the layer's handle. Reading the tile package is the native engine's work, which stays plain: its
 * initialize answers false, so the layer reports that the package can't be read.
 */
@Implements(ArcGISLocalTiledLayer.class)
public class ShadowArcGISLocalTiledLayer extends ShadowTiledLayer {

    @Implementation
    protected long nativeCreateLayer() {
        return register(realLayer);
    }
}
