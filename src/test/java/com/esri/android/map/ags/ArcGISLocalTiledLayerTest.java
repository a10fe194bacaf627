package com.esri.android.map.ags;

import static org.junit.Assert.assertEquals;

import com.esri.android.map.LayerStatus;

import host.HostRunner;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

/** A local tiled layer hands its tile package to the native engine, which can't read it here, and reports so. */
@RunWith(HostRunner.class)
public class ArcGISLocalTiledLayerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void reportsThatTheTilePackageCantBeRead() throws Exception {
        File tilePackage = folder.newFile("world.tpk");
        Files.write(tilePackage.toPath(), new byte[] {'P', 'K', 3, 4});
        assertEquals(-1001, LayerStatus.show(new ArcGISLocalTiledLayer(tilePackage.toURI().toString())));
    }
}
