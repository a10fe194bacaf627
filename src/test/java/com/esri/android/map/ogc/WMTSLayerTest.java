package com.esri.android.map.ogc;

import static org.junit.Assert.assertEquals;

import com.esri.android.map.LayerStatus;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.ogc.wmts.WMTSServiceMode;

import host.HostRunner;
import host.LocalServer;
import host.WmtsServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** A WMTS layer reads the capabilities and fetches tiles in the REST and in the key-value form. */
@RunWith(HostRunner.class)
public class WMTSLayerTest {

    @Before
    public void setUp() throws Exception {
        WmtsServer.install();
    }

    @Test
    public void fetchesTilesInTheRestAndTheKeyValueForm() throws Exception {
        WMTSLayer rest = new WMTSLayer("https://localhost" + WmtsServer.WMTS_REST);
        assertEquals(0, LayerStatus.show(rest));
        assertEquals(3857, rest.getDefaultSpatialReference().getID());
        assertEquals("World tiles", rest.getName());
        rest.getTile(1, 0, 1);
        assertEquals("/wmts/tile/default/WebMercator/1/1/0.png", LocalServer.last(".png").path);

        // A key-value service opened at its GetCapabilities request: tiles go to the GetTile URL the capabilities name.
        WMTSLayer kvp = new WMTSLayer("https://localhost" + WmtsServer.WMTS + "?SERVICE=WMTS&REQUEST=GetCapabilities", null, false);
        kvp.setServiceMode(WMTSServiceMode.KVP);
        kvp.layerInitialise();
        assertEquals(0, LayerStatus.show(kvp));
        kvp.getTile(2, 3, 1);
        LocalServer.Request tile = LocalServer.last(WmtsServer.WMTS);
        assertEquals("GetTile", tile.params.get("Request"));
        assertEquals("3", tile.params.get("TileCol"));
        assertEquals("world", tile.params.get("Layer"));

        // The layer's geographic tile matrix set: its corner is written latitude first, its scale gives degrees.
        WMTSLayer geographic = new WMTSLayer(rest.getWmtsServiceInfo().getLayerInfos().get(0), SpatialReference.create(4326));
        geographic.layerInitialise();
        assertEquals(0, LayerStatus.show(geographic));
        assertEquals(0.703125, geographic.getTileInfo().getResolutions()[0], 1e-6);
        assertEquals(-180, rest.getWmtsServiceInfo().getTileMatrixSet("Geographic").getTileMatrices().get(0).getTopLeftCorner().getX(), 0);
    }

    @Test
    public void asksForTheRestCapabilitiesWithTheQueryOfItsUrl() throws Exception {
        // A service that wants a key in its URL's query gets it with the capabilities request.
        WMTSLayer keyed = new WMTSLayer("https://localhost" + WmtsServer.WMTS_REST + "?key=reader");
        assertEquals(0, LayerStatus.show(keyed));
        assertEquals("reader", LocalServer.last(WmtsServer.WMTS_REST).params.get("key"));
    }
}
