/*
 * Checks a feature layer against the local feature service in its three modes and through edits of
 * features and attachments. Each asynchronous call goes through answer, which turns a
 * CallbackListener into a blocking wait. Each check of the layer's graphics goes through oids,
 * which polls until the expected number is in place. Layers are added to a MapView in a
 * Robolectric activity first, and the on-demand layer is driven by changing the map's extent.
 */
package com.esri.android.map.ags;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.esri.android.map.MapView;
import com.esri.android.map.ags.ArcGISFeatureLayer.MODE;
import com.esri.android.map.ags.ArcGISFeatureLayer.SELECTION_METHOD;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.map.AttachmentInfo;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.FeatureEditResult;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.Graphic;
import com.esri.core.tasks.ags.query.Query;

import host.AndroidHost;
import host.FeatureServices;
import host.HostRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * Feature layers in snapshot, on-demand and selection mode show, query and select the service's
 * trees; a layer's features are added, updated and deleted, and a feature's attachments added
 * (with their content type), listed, fetched and deleted.
 */
@RunWith(HostRunner.class)
public class ArcGISFeatureLayerTest {

    private static final String TREES = "http://localhost" + FeatureServices.FEATURE_SERVER + "/0";

    /** The answer that the request hands its listener, once it comes. */
    @SuppressWarnings("unchecked")
    static <T> T answer(Consumer<CallbackListener<T>> request) throws Exception {
        // The listener completes this future on either path, so an error reaches the caller as an
        // ExecutionException from get.
        CompletableFuture<Object> future = new CompletableFuture<>();
        request.accept(new CallbackListener<T>() {
            @Override
            public void onCallback(T result) {
                future.complete(result);
            }

            @Override
            public void onError(Throwable e) {
                future.completeExceptionally(e);
            }
        });
        // Waits at most ten seconds and then throws TimeoutException; the cast is unchecked
        // because the future holds Object.
        return (T) future.get(10, TimeUnit.SECONDS);
    }

    private static MapView map(ArcGISFeatureLayer... layers) {
        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        MapView map = new MapView(activity);
        activity.setContentView(map);
        map.addLayers(layers);
        return map;
    }

    /**
     * The object ids of the graphics, in order, once there are as many as expected. The layer applies
     * query results on its own threads: a graphic gone by the time it is read means it isn't done yet.
     */
    private static int[] oids(int expected, ArcGISFeatureLayer layer, boolean selected) throws Exception {
        return AndroidHost.await(() -> {
            int[] ids = selected ? layer.getSelectionIDs() : layer.getGraphicIDs();
            // A null id list counts as no graphics, and each id is turned back into its graphic,
            // which is null if the layer has just dropped it.
            List<Graphic> graphics = ids == null ? List.of() : Arrays.stream(ids).mapToObj(layer::getGraphic).collect(Collectors.toList());
            // Gives null, so await keeps polling, while the count is off or any graphic is
            // missing; otherwise the OBJECTID values come back sorted ascending, so the order of
            // graphic ids does not matter.
            return graphics.size() != expected || graphics.contains(null) ? null
                    : graphics.stream().mapToInt(graphic -> (Integer) graphic.getAttributeValue("OBJECTID")).sorted().toArray();
        });
    }

    private static Query query(Envelope area, String where) {
        Query query = new Query();
        query.setGeometry(area);
        query.setWhere(where);
        return query;
    }

    @Test
    public void showsQueriesAndSelectsInEachMode() throws Exception {
        FeatureServices.install();
        ArcGISFeatureLayer snapshot = new ArcGISFeatureLayer(TREES, MODE.SNAPSHOT);
        ArcGISFeatureLayer onDemand = new ArcGISFeatureLayer(TREES, MODE.ONDEMAND);
        ArcGISFeatureLayer selection = new ArcGISFeatureLayer(TREES, MODE.SELECTION);
        MapView map = map(snapshot, onDemand, selection);
        assertArrayEquals(new int[] { 1, 2, 3 }, oids(3, snapshot, false));

        // The box from 0,0 to 2500,2500 holds trees 1 and 2 but not 3.
        Envelope southWest = new Envelope(0, 0, 2500, 2500);
        assertArrayEquals(new int[] { 1, 2 }, answer(c -> snapshot.queryIds(query(southWest, null), c)));
        // Selecting HEIGHT > 5 as a new selection and then subtracting the south-west box leaves
        // only tree 3, as the check below expects.
        ArcGISFeatureLayerTest.<FeatureSet>answer(c -> snapshot.selectFeatures(query(null, "HEIGHT > 5"), SELECTION_METHOD.NEW, c));
        ArcGISFeatureLayerTest.<FeatureSet>answer(c -> snapshot.selectFeatures(query(southWest, null), SELECTION_METHOD.SUBTRACT, c));
        assertArrayEquals(new int[] { 3 }, oids(1, snapshot, true));

        // Narrowing the map to the box brings the on-demand layer down to trees 1 and 2.
        map.setExtent(southWest);
        assertArrayEquals(new int[] { 1, 2 }, oids(2, onDemand, false));

        // A selection-mode layer holds only what has been selected; KIND = 1 matches trees 1 and
        // 3.
        ArcGISFeatureLayerTest.<FeatureSet>answer(c -> selection.selectFeatures(query(null, "KIND = 1"), SELECTION_METHOD.NEW, c));
        assertArrayEquals(new int[] { 1, 3 }, oids(2, selection, true));
    }

    @Test
    public void editsFeaturesAndAttachments() throws Exception {
        FeatureServices.install();
        ArcGISFeatureLayer layer = new ArcGISFeatureLayer(TREES, MODE.SNAPSHOT);
        map(layer);
        oids(3, layer, false);

        // Copies tree 2's attributes, OBJECTID included, into a map the test may change, so that,
        // sent with a new point, they update tree 2.
        Map<String, Object> pine = new HashMap<>(layer.getGraphic(layer.getGraphicIDWithOID(2)).getAttributes());
        pine.put("NAME", "Tall pine");
        Graphic elm = layer.getGraphic(layer.getGraphicIDWithOID(3));
        // applyEdits takes adds, deletes, then updates: a new Birch, tree 3 removed, and tree 2
        // moved and renamed.
        FeatureEditResult[][] edits = answer(c -> layer.applyEdits(
                new Graphic[] { new Graphic(new Point(3000, 3000), null, Collections.singletonMap("NAME", "Birch")) },
                new Graphic[] { elm }, new Graphic[] { new Graphic(new Point(2100, 1600), null, pine) }, c));
        // The first row of results is for adds, and the new feature is expected to get OBJECTID
        // 101.
        assertEquals(101, edits[0][0].getObjectId());
        FeatureSet stored = answer(c -> layer.queryFeatures(query(null, "NAME <> 'Oak'"), c));
        assertEquals("Tall pine", stored.getGraphics()[0].getAttributeValue("NAME"));
        // With tree 3 deleted and 101 added, the snapshot holds 1, 2 and 101.
        assertArrayEquals(new int[] { 1, 2, 101 }, oids(3, layer, false));

        File leaf = File.createTempFile("leaf", ".txt");
        Files.write(leaf.toPath(), "green leaf".getBytes());
        FeatureEditResult added = answer(c -> layer.addAttachment(1, leaf, "text/plain", c));
        // Deletes attachment 1 of feature 1, so the attachment just added is expected first in the
        // list.
        ArcGISFeatureLayerTest.<FeatureEditResult[]>answer(c -> layer.deleteAttachments(1, new int[] { 1 }, c));
        AttachmentInfo[] infos = answer(c -> layer.queryAttachmentInfos(1, c));
        assertEquals(added.getObjectId(), infos[0].getId());
        assertEquals("text/plain", infos[0].getContentType());
        // The object id comes back as a long and is narrowed for retrieveAttachment;
        // try-with-resources closes the stream.
        try (InputStream in = layer.retrieveAttachment(1, (int) added.getObjectId())) {
            assertEquals("green leaf", new String(in.readAllBytes()));
        }
    }
}
