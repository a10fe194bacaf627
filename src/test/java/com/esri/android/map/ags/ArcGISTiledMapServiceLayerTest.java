/*
 * Checks a tiled map service layer against the local map and secured services. It loads the tiling
 * scheme, fetches tiles by level, column and row, and reads the legend. It reports its current
 * level once shown in a MapView, and with user credentials it adds a token to tile requests.
 */
package com.esri.android.map.ags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.esri.android.map.LayerStatus;
import com.esri.android.map.MapView;
import com.esri.core.io.UserCredentials;

import host.AndroidHost;
import host.HostRunner;
import host.LocalServer;
import host.MapServer;
import host.RestServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** A tiled map service layer loads its tiling scheme, fetches tiles, lists its legend and tells its level. */
@RunWith(HostRunner.class)
public class ArcGISTiledMapServiceLayerTest {

    @Before
    public void setUp() throws Exception {
        MapServer.install();
        RestServices.install();
    }

    @Test
    public void loadsFetchesTwoTilesAndListsTheLegend() throws Exception {
        ArcGISTiledMapServiceLayer layer = new ArcGISTiledMapServiceLayer("https://localhost" + MapServer.MAP);
        assertEquals(0, LayerStatus.show(layer));
        assertEquals(102100, layer.getDefaultSpatialReference().getID());
        assertEquals(MapServer.WORLD, layer.getFullExtent().getXMax(), 1e-6);
        assertEquals(MapServer.LEVELS, layer.getTileInfo().getLevels());

        // getTile takes level, column, row, while the server path is level, row, column: level 2,
        // column 1, row 3 becomes tile/2/3/1. The tile is fetched twice, once for the bytes and
        // once for their length.
        Bitmap first = BitmapFactory.decodeByteArray(layer.getTile(2, 1, 3), 0, layer.getTile(2, 1, 3).length);
        assertEquals(MapServer.MAP + "/tile/2/3/1", LocalServer.last("/tile/2/3/1").path);
        byte[] other = layer.getTile(2, 2, 3);
        assertEquals(256, first.getWidth());
        // The neighbouring tile at column 2 must differ at its first pixel, so two distinct tiles
        // were served and not one repeated.
        assertNotEquals(first.getPixel(0, 0), BitmapFactory.decodeByteArray(other, 0, other.length).getPixel(0, 0));

        assertTrue(layer.retrieveLegendInfo());
        assertEquals("Rivers", layer.getAllLayers()[1].getLegend().get(0).getLabel());

        // In a map on screen, the current level is the one whose resolution is nearest the map's.
        ArcGISTiledMapServiceLayer shown = new ArcGISTiledMapServiceLayer("https://localhost" + MapServer.MAP);
        // Before the layer is in a map it has no current level and answers -1.
        assertEquals(-1, shown.getCurrentLevel());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MapView map = new MapView(activity);
        activity.setContentView(map);
        map.addLayer(shown);
        AndroidHost.await(() -> map.isLoaded() ? map : null);
        map.setResolution(40000);
        assertEquals(2, shown.getCurrentLevel());
        map.setResolution(150000);
        assertEquals(0, shown.getCurrentLevel());

        // A token-secured service, with the user's credentials: the tiles carry the token too.
        UserCredentials user = new UserCredentials();
        user.setUserAccount(RestServices.USER, RestServices.PASSWORD);
        ArcGISTiledMapServiceLayer secured = new ArcGISTiledMapServiceLayer("https://localhost/maps/rest/services/Secure/MapServer", user);
        assertEquals(0, LayerStatus.show(secured));
        secured.getTile(1, 1, 1);
        assertNotNull(LocalServer.last("/Secure/MapServer/tile/1/1/1").params.get("token"));
    }
}
