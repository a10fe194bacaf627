package com.esri.core.geodatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.android.map.FeatureLayer;

import host.FeatureServices;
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
 * A local geodatabase opens by path. The engine is a plain stand-in that opens no file, so a
 * file that exists has no tables, asking for one ends in the code's own error, and a feature layer
 * refuses a table whose geodatabase isn't open.
 */
@RunWith(HostRunner.class)
public class GeodatabaseTest {

    @Rule
    public TemporaryFolder local = new TemporaryFolder();

    @Test
    public void opensByPathAndEndsInTheCodesOwnErrors() throws Exception {
        try {
            new Geodatabase(new File(local.getRoot(), "missing.geodatabase").getPath());
            fail();
        } catch (FileNotFoundException expected) {
        }
        File file = local.newFile("parks.geodatabase");
        Files.write(file.toPath(), "not a geodatabase".getBytes());
        Geodatabase geodatabase = new Geodatabase(file.getPath());
        assertEquals(file.getAbsolutePath(), geodatabase.getPath());
        assertTrue(geodatabase.getGeodatabaseTables().isEmpty());
        assertFalse(geodatabase.hasLocalEdits());
        assertNull(geodatabase.getSyncParameters());
        try {
            geodatabase.getGeodatabaseFeatureTableByLayerId(0);
            fail();
        } catch (RuntimeException expected) {
            assertEquals("Table for layer 0 does not exist in the geodatabase.", expected.getMessage());
        }
        geodatabase.dispose();

        // A feature layer shows a geodatabase table only once the engine has opened its
        // geodatabase; the one behind an online table isn't open either.
        FeatureServices.install();
        GeodatabaseFeatureServiceTable table = new GeodatabaseFeatureServiceTable("http://localhost" + FeatureServices.FEATURE_SERVER, 0);
        table.initialize(null).get(10, TimeUnit.SECONDS);
        try {
            new FeatureLayer(table);
            fail();
        } catch (IllegalStateException expected) {
            assertEquals("The associated geodatabase is not initialized yet.", expected.getMessage());
        }
    }
}
