package com.esri.android.map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the natives of TiledServiceLayer in the closed native map renderer: a handle, and
 * the tiling scheme taken as the layer's initialization, with its resolutions. It fetches and draws
 * no tiles.
 */
@Implements(TiledServiceLayer.class)
public class ShadowTiledServiceLayer extends ShadowTiledLayer {

    @Implementation
    protected long nativeCreateLayer() {
        return register(realLayer);
    }

    @Implementation
    protected boolean nativeInitialize(long handle, int wkid, String wkt, double xMin, double yMin, double xMax,
            double yMax, double originX, double originY, double[] scales, double[] resolutions, int dpi,
            int tileWidth, int tileHeight, String cachePath) {
        State state = state(handle);
        if (state != null) {
            state.resolutions = resolutions;
        }
        initialized(handle, wkid, wkt, xMin, yMin, xMax, yMax);
        return true;
    }
}
