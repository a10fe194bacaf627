package com.esri.android.map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the natives of TiledLayer in the closed native map renderer: the level of detail
 * that the map shows, the tiling level whose resolution is nearest the map's.
 */
@Implements(TiledLayer.class)
public class ShadowTiledLayer extends ShadowLayer {

    @Implementation
    protected int nativeComputeLOD(long handle, long mapHandle) {
        State state = state(handle);
        ShadowMapSurface map = ShadowMapSurface.MAPS.get(mapHandle);
        if (state == null || state.resolutions == null || state.resolutions.length == 0 || map == null) {
            return -1;
        }
        double resolution = map.nativeMapGetResolution(mapHandle);
        if (Double.isNaN(resolution)) {
            return -1;
        }
        int level = 0;
        for (int i = 1; i < state.resolutions.length; i++) {
            if (Math.abs(state.resolutions[i] - resolution) < Math.abs(state.resolutions[level] - resolution)) {
                level = i;
            }
        }
        return level;
    }
}
