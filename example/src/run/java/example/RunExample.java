/*
 * Runs MapActivity under Robolectric with HostRunner. It installs the host MapServer and
 * TriggerApi, builds the activity, and waits first for the map to load, then for the service's
 * READY broadcast. It then prints the map's state, extent and graphic count, and renders the
 * window's view into a PNG file.
 */
package example;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.esri.core.geometry.Envelope;

import host.AndroidHost;
import host.HostRunner;
import host.MapServer;
import host.TriggerApi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * Runs the example app under Robolectric against the local server (README, "Example"): prints what
 * the map and the service did, and saves the activity's view as target/example/map.png.
 */
@RunWith(HostRunner.class)
public class RunExample {

    @Test
    public void run() throws Exception {
        // Both installs come before buildActivity, because onCreate adds the tiled layer and
        // initialises the service right away.
        MapServer.install();
        TriggerApi.install();
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        // The lambda yields null until the map reports loaded; the awaited value itself is not
        // used.
        AndroidHost.await(() -> activity.map.isLoaded() ? activity : null);
        // The null check on ready when printing covers an await that ends without a READY
        // broadcast.
        Intent ready = AndroidHost.await(() -> AndroidHost.lastBroadcast("com.esri.android.geotrigger.action.READY"));

        Envelope extent = new Envelope();
        // Fills the empty envelope with the bounding box of the current visible extent.
        activity.map.getExtent().queryEnvelope(extent);
        System.out.println("map status: " + (activity.map.isLoaded() ? "INITIALIZED" : "not loaded"));
        System.out.println("spatial reference: " + activity.map.getSpatialReference().getID());
        // %.0f rounds each bound to whole map units.
        System.out.printf("extent: %.0f %.0f %.0f %.0f%n", extent.getXMin(), extent.getYMin(), extent.getXMax(), extent.getYMax());
        System.out.println("graphics: " + activity.graphics.getNumberOfGraphics());
        System.out.println("service: " + (ready == null ? "no READY broadcast" : ready.getAction()));

        View view = activity.getWindow().getDecorView();
        // ARGB_8888 takes 4 bytes per pixel, so a 480 by 800 view needs 1,536,000 bytes. A zero
        // width or height makes createBitmap throw.
        Bitmap image = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(image));
        File file = new File("target/example/map.png");
        // Creates target/example if it is missing.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect. The try block closes the
            // stream even if compress throws.
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }
}
