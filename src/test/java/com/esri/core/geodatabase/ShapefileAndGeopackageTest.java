/*
 * Tests opening shapefile and GeoPackage data by path. For each format, a missing path must throw
 * FileNotFoundException, while a file that exists but holds other bytes opens and then reports
 * nothing. The shapefile table has a count of -1, no fields, no feature 1 and an empty query. The
 * geopackage has no feature tables or raster layers, and asking it for a named table throws a
 * NullPointerException that carries its own message. Files live in a TemporaryFolder that JUnit
 * creates for each test and deletes afterwards.
 */
package com.esri.core.geodatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.android.map.FeatureLayer;
import com.esri.core.map.FeatureResult;
import com.esri.core.tasks.query.QueryParameters;

import host.HostRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

/**
 * Shapefile and GeoPackage tables open by path. The local data engine is a plain stand-in that
 * opens no file, so a file that exists ends where the code meets an engine that has nothing open.
 */
@RunWith(HostRunner.class)
public class ShapefileAndGeopackageTest {

    @Rule
    public TemporaryFolder local = new TemporaryFolder();

    @Test
    public void opensByPathAndEndsInTheCodesOwnErrors() throws Exception {
        try {
            new ShapefileFeatureTable(new File(local.getRoot(), "missing.shp").getPath());
            fail();
        } catch (FileNotFoundException expected) {
        }
        File roads = local.newFile("roads.shp");
        // The file exists and its content is not a shapefile, so the constructor gets past the
        // existence check.
        Files.write(roads.toPath(), "not a shapefile".getBytes());
        ShapefileFeatureTable table = new ShapefileFeatureTable(roads.getPath());
        // The count comes back as -1, while the query below reports 0 features for the same table.
        assertEquals(-1, table.getNumberOfFeatures());
        assertTrue(table.getFields().isEmpty());
        assertNull(table.getFeature(1));
        // A feature layer takes the table, and stays uninitialized.
        assertFalse(new FeatureLayer(table).isInitialized());
        FeatureResult result = table.queryFeatures(new QueryParameters(), null).get(10, TimeUnit.SECONDS);
        assertEquals(0, result.featureCount());
        assertFalse(result.iterator().hasNext());

        try {
            new Geopackage(new File(local.getRoot(), "missing.gpkg").getPath());
            fail();
        } catch (FileNotFoundException expected) {
        }
        File parks = local.newFile("parks.gpkg");
        Files.write(parks.toPath(), "not a geopackage".getBytes());
        Geopackage geopackage = new Geopackage(parks.getPath());
        assertTrue(geopackage.getGeopackageFeatureTables().isEmpty());
        assertTrue(geopackage.getGeopackageRasterLayers().isEmpty());
        // The failure is a NullPointerException that carries a message, so the catch checks the
        // message and not just the type.
        try {
            geopackage.getGeopackageFeatureTable("parks");
            fail();
        } catch (NullPointerException expected) {
            assertEquals("Input geopackage is not valid.", expected.getMessage());
        }
        geopackage.dispose();
    }
}
