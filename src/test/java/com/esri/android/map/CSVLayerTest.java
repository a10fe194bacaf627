/*
 * Checks that a CSV layer built from a JSON layer definition and a CSVConfig turns each record
 * into a point graphic. It reads a comma-delimited file served from the local test server and a
 * pipe-delimited file written to a temporary file. setUp installs the served files and the map
 * service before each test. showTwoRecords builds a map over the tiled service, adds the layer and
 * polls until two graphics exist. The tests then read attributes and geometry back from those
 * graphics.
 */
package com.esri.android.map;

import static org.junit.Assert.assertEquals;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Graphic;

import host.AndroidHost;
import host.HostRunner;
import host.MapServer;
import host.ServerFiles;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** A CSV layer downloads a CSV file and shows a graphic at each record's latitude and longitude. */
@RunWith(HostRunner.class)
public class CSVLayerTest {

    /**
     * Layer definition in ArcGIS JSON: a point layer with a string name field and double latitude
     * and longitude fields, drawn by a simple renderer as size 8 circles with color 255,0,0,255.
     */
    static final String DEFINITION = "{\"name\":\"Points\",\"geometryType\":\"esriGeometryPoint\",\"fields\":["
            + "{\"name\":\"name\",\"type\":\"esriFieldTypeString\"},{\"name\":\"latitude\",\"type\":\"esriFieldTypeDouble\"},"
            + "{\"name\":\"longitude\",\"type\":\"esriFieldTypeDouble\"}],\"drawingInfo\":{\"renderer\":{\"type\":\"simple\","
            + "\"symbol\":{\"type\":\"esriSMS\",\"style\":\"esriSMSCircle\",\"color\":[255,0,0,255],\"size\":8}}}}";

    @Before
    public void setUp() throws Exception {
        // Runs before each test, because the CSV URL and the base layer URL are both localhost
        // paths built from these classes' constants.
        ServerFiles.install();
        MapServer.install();
    }

    @Test
    public void showsAGraphicForEachRecord() throws Exception {
        CSVLayer layer = showTwoRecords("https://localhost" + ServerFiles.ROOT + "/csv/points.csv", ",");

        // Index 1 is taken as the second record of the file, so the test relies on IDs coming back
        // in record order.
        Graphic second = layer.getGraphic(layer.getGraphicIDs()[1]);
        assertEquals("Palm Springs, CA", second.getAttributeValue("name"));
        // Longitude -116.55 and latitude 33.83 are passed as x and y and projected into spatial
        // reference 102100, then compared with the layer's point to within 1e-3 map units.
        Point expected = GeometryEngine.project(-116.55, 33.83, SpatialReference.create(102100));
        assertEquals(expected.getX(), ((Point) second.getGeometry()).getX(), 1e-3);
    }

    @Test
    public void readsAFileWithAPipeDelimiter() throws Exception {
        File file = File.createTempFile("points", ".csv");
        file.deleteOnExit();
        // The quoted name holds a comma, so with the pipe as delimiter it has to come back whole
        // and without its quotes.
        Files.write(file.toPath(), "name|latitude|longitude\nNull Island|0|0\n\"Palm Springs, CA\"|33.83|-116.55\n".getBytes());
        CSVLayer layer = showTwoRecords(file.toURI().toString(), "|");

        assertEquals(2, layer.getNumberOfGraphics());
        assertEquals("Palm Springs, CA", layer.getGraphic(layer.getGraphicIDs()[1]).getAttributeValue("name"));
    }

    /** Adds a CSV layer of the file at the URL to a map, and returns it once it shows two records or the wait ends. */
    private static CSVLayer showTwoRecords(String url, String delimiter) throws Exception {
        MapView map = new MapView(org.robolectric.RuntimeEnvironment.getApplication());
        map.addLayer(new com.esri.android.map.ags.ArcGISTiledMapServiceLayer("https://localhost" + MapServer.MAP));
        CSVLayer.CSVConfig config = new CSVLayer.CSVConfig();
        config.url = url;
        config.latitudeField = "latitude";
        config.longitudeField = "longitude";
        config.columnDelimiter = delimiter;
        CSVLayer layer = new CSVLayer(DEFINITION, config, true);
        map.addLayer(layer);
        // The value the lambda yields is ignored, and the callers' own asserts check the graphic
        // count once this returns.
        AndroidHost.await(() -> layer.getNumberOfGraphics() == 2 ? true : null);
        return layer;
    }
}
