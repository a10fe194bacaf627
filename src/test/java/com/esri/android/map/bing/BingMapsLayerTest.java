/*
 * Checks a Bing Maps layer against the local service: loading sends the key to the metadata path
 * of the chosen style, and a tile request becomes a quadkey path with a culture parameter.
 */
package com.esri.android.map.bing;

import static org.junit.Assert.assertEquals;

import com.esri.android.map.LayerStatus;

import host.BingMaps;
import host.HostRunner;
import host.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** A Bing Maps layer reads its style's metadata at the fixed host and fetches tiles by quadkey. */
@RunWith(HostRunner.class)
public class BingMapsLayerTest {

    @Before
    public void setUp() throws Exception {
        BingMaps.install();
    }

    @Test
    public void loadsTheMetadataAndFetchesATileByQuadkey() throws Exception {
        BingMapsLayer layer = new BingMapsLayer("local-key", BingMapsLayer.MapStyle.ROAD);
        assertEquals(0, LayerStatus.show(layer));
        LocalServer.Request metadata = LocalServer.last(BingMaps.METADATA + "Road");
        assertEquals("dev.virtualearth.net", metadata.host);
        assertEquals("local-key", metadata.params.get("key"));
        assertEquals(102100, layer.getDefaultSpatialReference().getID());

        // Level 2, column 1, row 3 becomes quadkey 023: taken one level deeper, from the high bit
        // down each digit is column bit plus twice row bit, so 0+0, 0+2, 1+2.
        layer.getTile(2, 1, 3);
        LocalServer.Request tile = LocalServer.last("/023.png");
        assertEquals("/tiles/t1/Road/023.png", tile.path);
        assertEquals("en-US", tile.params.get("culture"));
    }
}
