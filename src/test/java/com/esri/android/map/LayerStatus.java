package com.esri.android.map;

import com.esri.android.map.event.OnStatusChangedListener;

import host.AndroidHost;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;

/** Tests' view of a layer in a map: shows it in a new MapView and waits for the first status it reports. */
public final class LayerStatus {

    private LayerStatus() {
    }

    /** Adds the layer to a new MapView; returns the layer's first status value (0 is INITIALIZED, below 0 a failure). */
    public static int show(Layer layer) throws InterruptedException {
        List<Integer> statuses = new CopyOnWriteArrayList<>();
        layer.setOnStatusChangedListener((OnStatusChangedListener) (source, status) -> statuses.add(status.getValue()));
        new MapView(RuntimeEnvironment.getApplication()).addLayer(layer);
        return AndroidHost.await(() -> statuses.isEmpty() ? null : statuses.get(0));
    }
}
