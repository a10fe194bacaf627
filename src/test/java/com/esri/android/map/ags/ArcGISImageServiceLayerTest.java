/*
 * Checks an image service layer against the local image service: it loads the spatial reference
 * and band count, then exports a 120 by 90 image whose request carries the size and the band ids
 * set in ImageServiceParameters.
 */
package com.esri.android.map.ags;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.esri.android.map.LayerStatus;
import com.esri.core.geometry.Envelope;
import com.esri.core.map.ImageServiceParameters;

import host.HostRunner;
import host.ImageServer;
import host.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** An image service layer loads the service's extent and exports images of it. */
@RunWith(HostRunner.class)
public class ArcGISImageServiceLayerTest {

    @Before
    public void setUp() throws Exception {
        ImageServer.install();
    }

    @Test
    public void loadsAndExportsAnImage() throws Exception {
        ImageServiceParameters parameters = new ImageServiceParameters();
        // Choosing only band 0 here is what makes the export send bandIds=0.
        parameters.setBandIds(new int[] {0});
        ArcGISImageServiceLayer layer = new ArcGISImageServiceLayer("https://localhost" + ImageServer.IMAGE, parameters);
        assertEquals(0, LayerStatus.show(layer));
        assertEquals(102100, layer.getDefaultSpatialReference().getID());
        assertEquals(1, layer.getBandCount());

        byte[] image = layer.getImage(120, 90, new Envelope(0, 0, 500, 500));
        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        assertEquals(120, bitmap.getWidth());
        LocalServer.Request export = LocalServer.last("/exportImage");
        // Width and height go as one comma-separated value, width first.
        assertEquals("120,90", export.params.get("size"));
        assertEquals("0", export.params.get("bandIds"));
    }
}
