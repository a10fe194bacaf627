/*
 * Checks that layers built from a FileRasterSource, a Viewshed and a LineOfSight over a file that
 * is not a raster never initialize. A missing path fails at construction with
 * FileNotFoundException. An existing but unreadable file instead yields a source with band count
 * -1 and a viewshed that drops its observer. Each of the three layers gets a status listener, the
 * main looper is idled, and the reported status values and isInitialized are checked.
 */
package com.esri.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.analysis.LineOfSight;
import com.esri.core.analysis.Viewshed;
import com.esri.core.geometry.Point;
import com.esri.core.raster.FileRasterSource;

import host.HostRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

/**
 * A raster layer, a viewshed and a line of sight over a raster path. The raster and analysis
 * engine is a plain stand-in that opens no file, so each layer reports that it can't load.
 */
@RunWith(HostRunner.class)
public class RasterLayerTest {

    /**
     * Gives each run a fresh folder for the missing path and for dem.tif, and deletes it after the
     * test.
     */
    @Rule
    public TemporaryFolder local = new TemporaryFolder();

    @Test
    public void layersOverARasterTheEngineDoesNotOpenFailToLoad() throws Exception {
        try {
            new FileRasterSource(new File(local.getRoot(), "missing.tif").getPath());
            // This is reached only if the constructor accepts a path that has no file.
            fail();
        } catch (FileNotFoundException expected) {
        }
        File dem = local.newFile("dem.tif");
        // The file exists but holds plain text, so the source constructs but reports a band count
        // of -1.
        Files.write(dem.toPath(), "not a raster".getBytes());
        FileRasterSource source = new FileRasterSource(dem.getPath());
        assertEquals(-1, source.getBandCount());
        Viewshed viewshed = new Viewshed(dem.getPath());
        viewshed.setObserver(new Point(10, 20));
        // The observer is not kept, so getObserver returns null.
        assertNull(viewshed.getObserver());
        LineOfSight lineOfSight = new LineOfSight(dem.getPath());

        final List<Integer> statuses = new ArrayList<>();
        List<Layer> layers = Arrays.asList(new RasterLayer(source),
                new RasterLayer(viewshed.getOutputFunctionRasterSource()), lineOfSight.getOutputLayer());
        for (Layer layer : layers) {
            // Each listener appends to the same list, so after the idle the statuses appear in the
            // order the layers report them.
            layer.setOnStatusChangedListener(new OnStatusChangedListener() {
                @Override
                public void onStatusChanged(Object source, STATUS status) {
                    statuses.add(status.getValue());
                }
            });
        }
        shadowOf(Looper.getMainLooper()).idle();
        // There is one status per layer, in list order: the two raster layers report -1009 and the
        // line-of-sight layer reports -1000.
        assertEquals(Arrays.asList(-1009, -1009, -1000), statuses);
        for (Layer layer : layers) {
            assertFalse(layer.isInitialized());
        }
    }
}
