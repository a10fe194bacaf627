/*
 * Keeps one Display record per map handle in the static DISPLAYS map, created on first use by the
 * natives that read or write it, so a getter called before initialization answers Java defaults
 * (null symbols, zero factors, false flags), and Robolectric's reset clears every record between
 * tests. A location update is dropped unless a ShadowMapSurface is registered under the same
 * handle and already has a spatial reference. The accuracy, heading and speed passed with a
 * location are not kept, and only nativeUpdateHeading stores a heading.
 */
package com.esri.android.map;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the natives of LocationDisplayManager in the closed native map renderer: each
 * map's location display keeps the symbols and settings it is given and the last location, which
 * it shows until stopped (drawing nothing). With an auto-pan mode other than OFF, a location that
 * leaves the wander extent (the central part of the view, wanderExtentFactor of its size) centers
 * the map on it.
 */
@Implements(LocationDisplayManager.class)
public class ShadowLocationDisplayManager {

    static final class Display {
        String defaultSymbol;
        String courseSymbol;
        String headingSymbol;
        String accuracySymbol;
        String pingSymbol;
        int autoPanMode;
        float navigationPointHeightFactor;
        float wanderExtentFactor;
        int alpha;
        boolean showPings;
        boolean showAccuracy;
        boolean showLocation;
        Point location;
        float heading;
    }

    static final Map<Long, Display> DISPLAYS = new ConcurrentHashMap<>();

    @Resetter
    public static void reset() {
        DISPLAYS.clear();
    }

    private static Display display(long mapHandle) {
        return DISPLAYS.computeIfAbsent(mapHandle, handle -> new Display());
    }

    @Implementation
    protected void nativeLocationDisplayManagerInitialize(long mapHandle, String defaultSymbolJSON,
            String courseSymbolJSON, String headingSymbolJSON, int autoPanMode, float navigationPointHeightFactor,
            float wanderExtentFactor, int alpha, boolean showPings, boolean showAccuracyCircle, boolean showLocation) {
        Display display = display(mapHandle);
        display.defaultSymbol = defaultSymbolJSON;
        display.courseSymbol = courseSymbolJSON;
        display.headingSymbol = headingSymbolJSON;
        display.autoPanMode = autoPanMode;
        display.navigationPointHeightFactor = navigationPointHeightFactor;
        display.wanderExtentFactor = wanderExtentFactor;
        display.alpha = alpha;
        display.showPings = showPings;
        display.showAccuracy = showAccuracyCircle;
        display.showLocation = showLocation;
    }

    /** Takes the location (WGS 84) into the map's spatial reference, and pans to it as the mode says. */
    @Implementation
    protected void nativeUpdateLocation(long mapHandle, double longitude, double latitude, double accuracy,
            double heading, double speed) {
        ShadowMapSurface map = ShadowMapSurface.MAPS.get(mapHandle);
        if (map == null || map.sr == null) {
            return;
        }
        Display display = display(mapHandle);
        Point point = new Point(longitude, latitude);
        display.location = map.sr.getID() == SpatialReference.WKID_WGS84 ? point
                : (Point) GeometryEngine.project(point, SpatialReference.create(SpatialReference.WKID_WGS84), map.sr);
        double[] screen = map.toScreen(display.location.getX(), display.location.getY());
        boolean inside = Math.abs(screen[0] - map.width() / 2.0) <= display.wanderExtentFactor * map.width() / 2
                && Math.abs(screen[1] - map.height() / 2.0) <= display.wanderExtentFactor * map.height() / 2;
        if (display.autoPanMode != LocationDisplayManager.AutoPanMode.OFF.getValue() && !inside) {
            map.center(display.location.getX(), display.location.getY());
        }
    }

    @Implementation
    protected void nativeUpdateHeading(long mapHandle, float azimuth) {
        display(mapHandle).heading = azimuth;
    }

    @Implementation
    protected void nativeStop(long mapHandle) {
        display(mapHandle).location = null;
    }

    /** Whether the shown location is within the tolerance (pixels) of the screen point. */
    @Implementation
    protected boolean nativeIsSymbolFound(long mapHandle, float x, float y, int tolerance) {
        ShadowMapSurface map = ShadowMapSurface.MAPS.get(mapHandle);
        Display display = display(mapHandle);
        if (map == null || display.location == null || !display.showLocation) {
            return false;
        }
        double[] screen = map.toScreen(display.location.getX(), display.location.getY());
        return Math.hypot(screen[0] - x, screen[1] - y) <= tolerance;
    }

    @Implementation
    protected void nativeSetAlpha(long mapHandle, int alpha) {
        display(mapHandle).alpha = alpha;
    }

    @Implementation
    protected int nativeGetAlpha(long mapHandle) {
        return display(mapHandle).alpha;
    }

    @Implementation
    protected void nativeSetWanderExtentFactor(long mapHandle, float factor) {
        display(mapHandle).wanderExtentFactor = factor;
    }

    @Implementation
    protected float nativeGetWanderExtentFactor(long mapHandle) {
        return display(mapHandle).wanderExtentFactor;
    }

    @Implementation
    protected void nativeSetNavigationPointHeightFactor(long mapHandle, float factor) {
        display(mapHandle).navigationPointHeightFactor = factor;
    }

    @Implementation
    protected float nativeGetNavigationPointHeightFactor(long mapHandle) {
        return display(mapHandle).navigationPointHeightFactor;
    }

    @Implementation
    protected void nativeSetAutoPanMode(long mapHandle, int autoPanMode) {
        display(mapHandle).autoPanMode = autoPanMode;
    }

    @Implementation
    protected int nativeGetAutoPanMode(long mapHandle) {
        return display(mapHandle).autoPanMode;
    }

    @Implementation
    protected void nativeSetShowsPing(long mapHandle, boolean show) {
        display(mapHandle).showPings = show;
    }

    @Implementation
    protected boolean nativeGetShowsPing(long mapHandle) {
        return display(mapHandle).showPings;
    }

    @Implementation
    protected void nativeSetShowsAccuracy(long mapHandle, boolean show) {
        display(mapHandle).showAccuracy = show;
    }

    @Implementation
    protected boolean nativeGetShowsAccuracy(long mapHandle) {
        return display(mapHandle).showAccuracy;
    }

    @Implementation
    protected void nativeSetShowsLocation(long mapHandle, boolean show) {
        display(mapHandle).showLocation = show;
    }

    @Implementation
    protected boolean nativeGetShowsLocation(long mapHandle) {
        return display(mapHandle).showLocation;
    }

    @Implementation
    protected void nativeSetDefaultSymbol(long mapHandle, String symbol) {
        display(mapHandle).defaultSymbol = symbol;
    }

    @Implementation
    protected String nativeGetDefaultSymbol(long mapHandle) {
        return display(mapHandle).defaultSymbol;
    }

    @Implementation
    protected void nativeSetCourseSymbol(long mapHandle, String symbol) {
        display(mapHandle).courseSymbol = symbol;
    }

    @Implementation
    protected String nativeGetCourseSymbol(long mapHandle) {
        return display(mapHandle).courseSymbol;
    }

    @Implementation
    protected void nativeSetHeadingSymbol(long mapHandle, String symbol) {
        display(mapHandle).headingSymbol = symbol;
    }

    @Implementation
    protected String nativeGetHeadingSymbol(long mapHandle) {
        return display(mapHandle).headingSymbol;
    }

    @Implementation
    protected void nativeSetAccuracySymbol(long mapHandle, String symbol) {
        display(mapHandle).accuracySymbol = symbol;
    }

    @Implementation
    protected String nativeGetAccuracySymbol(long mapHandle) {
        return display(mapHandle).accuracySymbol;
    }

    @Implementation
    protected void nativeSetPingSymbol(long mapHandle, String symbol) {
        display(mapHandle).pingSymbol = symbol;
    }

    @Implementation
    protected String nativeGetPingSymbol(long mapHandle) {
        return display(mapHandle).pingSymbol;
    }
}
