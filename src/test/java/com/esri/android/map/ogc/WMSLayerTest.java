/*
 * Checks WMS layers against the local WMS service. One test loads the capabilities and the GetMap
 * parameters of an export. One shows an image fetched from its own GetMap URL in a WMSImageLayer
 * on a sized MapView. One serves capabilities with a CRS84 bounding box and checks the resulting
 * spatial reference and x range.
 */
package com.esri.android.map.ogc;

import static org.junit.Assert.assertEquals;

import android.graphics.BitmapFactory;
import android.view.View.MeasureSpec;

import com.esri.android.map.LayerStatus;
import com.esri.android.map.MapView;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;

import host.AndroidHost;
import host.HostRunner;
import host.LocalServer;
import host.WmsServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** A WMS layer reads the capabilities and asks GetMap for its layers; a WMS image layer shows a fetched image. */
@RunWith(HostRunner.class)
public class WMSLayerTest {

    @Before
    public void setUp() throws Exception {
        WmsServer.install();
    }

    @Test
    public void readsTheCapabilitiesAndAsksForAMap() throws Exception {
        WMSLayer layer = new WMSLayer("https://localhost" + WmsServer.WMS);
        assertEquals(0, LayerStatus.show(layer));
        assertEquals(3857, layer.getDefaultSpatialReference().getID());
        assertEquals("cities", layer.getLayers()[1].getName());

        byte[] image = layer.getImage(200, 100, new Envelope(-1000, -500, 1000, 500));
        assertEquals(200, BitmapFactory.decodeByteArray(image, 0, image.length).getWidth());
        LocalServer.Request getMap = LocalServer.last(WmsServer.WMS);
        assertEquals("cities,rivers", getMap.params.get("LAYERS"));
        // CRS is the WMS 1.3.0 name for this parameter, and as EPSG:3857 is easting first the box
        // keeps the envelope's x-then-y order.
        assertEquals("EPSG:3857", getMap.params.get("CRS"));
        assertEquals("-1000.0,-500.0,1000.0,500.0", getMap.params.get("BBOX"));
    }

    @Test
    public void anImageLayerFetchesItsImageAndDrawsAnExtent() throws Exception {
        // Built on the application context and sized to 200 by 100 through measure and layout, so
        // the map has an extent without being put in an activity.
        MapView map = new MapView(RuntimeEnvironment.getApplication());
        WMSLayer base = new WMSLayer("https://localhost" + WmsServer.WMS);
        map.addLayer(base);
        map.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
        map.layout(0, 0, 200, 100);
        AndroidHost.await(() -> base.isInitialized() ? true : null);

        WMSImageLayer images = new WMSImageLayer();
        map.addLayer(images);
        MapImage image = new MapImage("cities", new Envelope(0, 0, 1000, 500), SpatialReference.create(3857));
        // The URL asks for a 40 by 20 image, and getPixelWidth is checked against that 40.
        image.setUrl("https://localhost/wms?REQUEST=GetMap&LAYERS=cities&BBOX=0,0,1000,500&WIDTH=40&HEIGHT=20");
        images.addImage(image);
        AndroidHost.await(() -> images.getImages());

        assertEquals(40, image.getPixelWidth());
        assertEquals("cities", LocalServer.last(WmsServer.WMS).params.get("LAYERS"));
        // The layer draws into a picture of the size asked, 100 pixels high, not the image's own
        // 20.
        byte[] png = images.getImage(200, 100, new Envelope(-1000, -500, 1000, 500));
        assertEquals(100, BitmapFactory.decodeByteArray(png, 0, png.length).getHeight());
    }

    @Test
    public void aLongitudeFirstCrs84BoxKeepsItsAxes() throws Exception {
        // Reads the capabilities file relative to the working directory and swaps its first
        // EPSG:3857 BoundingBox element, attributes and all, for a CRS84 box from -180 to 180 and
        // -85 to 85.
        String capabilities = new String(Files.readAllBytes(Paths.get("stubs/run-data/wms-capabilities.xml")), StandardCharsets.UTF_8)
                .replaceFirst("<BoundingBox CRS=\"EPSG:3857\"[^>]*>",
                        "<BoundingBox CRS=\"urn:ogc:def:crs:OGC:1.3:CRS84\" minx=\"-180\" miny=\"-85\" maxx=\"180\" maxy=\"85\"/>");
        // Served under its own path, so the other tests' WMS path is left unchanged.
        LocalServer.route("/wms84", (request, exchange) ->
                LocalServer.send(exchange, 200, "text/xml", capabilities.getBytes(StandardCharsets.UTF_8)));
        WMSLayer layer = new WMSLayer("https://localhost/wms84");
        assertEquals(0, LayerStatus.show(layer));
        // CRS84 is longitude first, so the layer reports 4326 yet keeps -180 as x and does not
        // swap the axes.
        assertEquals(4326, layer.getDefaultSpatialReference().getID());
        assertEquals(-180, layer.getFullExtent().getXMin(), 0);
    }
}
