package com.esri.android.map.ogc;

import static org.junit.Assert.assertEquals;

import com.esri.android.map.Layer;
import com.esri.android.map.LayerStatus;
import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.android.map.ogc.kml.KmlLayer;
import com.esri.core.geometry.Geometry;

import host.AndroidHost;
import host.HostRunner;
import host.ServerFiles;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** A KML layer shows a document's placemarks and loads its network link; the native KML layer ends unavailable. */
@RunWith(HostRunner.class)
public class KMLLayerTest {

    static final String KML = "https://localhost" + ServerFiles.ROOT + "/kml/";

    @Before
    public void setUp() throws Exception {
        ServerFiles.install();
    }

    /** The layer's child that is a feature layer of that geometry type with the number of graphics, once it has them. */
    static ArcGISFeatureLayer features(KMLLayer layer, Geometry.Type type, int count) throws InterruptedException {
        return AndroidHost.await(() -> {
            for (Layer child : layer.getLayers()) {
                if (child instanceof ArcGISFeatureLayer && ((ArcGISFeatureLayer) child).getGeometryType() == type
                        && ((ArcGISFeatureLayer) child).getNumberOfGraphics() == count) {
                    return (ArcGISFeatureLayer) child;
                }
            }
            return null;
        });
    }

    @Test
    public void showsThePlacemarksAndLoadsTheNetworkLink() throws Exception {
        KMLLayer layer = new KMLLayer(KML + "places.kml");
        assertEquals(0, LayerStatus.show(layer));
        ArcGISFeatureLayer points = features(layer, Geometry.Type.POINT, 1);
        assertEquals("Redlands", points.getGraphic(points.getGraphicIDs()[0]).getAttributeValue("name"));
        assertEquals("Cities", layer.getFolderInfos()[1].getName());

        KMLLayer link = AndroidHost.await(() -> layer.childLayers.isEmpty() ? null : layer.childLayers.get(0));
        assertEquals("Rivers", link.getName());
        ArcGISFeatureLayer lines = features(link, Geometry.Type.POLYLINE, 1);
        assertEquals("Santa Ana River", lines.getGraphic(lines.getGraphicIDs()[0]).getAttributeValue("name"));
        // The full extent spans the placemark and the linked river.
        assertEquals(-117.9, layer.getFullExtent().getXMin(), 1e-9);
        assertEquals(-117.18, layer.getFullExtent().getXMax(), 1e-9);
    }

    @Test
    public void theNativeKmlLayerEndsUnavailable() throws Exception {
        assertEquals(-1008, LayerStatus.show(new KmlLayer(KML + "places.kml")));
    }
}
