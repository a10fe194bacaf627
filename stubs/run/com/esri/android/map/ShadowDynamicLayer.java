package com.esri.android.map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the natives of DynamicLayer in the closed native map renderer: a handle, and the
 * layer's spatial reference and extent taken as its initialization. It requests and draws no
 * images.
 */
@Implements(DynamicLayer.class)
public class ShadowDynamicLayer extends ShadowLayer {

    @Implementation
    protected long nativeCreateLayer() {
        return register(realLayer);
    }

    @Implementation
    protected boolean nativeInitialize(long handle, int spatialReferenceId, String wkt, double xMin, double yMin,
            double xMax, double yMax, int[] supportedSrsIds, String[] supportedSrsWkt, boolean isWgs84) {
        initialized(handle, spatialReferenceId, wkt, xMin, yMin, xMax, yMax);
        return true;
    }
}
