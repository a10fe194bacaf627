/*
 * Drives a GraphicsLayer on a loaded map through adding, moving, hit-testing, selecting, removing
 * and batch-updating point graphics. The first test adds two points and moves one with
 * updateGraphic. It then converts map points to screen pixels with toScreenPoint and asks
 * getGraphicIDs for graphics within 8 pixels, before checking selection and removal. The second
 * test updates three graphics at once, with a null in the middle slot.
 */
package com.esri.android.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;
import com.esri.core.renderer.SimpleRenderer;
import com.esri.core.symbol.SimpleMarkerSymbol;

import host.HostRunner;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Graphics on a map are added, moved, found at a screen point, selected and removed. */
@RunWith(HostRunner.class)
public class GraphicsLayerTest {

    @Test
    public void keepsFindsAndSelectsGraphics() throws Exception {
        GraphicsLayer graphics = new GraphicsLayer();
        MapView map = Maps.loaded(Maps.activity(), graphics);
        SimpleMarkerSymbol red = new SimpleMarkerSymbol(Color.RED, 12, SimpleMarkerSymbol.STYLE.CIRCLE);
        graphics.setRenderer(new SimpleRenderer(red));
        int city = graphics.addGraphic(new Graphic(new Point(0, 0), red, Collections.singletonMap("name", "Null Island")));
        // This graphic has no symbol of its own, yet the hit test below still finds it at its
        // moved position.
        int port = graphics.addGraphic(new Graphic(new Point(1e6, 0), null));

        // Only the geometry changes and the id stays the same, which every later lookup by port
        // relies on.
        graphics.updateGraphic(port, new Point(3e6, 2e6));
        Point screen = map.toScreenPoint(new Point(3e6, 2e6));
        assertArrayEquals(new int[] { port }, graphics.getGraphicIDs((float) screen.getX(), (float) screen.getY(), 8));
        screen = map.toScreenPoint(new Point(0, 0));
        // A point 5 pixels right of the city is still within the 8-pixel tolerance, so the hit
        // returns the city alone and not the port.
        assertArrayEquals(new int[] { city }, graphics.getGraphicIDs((float) screen.getX() + 5, (float) screen.getY(), 8));
        assertEquals("Null Island", graphics.getGraphic(city).getAttributeValue("name"));
        // getGraphic returns the red symbol the city graphic was made with.
        assertEquals(Color.RED, ((SimpleMarkerSymbol) graphics.getGraphic(city).getSymbol()).getColor());

        // Passing true selects the listed ids, so the selection then holds only port.
        graphics.setSelectedGraphics(new int[] { port }, true);
        assertTrue(graphics.isGraphicSelected(port));
        assertArrayEquals(new int[] { port }, graphics.getSelectionIDs());

        graphics.removeGraphic(city);
        assertArrayEquals(new int[] { port }, graphics.getGraphicIDs());
        // After the city is removed, the port still has the geometry set by updateGraphic, with x
        // at 3e6.
        assertEquals(3e6, ((Point) graphics.getGraphic(port).getGeometry()).getX(), 0);
    }

    @Test
    public void updatesGraphicsPastANullEntry() throws Exception {
        GraphicsLayer graphics = new GraphicsLayer();
        Maps.loaded(Maps.activity(), graphics);
        int[] ids = graphics.addGraphics(new Graphic[] { new Graphic(new Point(0, 0), null),
                new Graphic(new Point(1e6, 0), null), new Graphic(new Point(2e6, 0), null) });

        // The null entry is skipped: ids[1] keeps its point at x 1e6, and the update still reaches
        // ids[2] after it.
        graphics.updateGraphics(ids, new Graphic[] { new Graphic(new Point(0, 5e5), null), null,
                new Graphic(new Point(2e6, 5e5), null) });
        assertEquals(5e5, ((Point) graphics.getGraphic(ids[0]).getGeometry()).getY(), 0);
        assertEquals(1e6, ((Point) graphics.getGraphic(ids[1]).getGeometry()).getX(), 0);
        assertEquals(5e5, ((Point) graphics.getGraphic(ids[2]).getGeometry()).getY(), 0);
    }
}
