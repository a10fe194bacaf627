/*
 * Checks an OpenStreetMap layer against the local tile service: the default layer has 19 levels
 * and sends consecutive tile requests to its hosts in turn, and the constructor checks its host
 * list and maximum level.
 */
package com.esri.android.map.osm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import android.graphics.BitmapFactory;

import com.esri.android.map.LayerStatus;

import host.HostRunner;
import host.LocalServer;
import host.OsmTiles;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** An OpenStreetMap layer loads its fixed tiling scheme, its deepest level included, and fetches tiles from its tile hosts in turn. */
@RunWith(HostRunner.class)
public class OpenStreetMapLayerTest {

    @Before
    public void setUp() throws Exception {
        OsmTiles.install();
    }

    @Test
    public void fetchesTilesFromTheTileHostsInTurn() throws Exception {
        OpenStreetMapLayer layer = new OpenStreetMapLayer();
        assertEquals(0, LayerStatus.show(layer));
        assertEquals(102100, layer.getDefaultSpatialReference().getID());
        assertEquals(19, layer.getTileInfo().getLevels());

        byte[] first = layer.getTile(2, 1, 3);
        byte[] second = layer.getTile(2, 2, 3);
        // getTile takes level, column, row as in the z/x/y path; the first request went to host a
        // and the next to host b.
        assertEquals("a.tile.openstreetmap.org", LocalServer.last("/2/1/3.png").host);
        assertEquals("b.tile.openstreetmap.org", LocalServer.last("/2/2/3.png").host);
        assertNotEquals(BitmapFactory.decodeByteArray(first, 0, first.length).getPixel(0, 0),
                BitmapFactory.decodeByteArray(second, 0, second.length).getPixel(0, 0));

        // An empty host list is refused, and so is a maximum level of 24, while 23 is accepted and
        // reported back by getMaxZoomLevel.
        assertThrows(IllegalArgumentException.class, () -> new OpenStreetMapLayer(new String[0], 0, 18, "", false));
        assertThrows(IllegalArgumentException.class, () -> new OpenStreetMapLayer(new String[] { "http://a" }, 0, 24, "", false));
        assertEquals(23, new OpenStreetMapLayer(new String[] { "http://a" }, 0, 23, "", false).getMaxZoomLevel());
    }
}
