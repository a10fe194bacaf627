package com.esri.android.map.ags;

import static org.junit.Assert.assertEquals;

import com.esri.android.map.MapView;
import com.esri.core.geometry.Point;
import com.esri.core.map.AttachmentInfo;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.FeatureEditResult;
import com.esri.core.map.Graphic;

import host.AndroidHost;
import host.FeatureServices;
import host.HostRunner;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** F1 and F2: a snapshot feature layer shows the service's features; an added feature and a feature's attachments reach it. */
@RunWith(HostRunner.class)
public class ArcGISFeatureLayerTest {

    static <T> CallbackListener<T> into(CompletableFuture<Object> future) {
        return new CallbackListener<T>() {
            @Override
            public void onCallback(T result) {
                future.complete(result);
            }

            @Override
            public void onError(Throwable e) {
                future.complete(e);
            }
        };
    }

    @Test
    public void showsTheFeaturesAndAppliesEdits() throws Exception {
        FeatureServices.install();
        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        MapView map = new MapView(activity);
        activity.setContentView(map);
        ArcGISFeatureLayer layer = new ArcGISFeatureLayer("http://localhost" + FeatureServices.FEATURE_SERVER + "/0",
                ArcGISFeatureLayer.MODE.SNAPSHOT);
        map.addLayer(layer);
        assertEquals(Integer.valueOf(3), AndroidHost.await(() -> count(layer) == 3 ? 3 : null));

        CompletableFuture<Object> edits = new CompletableFuture<>();
        layer.applyEdits(new Graphic[] { new Graphic(new Point(3000, 3000), null, Collections.singletonMap("NAME", "Birch")) },
                null, null, into(edits));
        assertEquals(101, ((FeatureEditResult[][]) edits.get(10, TimeUnit.SECONDS))[0][0].getObjectId());
        assertEquals(Integer.valueOf(4), AndroidHost.await(() -> count(layer) == 4 ? 4 : null));

        CompletableFuture<Object> infos = new CompletableFuture<>();
        layer.queryAttachmentInfos(1, into(infos));
        assertEquals("bark.txt", ((AttachmentInfo[]) infos.get(10, TimeUnit.SECONDS))[0].getName());
    }

    private static int count(ArcGISFeatureLayer layer) {
        return layer.getGraphicIDs() == null ? 0 : layer.getGraphicIDs().length;
    }
}
