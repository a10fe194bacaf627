package com.esri.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.esri.android.map.ags.ArcGISTiledMapServiceLayer;
import com.esri.android.map.event.OnPanListener;
import com.esri.android.map.event.OnStatusChangedListener.STATUS;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;

import host.AndroidHost;
import host.HostRunner;
import host.LocalServer;
import host.MapServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * A map made from code loads its tiled service layer, is navigated by calls and by touch (drag, tap, pinch, fling),
 * and keeps its state; maps made from a layout and from map options load their map type's base map.
 */
@RunWith(HostRunner.class)
public class MapViewTest {

    @Test
    public void loadsNavigatesAndRestoresAMap() throws Exception {
        Activity activity = Maps.activity();
        MapServer.install();
        MapView map = new MapView(activity);
        activity.setContentView(map);
        List<Object> events = new ArrayList<>();
        map.setOnStatusChangedListener((source, status) -> events.add(source == map ? status : source.getClass()));
        map.addLayer(new ArcGISTiledMapServiceLayer(Maps.WORLD));
        AndroidHost.await(() -> map.isLoaded() ? map : null);
        assertEquals(Arrays.asList(STATUS.INITIALIZED, ArcGISTiledMapServiceLayer.class), events);
        assertEquals(102100, map.getSpatialReference().getID());
        Envelope extent = new Envelope();
        map.getExtent().queryEnvelope(extent);
        // The service's initial extent, half the world's width, fits the view.
        assertEquals(MapServer.WORLD, Math.min(extent.getWidth(), extent.getHeight()), 1);

        map.centerAt(new Point(1e6, 2e6), false);
        map.setScale(5e6, false);
        map.setRotationAngle(30, false);
        assertEquals(1e6, map.getCenter().getX(), 1e-6);
        assertEquals(2e6, map.getCenter().getY(), 1e-6);
        assertEquals(5e6, map.getScale(), 1e-3);
        assertEquals(30, map.getRotationAngle(), 1e-9);
        double resolution = map.getResolution();
        map.zoomin(false);
        assertEquals(resolution / 2, map.getResolution(), 1e-9);

        // A drag carries the map point under the finger along; a tap reaches the listener.
        Point grabbed = map.toMapPoint(100, 100);
        touch(map, 400, MotionEvent.ACTION_DOWN, 100, 100, MotionEvent.ACTION_MOVE, 150, 120, MotionEvent.ACTION_MOVE, 200, 140,
                MotionEvent.ACTION_UP, 200, 140);
        Point moved = map.toScreenPoint(grabbed);
        assertEquals(200, moved.getX(), 0.5);
        assertEquals(140, moved.getY(), 0.5);
        List<String> taps = new ArrayList<>();
        map.setOnSingleTapListener((x, y) -> taps.add(x + "," + y));
        touch(map, 50, MotionEvent.ACTION_DOWN, 60, 80, MotionEvent.ACTION_UP, 60, 80);
        assertEquals(Arrays.asList("60.0,80.0"), taps);

        // Two fingers that spread and turn about their midpoint carry the map point under one along.
        map.setAllowRotationByPinch(true);
        grabbed = map.toMapPoint(200, 150);
        pinch(map, 100, 150, 200, 150, 150, 50, 150, 250);
        moved = map.toScreenPoint(grabbed);
        assertEquals(150, moved.getX(), 0.5);
        assertEquals(250, moved.getY(), 0.5);
        // A quick drag flings the map on past the lifted finger, between the pan listener's calls.
        List<String> pans = new ArrayList<>();
        map.setOnPanListener(new OnPanListener() {
            public void prePointerMove(float fromx, float fromy, float tox, float toy) {
            }

            public void postPointerMove(float fromx, float fromy, float tox, float toy) {
            }

            public void prePointerUp(float fromx, float fromy, float tox, float toy) {
                pans.add("pre");
            }

            public void postPointerUp(float fromx, float fromy, float tox, float toy) {
                pans.add("post");
            }
        });
        grabbed = map.toMapPoint(100, 100);
        touch(map, 20, MotionEvent.ACTION_DOWN, 100, 100, MotionEvent.ACTION_MOVE, 100, 130, MotionEvent.ACTION_MOVE, 100, 160,
                MotionEvent.ACTION_UP, 100, 190);
        assertEquals(Arrays.asList("pre", "post"), pans);
        assertTrue(map.toScreenPoint(grabbed).getY() > 191);

        // A new map restores the state before it loads, as an activity made again does.
        String state = map.retainState();
        MapView restored = new MapView(activity);
        activity.setContentView(restored);
        restored.restoreState(state);
        restored.addLayer(new ArcGISTiledMapServiceLayer(Maps.WORLD));
        AndroidHost.await(() -> restored.isLoaded() ? restored : null);
        assertEquals(map.getCenter().getX(), restored.getCenter().getX(), 1e-6);
        assertEquals(map.getResolution(), restored.getResolution(), 1e-9);
        restored.removeLayer(0);
        assertEquals(0, restored.getLayers().length);

        // From a layout that names a map type (the example's), and from map options: the type's base map loads.
        activity.setContentView(example.R.layout.map);
        MapView fromLayout = activity.findViewById(example.R.id.map);
        MapView fromOptions = new MapView(activity, new MapOptions(MapOptions.MapType.STREETS));
        assertNotNull(AndroidHost.await(() -> fromLayout.isLoaded() && fromOptions.isLoaded() ? fromLayout : null));
    }

    @Test
    public void aBaseLayerThatFailsFailsTheMap() throws Exception {
        Activity activity = Maps.activity();
        MapServer.install();
        MapView map = new MapView(activity);
        activity.setContentView(map);
        List<Object> events = new ArrayList<>();
        map.setOnStatusChangedListener((source, status) -> events.add(source == map ? status : source.getClass()));
        // The layer starts loading as it is made, and the map hears only of a failure that comes once
        // it holds the layer: the service answers that it is not found once the layer is added.
        CountDownLatch added = new CountDownLatch(1);
        LocalServer.route("/maps/rest/services/Gone/MapServer", (request, exchange) -> {
            added.await(10, TimeUnit.SECONDS);
            LocalServer.sendJson(exchange, 200, "{\"error\":{\"code\":400,\"message\":\"Service Gone not found\"}}");
        });
        map.addLayer(new ArcGISTiledMapServiceLayer("http://localhost/maps/rest/services/Gone/MapServer"));
        added.countDown();
        AndroidHost.await(() -> events.size() == 2 ? events : null);
        assertEquals(Arrays.asList(ArcGISTiledMapServiceLayer.class, STATUS.INITIALIZATION_FAILED), events);
        assertNull(map.getCenter());
    }

    @Test
    public void pauseStopsTheMapAndUnpauseStartsItAgain() throws Exception {
        MapView map = Maps.loaded(Maps.activity());
        map.pause();
        assertEquals(-1, map.mapSurface.pauseState.get());
        map.unpause();
        assertEquals(1, map.mapSurface.pauseState.get());
    }

    @Test
    public void fingersSpreadAlongASlightlyTiltedLineOnlyZoom() throws Exception {
        MapView map = Maps.loaded(Maps.activity());
        map.setAllowRotationByPinch(true);
        double resolution = map.getResolution();
        pinch(map, 100, 160, 200, 150, 50, 160, 250, 150);
        assertEquals(0, map.getRotationAngle(), 1e-9);
        assertTrue(map.getResolution() < resolution);
    }

    @Test
    public void fingersThatSpreadUnderFivePixelsAMoveStillZoom() throws Exception {
        MapView map = Maps.loaded(Maps.activity());
        double resolution = map.getResolution();
        pinch(map, 100, 150, 200, 150, 92.5f, 150, 207.5f, 150);
        assertEquals(resolution * 100 / 115, map.getResolution(), resolution / 1000);
    }

    @Test
    public void theFirstSlowDragOfANewMapEndsWhereTheFingerLifts() throws Exception {
        MapView map = Maps.loaded(Maps.activity());
        Point grabbed = map.toMapPoint(100, 100);
        touch(map, 400, MotionEvent.ACTION_DOWN, 100, 100, MotionEvent.ACTION_MOVE, 150, 120, MotionEvent.ACTION_UP, 200, 140);
        Point moved = map.toScreenPoint(grabbed);
        assertEquals(200, moved.getX(), 0.5);
        assertEquals(140, moved.getY(), 0.5);
    }

    /** Two fingers go down at the first two points, move in five even steps to the last two, and lift. */
    static void pinch(MapView map, float... xy) {
        long down = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] fingers = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        fingers[1].id = 1;
        map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        for (int step = 0; step <= 6; step++) {
            MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
            for (int i = 0; i < 4; i++) {
                float value = xy[i] + (xy[i + 4] - xy[i]) * Math.min(step, 5) / 5;
                if (i % 2 == 0) {
                    at[i / 2].x = value;
                } else {
                    at[i / 2].y = value;
                }
            }
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN : step == 6 ? MotionEvent.ACTION_POINTER_UP : MotionEvent.ACTION_MOVE;
            map.dispatchTouchEvent(MotionEvent.obtain(down, down + 50 * step,
                    step % 6 == 0 ? action | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT : action, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        touch(map, 0, MotionEvent.ACTION_UP, xy[4], xy[5]);
    }

    /** Sends the touch events (action, x, y ...) the time apart, then lets the gesture detector's timeouts pass. */
    static void touch(MapView map, long millis, float... events) {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < events.length; i += 3) {
            map.dispatchTouchEvent(MotionEvent.obtain(down, down + i / 3 * millis, (int) events[i], events[i + 1], events[i + 2], 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
