/*
 * Checks that a MapView opened from a web map builds the right layers, whether it is given the
 * sharing item URL with a user and password or web map JSON parsed in the test. Each test installs
 * the local services it needs and puts the map in an activity. It then polls with
 * AndroidHost.await until the expected layers exist before asserting. The second test also passes
 * an OnWebMapLoadListener whose answers decide whether a failing layer is retried with credentials
 * or left out.
 */
package com.esri.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.esri.android.map.ags.ArcGISDynamicMapServiceLayer;
import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.android.map.ags.ArcGISTiledMapServiceLayer;
import com.esri.android.map.event.MapLoadAction;
import com.esri.android.map.event.OnWebMapLoadListener;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.WebMap;
import com.esri.core.portal.WebMapLayer;

import host.AndroidHost;
import host.FeatureServices;
import host.HostRunner;
import host.LocalServer;
import host.MapServer;
import host.RestServices;
import host.SharingRest;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.codehaus.jackson.JsonParser;
import org.junit.Test;
import org.junit.runner.RunWith;

/** A MapView made with a private web map's URL and its owner's name and password shows the basemap and layers of the web map. */
@RunWith(HostRunner.class)
public class WebMapTest {

    @Test
    public void showsTheBasemapAndTheLayersOfTheWebMap() throws Exception {
        // The sharing service supplies the web map item, and the map and feature services supply
        // the layers it names, so all three are installed before the MapView is created.
        SharingRest.install();
        MapServer.install();
        FeatureServices.install();
        Activity activity = Maps.activity();
        MapView map = new MapView(activity, "http://localhost/sharing/rest/content/items/" + SharingRest.WEB_MAP, SharingRest.USER,
                SharingRest.PASSWORD);
        activity.setContentView(map);
        // Polls until the map is loaded and holds exactly four layers, the basemap plus three
        // operational ones, then returns that array; checking both keeps the asserts off a
        // half-built layer list.
        Layer[] layers = AndroidHost.await(() -> map.isLoaded() && map.getLayers().length == 4 ? map.getLayers() : null);

        assertTrue(layers[0] instanceof ArcGISTiledMapServiceLayer);
        assertTrue(layers[0].isWebMapBaselayer());
        assertTrue(layers[1] instanceof ArcGISDynamicMapServiceLayer);
        assertEquals("Parks", layers[1].getTitle());
        assertEquals("Trees", ((ArcGISFeatureLayer) layers[2]).getTitle());
        // The fourth layer is a group titled Notes, and its first child is a graphics layer
        // holding two graphics.
        Layer[] notes = ((GroupLayer) layers[3]).getLayers();
        assertEquals("Notes", layers[3].getTitle());
        assertEquals(2, ((GraphicsLayer) notes[0]).getNumberOfGraphics());
        assertEquals(102100, map.getSpatialReference().getID());
    }

    @Test
    public void aSecuredLayerIsLoadedWithTheListenersCredentialsAndACancelledOneIsLeftOut() throws Exception {
        MapServer.install();
        RestServices.install();
        UserCredentials account = new UserCredentials();
        account.setUserAccount(RestServices.USER, RestServices.PASSWORD);
        // A copy-on-write list, as the listener may be called on threads other than the test's and
        // is read here at the end.
        List<String> failed = new CopyOnWriteArrayList<>();
        OnWebMapLoadListener listener = new OnWebMapLoadListener() {
            @Override
            public void onWebMapLayerAdd(MapView map, WebMap webMap, WebMapLayer webMapLayer, Layer layer, UserCredentials credentials) {
            }

            @Override
            public MapLoadAction<UserCredentials> onWebMapLoadError(MapView map, WebMap webMap, WebMapLayer webMapLayer,
                    Layer layer, Throwable error, UserCredentials credentials) {
                // Every failing layer records its title, whatever the error, so both Gone and
                // Secure are expected in the list.
                failed.add(webMapLayer.getTitle());
                // A security error is answered by retrying that layer with the account's
                // credentials; any other error, such as Gone's, cancels that layer so it never
                // joins the map.
                return error instanceof EsriSecurityException
                        ? new MapLoadAction<>(MapLoadAction.Action.CONTINUE_OPEN_WITH_THE_PARAMETER, account)
                        : new MapLoadAction<>(MapLoadAction.Action.CANCEL_OPEN, null);
            }
        };
        String services = "https://localhost/maps/rest/services/";
        // One basemap layer and two operational layers; with Gone cancelled and Secure retried,
        // the map should end with two layers: the basemap and Secure.
        JsonParser json = JsonUtils.createParser("{\"baseMap\":{\"baseMapLayers\":[{\"url\":\"http://localhost" + MapServer.MAP
                + "\"}]},\"operationalLayers\":[{\"title\":\"Gone\",\"url\":\"" + services + "Gone/MapServer\"},"
                + "{\"title\":\"Secure\",\"url\":\"" + services + "Secure/MapServer\"}]}");
        // A Jackson parser starts before the first token, so this moves it onto the opening brace
        // before WebMap.newInstance reads the object.
        json.nextToken();
        Activity activity = Maps.activity();
        MapView map = new MapView(activity, WebMap.newInstance(json, null, null), null, listener);
        activity.setContentView(map);
        // Waits for exactly two layers and for the second, Secure, to be initialized, which for
        // Secure needs the retry with the account.
        Layer secure = AndroidHost.await(() -> map.getLayers().length == 2 && map.getLayer(1).isInitialized() ? map.getLayer(1) : null);

        assertEquals("Secure", secure.getTitle());
        assertEquals(RestServices.USER, secure.getCredentials().getUserName());
        // The last request to the Secure service carried a token parameter, so the retry was not
        // made anonymously.
        assertNotNull(LocalServer.last("/Secure/MapServer").params.get("token"));
        assertTrue(failed.contains("Gone") && failed.contains("Secure"));
    }

    @Test
    public void aSubLayersDefinitionExpressionAfterItsDrawingInfoFiltersTheLayer() throws Exception {
        MapServer.install();
        FeatureServices.install();
        // Inside the sub-layer's layerDefinition the definitionExpression comes after drawingInfo,
        // so reading must go on past the renderer to find it.
        JsonParser json = JsonUtils.createParser("{\"baseMap\":{\"baseMapLayers\":[{\"url\":\"http://localhost" + MapServer.MAP
                + "\"}]},\"operationalLayers\":[{\"title\":\"Parks\",\"url\":\"http://localhost" + FeatureServices.MAP_SERVER
                + "\",\"layers\":[{\"id\":0,\"layerDefinition\":{\"drawingInfo\":{\"renderer\":{\"type\":\"simple\"}},"
                + "\"definitionExpression\":\"OBJECTID > 1\"}}]}]}");
        json.nextToken();
        Activity activity = Maps.activity();
        MapView map = new MapView(activity, WebMap.newInstance(json, null, null), null, null);
        activity.setContentView(map);
        // Index 1 is the Parks operational layer, and index 0 is the basemap.
        Layer parks = AndroidHost.await(() -> map.getLayers().length == 2 ? map.getLayer(1) : null);

        // The expression is stored under sub-layer id 0, the id given in the JSON.
        assertEquals("OBJECTID > 1", ((ArcGISDynamicMapServiceLayer) parks).getLayerDefinitions().get(0));
    }
}
