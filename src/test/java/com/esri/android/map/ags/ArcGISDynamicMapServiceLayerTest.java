/*
 * Checks a dynamic map service layer against the local map service. It loads the service
 * description and exports an image whose request carries the size, the extent and the hidden
 * sub-layers. It then fetches a sub-layer's info and a popup built from it, and reads the legend.
 * A wrong service URL must end in another status than a good one.
 */
package com.esri.android.map.ags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;

import com.esri.android.map.LayerStatus;
import com.esri.core.geometry.Envelope;

import host.HostRunner;
import host.LocalServer;
import host.MapServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** A dynamic map service layer exports images, lists and describes its sub-layers and its legend; a wrong URL fails. */
@RunWith(HostRunner.class)
public class ArcGISDynamicMapServiceLayerTest {

    @Before
    public void setUp() throws Exception {
        MapServer.install();
    }

    @Test
    public void exportsAnImageAndListsItsSubLayersAndLegend() throws Exception {
        ArcGISDynamicMapServiceLayer layer = new ArcGISDynamicMapServiceLayer("https://localhost" + MapServer.MAP);
        assertEquals(0, LayerStatus.show(layer));
        assertEquals(102100, layer.getDefaultSpatialReference().getID());
        assertEquals(-MapServer.WORLD, layer.getFullExtent().getXMin(), 1e-6);
        assertEquals("Cities", layer.getAllLayers()[0].getName());

        // Hiding sub-layer 1 before the export is what makes the request carry layers=hide:1.
        layer.getAllLayers()[1].setVisible(false);
        // Width comes before height: a 300 by 200 request decodes to a 200-pixel-high image, and
        // the envelope reaches the server as bbox with each value written as a double.
        byte[] image = layer.getImage(300, 200, new Envelope(-1000, -2000, 1000, 2000));
        assertEquals(200, BitmapFactory.decodeByteArray(image, 0, image.length).getHeight());
        LocalServer.Request export = LocalServer.last("/export");
        assertEquals("-1000.0,-2000.0,1000.0,2000.0", export.params.get("bbox"));
        assertEquals("hide:1", export.params.get("layers"));

        // fetchLayerServiceInfo returns a future, and get blocks until sub-layer 1's info has come
        // back.
        assertEquals("Rivers", layer.fetchLayerServiceInfo(1, null).get().getName());
        // A popup info made for that sub-layer takes its fields from the info just fetched.
        assertEquals("Name", layer.createPopupInfo(1, null).get().getFieldInfo("NAME").getLabel());
        assertTrue(layer.retrieveLegendInfo());
        assertNotNull(layer.getAllLayers()[0].getLegend().get(0).getImage());
    }

    @Test
    public void aWrongUrlEndsInTheFailedStatus() throws Exception {
        assertEquals(-1002, LayerStatus.show(new ArcGISDynamicMapServiceLayer("https://localhost/maps/rest/services/None/MapServer")));
    }
}
