package com.esri.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.esri.android.map.ags.ArcGISDynamicMapServiceLayer;
import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.android.map.ags.ArcGISTiledMapServiceLayer;

import host.AndroidHost;
import host.FeatureServices;
import host.HostRunner;
import host.MapServer;
import host.SharingRest;

import org.junit.Test;
import org.junit.runner.RunWith;

/** P1: a MapView made with a web map's URL shows the web map's basemap and operational layers. */
@RunWith(HostRunner.class)
public class WebMapTest {

    @Test
    public void showsTheBasemapAndTheLayersOfTheWebMap() throws Exception {
        SharingRest.install();
        MapServer.install();
        FeatureServices.install();
        Activity activity = Maps.activity();
        MapView map = new MapView(activity, "http://localhost/sharing/rest/content/items/" + SharingRest.WEB_MAP, null, null);
        activity.setContentView(map);
        Layer[] layers = AndroidHost.await(() -> map.isLoaded() && map.getLayers().length == 4 ? map.getLayers() : null);

        assertTrue(layers[0] instanceof ArcGISTiledMapServiceLayer);
        assertTrue(layers[0].isWebMapBaselayer());
        assertTrue(layers[1] instanceof ArcGISDynamicMapServiceLayer);
        assertEquals("Parks", layers[1].getTitle());
        assertEquals("Trees", ((ArcGISFeatureLayer) layers[2]).getTitle());
        Layer[] notes = ((GroupLayer) layers[3]).getLayers();
        assertEquals("Notes", layers[3].getTitle());
        assertEquals(2, ((GraphicsLayer) notes[0]).getNumberOfGraphics());
        assertEquals(102100, map.getSpatialReference().getID());
    }
}
