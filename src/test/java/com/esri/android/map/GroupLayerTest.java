/*
 * Builds a group of two graphics layers with known extents and puts it on a loaded map. It checks
 * child order, count, lookup through the map and the group's combined extent. It then removes
 * children by index, by name at a nested depth, and all at once. Each step works on the group the
 * previous one left behind, and rivers is added back at the end.
 */
package com.esri.android.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;

import host.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** A group layer holds its layers in order on a map, with the extent of them all, and lets them go. */
@RunWith(HostRunner.class)
public class GroupLayerTest {

    @Test
    public void holdsAndOrdersItsLayers() throws Exception {
        SpatialReference mercator = SpatialReference.create(102100);
        GraphicsLayer cities = new GraphicsLayer(mercator, new Envelope(-2e6, -1e6, 0, 0));
        GraphicsLayer rivers = new GraphicsLayer(mercator, new Envelope(0, 0, 3e6, 1e6));
        GroupLayer group = new GroupLayer();
        group.addLayer(rivers);
        // Index 0 puts cities ahead of rivers, which was added first, giving the order cities,
        // rivers.
        group.addLayer(cities, 0);
        MapView map = Maps.loaded(Maps.activity(), group);

        assertArrayEquals(new Layer[] { cities, rivers }, group.getLayers());
        assertEquals(2, group.count());
        // A child of the group can be found by its ID on the map itself.
        assertSame(rivers, map.getLayerByID(rivers.getID()));
        Envelope extent = group.getFullExtent();
        // The full extent is the union of the two children: x from -2e6 (cities) to 3e6 (rivers),
        // and y from -1e6 to 1e6.
        assertArrayEquals(new double[] { -2e6, -1e6, 3e6, 1e6 },
                new double[] { extent.getXMin(), extent.getYMin(), extent.getXMax(), extent.getYMax() }, 0);

        // Removes cities, the child at index 0.
        group.removeLayer(0);
        assertArrayEquals(new Layer[] { rivers }, group.getLayers());
        assertEquals(1, group.count());

        // Layers of a name are removed at any depth; removeAll lets every child go.
        GraphicsLayer trees = new GraphicsLayer(mercator, new Envelope(0, 0, 1e6, 1e6));
        trees.setName("trees");
        GroupLayer inner = new GroupLayer();
        inner.addLayer(trees);
        group.addLayer(inner);
        // The name is matched inside the nested group, so trees leaves inner while inner itself
        // stays in the group.
        group.removeLayers("trees");
        assertArrayEquals(new Layer[0], inner.getLayers());
        assertEquals(0, inner.count());
        group.removeAll();
        assertArrayEquals(new Layer[0], group.getLayers());
        // With no children left, index 0 no longer holds a layer.
        assertEquals(false, group.hasLayer(0));
        // A group emptied by removeAll still takes new layers.
        group.addLayer(rivers);
        assertEquals(1, group.count());
    }
}
