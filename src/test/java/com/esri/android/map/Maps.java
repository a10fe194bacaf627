package com.esri.android.map;

import android.app.Activity;

import com.esri.android.map.ags.ArcGISTiledMapServiceLayer;

import host.AndroidHost;
import host.MapServer;

import org.robolectric.Robolectric;

/** A map as an app shows it: a MapView in an activity, the local cached map service its base layer. */
final class Maps {

    static final String WORLD = "http://localhost" + MapServer.MAP;

    private Maps() {
    }

    static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Shows a new map in the activity with the layers over its base, once it has loaded. */
    static MapView loaded(Activity activity, Layer... layers) throws Exception {
        MapServer.install();
        MapView map = new MapView(activity);
        activity.setContentView(map);
        map.addLayer(new ArcGISTiledMapServiceLayer(WORLD));
        map.addLayers(layers);
        return AndroidHost.await(() -> map.isLoaded() ? map : null);
    }
}
