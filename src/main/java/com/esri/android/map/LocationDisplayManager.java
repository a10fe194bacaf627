/*
 * Shows the device's position on a MapView by passing Android location fixes and compass readings
 * to a native map layer through the map handle. Every public outer method forwards to one inner
 * tracker. Until the first successful start initializes the native layer, the tracker keeps
 * settings and symbols in Java fields; after that it sends each change to native and reads values
 * back from there. Start needs a loaded map, pause and resume keep the started state, and stop
 * clears it. Fixes go from the location manager through a filtering listener into native and then
 * to an optional client listener, while accelerometer and magnetometer events give a heading once
 * compass mode registers the sensors.
 */
package com.esri.android.map;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.symbol.FillSymbol;
import com.esri.core.symbol.MarkerSymbol;
import com.esri.core.symbol.PictureMarkerSymbol;

/**
 * Thin facade: each public method delegates to the single tracker made in the constructor. The
 * native methods declared here are called by that tracker through its enclosing instance.
 */
public class LocationDisplayManager
{

    /**
     * Auto-pan mode is the mode that determines how the map centers under the
     * GPS location symbol as it moves.
     */
    public enum AutoPanMode
    {

        /**
         * Each mode's value equals its declaration position, 0 to 3. getAutoPanMode2 relies on
         * this when it indexes values() with the integer read back from native, so reordering or
         * renumbering the constants would map native values to the wrong mode.
         */
        OFF(0), LOCATION(1), NAVIGATION(2), COMPASS(3);
        private final int value;

        AutoPanMode(int value)
        {
            this.value = value;
        }

        /**
         * Integer form sent to native by initializeNative and setAutoPanMode2.
         */
        public int getValue()
        {
            return value;
        }
    };

    /**
     * Holds all state and does all the work. Both location providers feed GpsFixListener, and the
     * tracker itself receives the sensor events. The symbolsInitialized flag decides whether a
     * setting is read from a Java field or from the native layer.
     */
    private class GpsTracker implements SensorEventListener
    {
        private LocationManager locationManager;
        private SensorManager sensorManager;

        // Last known location reported by a provider
        private Location lastKnownLocation;
        // Last pushed location
        private Location lastLocation;

        /**
         * started is true only between a successful start2 and stop2; pause2 leaves it set so that
         * resume2 can register again. symbolsInitialized becomes true once initializeNative
         * succeeds and nothing here clears it, so from then on the getters read from native.
         */
        private boolean started;
        private boolean symbolsInitialized;

        /**
         * Optional client listener. It receives every accepted live fix, every cached last-known
         * fix and the provider callbacks relayed by GpsFixListener.
         */
        private LocationListener listener;
        /**
         * Created lazily by start2 and then reused; this object is the one registered with the
         * location manager and removed from it.
         */
        private GpsFixListener gpsFixListener;

        private MapView mapView;

        /**
         * Read only by start2 and resume2. A change takes effect at the next start or resume and
         * does not cancel network updates already requested.
         */
        private boolean allowNetworkLocation = true;
        /**
         * Passed to LocationManager.requestLocationUpdates as the minimum interval in milliseconds
         * and the minimum distance in meters, so 0 means fixes are not filtered by distance.
         */
        private int minTime = 100;
        private int minDistance = 0;

        /**
         * Either may be null on a device without that sensor, because getDefaultSensor returns
         * null in that case.
         */
        private Sensor accelerometer;
        private Sensor magnetometer;
        /**
         * Set by registerSensors and cleared by unregisterSensors; the callers check it so that
         * registration is not repeated.
         */
        private boolean sensorsRegistered;

        private boolean showPings = true;
        private boolean showAccuracy = true;
        private boolean showLocation = true;
        /**
         * Java-side only and never sent to native. When false, pushLocationToNative sends speed 0
         * unless navigation mode is active.
         */
        private boolean useCourseSymbolOnMovement = true;

        /**
         * initializeNative sends this symbol to native in all three marker slots, so it stays on
         * screen until the first accepted fix swaps in the default, course and heading symbols.
         */
        private MarkerSymbol locationAcquiringSymbol;

        private MarkerSymbol defaultSymbol;

        private MarkerSymbol courseSymbol;

        private MarkerSymbol headingSymbol;

        /**
         * The accuracy and ping symbols start null. initializeNative sends them only if a setter
         * stored one before initialization.
         */
        private FillSymbol accuracySymbol;

        private MarkerSymbol pingSymbol;

        /**
         * Local copy used by pushLocationToNative and by initializeNative; setAutoPanMode2 updates
         * it on every call.
         */
        private AutoPanMode autoPanMode = AutoPanMode.OFF;

        // Expressed as a value from 0 to 1
        private float opacity = 1.0f;

        /**
         * Clamped to 0..1 by its setter and passed to native unchanged; the default is 0.5.
         */
        private float wanderExtentFactor = 0.5f;

        /**
         * Clamped to 0..1 by its setter; the default is 0.125.
         */
        private float navigationPointHeightFactor = 0.125f;

        // ////////// GPS SYMBOL IMAGES ///////////
        private static final String LOCATION_SYMBOL_IMAGE = "sdk_gps_location.png";
        /**
         * File names resolved under the density folder chosen in the constructor, for example
         * /com/esri/android/map/res/xhdpi/sdk_gps_location.png.
         */
        private static final String LOCATION_GREY_SYMBOL_IMAGE = "sdk_gps_locationgrey.png";
        private static final String NAVIGATION_SYMBOL_IMAGE = "sdk_gps_navigation.png";
        private static final String COMPASS_SYMBOL_IMAGE = "sdk_gps_compass.png";

        // ////////// PROVIDER INDICES ///////////
        private static final int PROVIDER_GPS = 0;
        /**
         * Internal indices that requestLocationUpdates maps to provider names. Any value other
         * than PROVIDER_NETWORK selects the GPS provider.
         */
        private static final int PROVIDER_NETWORK = 1;

        // ////////// SCREEN DENSITY ///////////
        private static final String MDPI = "mdpi";
        /**
         * Folder names appended to the resource path by the constructor's density check.
         */
        private static final String HDPI = "hdpi";
        private static final String XHDPI = "xhdpi";
        private static final String XXHDPI = "xxhdpi";
        private static final String XXXHDPI = "xxxhdpi";

        /**
         * Inclusive upper bound of the xxhdpi bucket; any density above it uses xxxhdpi.
         */
        private static final int XXHDPI_MAX_DENSITY = 480;

        /**
         * Looks up the system services and loads the four default picture symbols from the
         * classpath. It makes no native calls, so it can run before the map is loaded.
         */
        public GpsTracker(MapView mapView)
        {
            this.mapView = mapView;

            // In a fresh tracker both fields are still null, so each block runs exactly once here.
            if (locationManager == null)
            {
                locationManager = (LocationManager) mapView.getContext()
                        .getSystemService(Context.LOCATION_SERVICE);
            }

            if (sensorManager == null)
            {
                sensorManager = (SensorManager) mapView.getContext().getSystemService(
                        Context.SENSOR_SERVICE);

                accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            }

            WindowManager wm = (WindowManager) this.mapView.getContext().getSystemService(
                    Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);

            StringBuilder gpsImageBase = new StringBuilder("/com/esri/android/map/res/");
            // Picks a bucket by dpi, with each upper bound inclusive: 160 gives mdpi, 161 gives
            // hdpi, 320 gives xhdpi, 400 gives xxhdpi and 560 gives xxxhdpi. The result is an
            // absolute classpath folder such as /com/esri/android/map/res/xxhdpi/.
            if (metrics.densityDpi <= 160)
            {
                gpsImageBase.append(MDPI);
            } else if (metrics.densityDpi <= 240)
            {
                gpsImageBase.append(HDPI);
            } else if (metrics.densityDpi <= 320)
            {
                gpsImageBase.append(XHDPI);
            } else if (metrics.densityDpi <= XXHDPI_MAX_DENSITY)
            {
                gpsImageBase.append(XXHDPI);
            } else
            {
                gpsImageBase.append(XXXHDPI);
            }
            gpsImageBase.append("/");
            String gpsImageDirPath = gpsImageBase.toString();

            // initialize the default symbols
            this.locationAcquiringSymbol = new PictureMarkerSymbol(
                    loadDrawable(gpsImageDirPath + LOCATION_GREY_SYMBOL_IMAGE));
            this.defaultSymbol = new PictureMarkerSymbol(
                    loadDrawable(gpsImageDirPath + LOCATION_SYMBOL_IMAGE));
            this.courseSymbol = new PictureMarkerSymbol(
                    loadDrawable(gpsImageDirPath + NAVIGATION_SYMBOL_IMAGE));
            this.headingSymbol = new PictureMarkerSymbol(
                    loadDrawable(gpsImageDirPath + COMPASS_SYMBOL_IMAGE));

        }

        /**
         * The leading slash makes the path absolute for the class loader of the outer object's
         * class. The stream is closed in finally whether decoding returns or throws, and a failed
         * close is only logged. A missing resource yields a null stream; that null is still handed
         * to createFromStream, and only the close is skipped.
         */
        private Drawable loadDrawable(String path)
        {
            InputStream in = LocationDisplayManager.this.getClass().getResourceAsStream(path);
            try
            {
                return Drawable.createFromStream(in, null);
            } finally
            {
                if (in != null)
                {
                    try
                    {
                        in.close();
                    } catch (IOException e)
                    {
                        Log.w("ArcGIS", "Could not close symbol image stream", e);
                    }
                }
            }
        }

        /**
         * Order matters: native initialization, then the fix listener, then the started flag, then
         * the providers, then the sensors. A missing or recycled view, or a tracker that is
         * already started, makes this a no-op.
         */
        public void start2()
        {
            if (mapView == null || mapView.isRecycled())
            {
                return;
            }

            if (isStarted2())
            {
                return;
            }

            // While the map is not loaded, only the map view's startLocationDisplay flag is set;
            // started stays false and no updates are requested.
            if (!mapView.isLoaded())
            {
                mapView.startLocationDisplay = true;
                return;
            } else
            {
                try
                {
                    // Native initialization runs at most once per tracker. If it fails, both
                    // started and symbolsInitialized stay false, so a later start2 tries again.
                    if (!this.symbolsInitialized)
                    {
                        // initialize and send parameters to native
                        try
                        {
                            initializeNative();
                        } catch (Exception e)
                        {
                            Log.e("ArcGIS",
                                    "There was a problem initializing the GPS. One or more of the symbols could not be serialized to JSON");
                            return;
                        }

                    }

                    if (gpsFixListener == null)
                    {
                        gpsFixListener = new GpsFixListener();
                    }

                    // Set before any provider is asked, so started is already true when
                    // requestLocationUpdates hands a cached fix to the client listener.
                    this.started = true;

                    // Network first, then GPS. Each call overwrites lastKnownLocation, so
                    // afterwards it holds the GPS provider's cached fix, which may be null even if
                    // the network provider had one.
                    if (allowNetworkLocation)
                    {
                        requestLocationUpdates(PROVIDER_NETWORK);
                    }

                    requestLocationUpdates(PROVIDER_GPS);

                    // begin the desired autopan mode
                    if (this.autoPanMode == AutoPanMode.COMPASS && !sensorsRegistered)
                    {
                        registerSensors();
                    }
                } catch (NullPointerException e)
                {
                    if (mapView != null && !mapView.isRecycled())
                        throw e;
                }

                return;
            }
        }

        /**
         * Sends the acquiring symbol in all three marker slots. If any toJson call throws, it
         * throws before symbolsInitialized is set. The accuracy and ping symbols are sent only if
         * they were stored locally; otherwise nothing is sent for them.
         */
        private void initializeNative() throws Exception
        {
            String defaultSymbolJSON = this.locationAcquiringSymbol.toJson();
            String courseSymbolJSON = defaultSymbolJSON;
            String headingSymbolJSON = defaultSymbolJSON;

            // Opacity goes to native as a 0..255 integer through toByteAlpha, and the other
            // settings go as the fields hold them.
            nativeLocationDisplayManagerInitialize(mapView.mapSurface.mapHandle,
                    defaultSymbolJSON, courseSymbolJSON, headingSymbolJSON, autoPanMode.getValue(),
                    navigationPointHeightFactor,
                    wanderExtentFactor, toByteAlpha(opacity), showPings, showAccuracy, showLocation);
            if (accuracySymbol != null)
            {
                nativeSetAccuracySymbol(mapView.mapSurface.mapHandle, accuracySymbol.toJson());
            }
            if (pingSymbol != null)
            {
                nativeSetPingSymbol(mapView.mapSurface.mapHandle, pingSymbol.toJson());
            }

            this.symbolsInitialized = true;
        }

        /**
         * Works only after start2 and before stop2. It asks for provider updates again, and for
         * sensors in compass mode, but does not initialize native again.
         */
        public void resume2()
        {
            if (!isStarted2())
            {
                return;
            }

            if (allowNetworkLocation)
            {
                requestLocationUpdates(PROVIDER_NETWORK);
            }
            requestLocationUpdates(PROVIDER_GPS);

            // The sensorsRegistered check prevents a second registration when resume2 follows a
            // start2 with no pause2 in between.
            if (sensorManager != null && this.autoPanMode == AutoPanMode.COMPASS
                    && !sensorsRegistered)
            {
                registerSensors();
            }
        }

        /**
         * Same teardown as stop2 but keeps started true, which is what lets resume2 register again
         * afterwards.
         */
        public void pause2()
        {
            if (!isStarted2())
            {
                return;
            }

            if (locationManager != null)
            {
                locationManager.removeUpdates(gpsFixListener);
            }

            if (sensorManager != null && sensorsRegistered)
            {
                unregisterSensors();
            }

            // Called after the listener and sensors are removed, so no new fix or heading arrives
            // once native is stopped.
            nativeStop(mapView.mapSurface.mapHandle);
            return;
        }

        /**
         * Removes updates, sensors and the native display, then clears started so that resume2 and
         * pause2 become no-ops until start2 runs again.
         */
        public void stop2()
        {
            if (!isStarted2())
            {
                return;
            }

            if (locationManager != null)
            {
                locationManager.removeUpdates(gpsFixListener);
            }

            if (sensorManager != null && sensorsRegistered)
            {
                unregisterSensors();
            }

            nativeStop(mapView.mapSurface.mapHandle);

            started = false;
        }

        /**
         * First pushes the provider's cached fix at once, then registers for live updates if the
         * device lists that provider. The cached fix bypasses GpsFixListener: it is not filtered
         * by accuracy, does not set lastLocation and does not trigger the first-fix symbol swap.
         */
        void requestLocationUpdates(int provider)
        {
            String providerString = provider == PROVIDER_NETWORK ? LocationManager.NETWORK_PROVIDER
                    : LocationManager.GPS_PROVIDER;
            // get the last known location from the provider
            lastKnownLocation = locationManager.getLastKnownLocation(providerString);

            if (lastKnownLocation != null)
            {
                // These setters change the object returned by the location manager, so the cached
                // fix reaches native and the client listener with speed 0 and bearing 0.
                lastKnownLocation.setSpeed(0);
                lastKnownLocation.setBearing(0);
                pushLocationToNative(lastKnownLocation);

                if (listener != null)
                {
                    listener.onLocationChanged(lastKnownLocation);
                }
            }

            // start location updates
            List<String> providers = locationManager.getAllProviders();
            // A provider the device does not list is skipped without error, though its cached fix
            // was already read above.
            if (providers.contains(providerString))
            {
                locationManager.requestLocationUpdates(providerString, minTime, minDistance,
                        gpsFixListener);
            }
        }

        /**
         * Prefers the last accepted live fix, falls back to the cached one, and returns null if
         * neither exists. The copy constructor returns a separate object, so callers cannot change
         * the tracker's stored fix.
         */
        public Location getLocation2()
        {
            if (lastLocation != null)
            {
                return new Location(lastLocation);
            } else if (lastKnownLocation != null)
            {
                return new Location(lastKnownLocation);
            }
            return null;
        }

        public Point getPoint2()
        {
            // Shares getLocation2's preference order and its null result.
            Location location = getLocation2();

            if (location == null)
            {
                return null;
            } else
            {
                Point p = new Point(location.getLongitude(), location.getLatitude());// in WGS84
                // 4326 is the WGS84 ID, so in that case no projection is needed. If the view has
                // no spatial reference, the raw longitude and latitude are returned as x and y.
                if (mapView.getSpatialReference() != null
                        && 4326 != mapView.getSpatialReference().getID())
                {
                    p = GeometryEngine.project(p.getX(), p.getY(),
                            mapView.getSpatialReference());
                }
                return p;
            }
        }

        /**
         * Hit test done by native at screen coordinates within the given tolerance. Before native
         * initialization it returns false for any point.
         */
        boolean isSymbolFound2(float screenX, float screenY, int tolerance)
        {
            if (symbolsInitialized)
            {
                return nativeIsSymbolFound(mapView.mapSurface.mapHandle, screenX, screenY,
                        tolerance);
            }
            return false;
        }

        /**
         * Null is ignored. The symbol is only stored, and only initializeNative reads it, so a
         * replacement after initialization does not reach native.
         */
        public void setLocationAcquiringSymbol2(MarkerSymbol symbol)
        {
            if (symbol == null)
            {
                return;
            }
            this.locationAcquiringSymbol = symbol;
        }

        public MarkerSymbol getLocationAcquiringSymbol2()
        {
            return locationAcquiringSymbol;
        }

        /**
         * Before native initialization the symbol is kept locally and sent later. After it, the
         * symbol is also sent to native at once, and the field is updated too, so the first
         * location sends it again. Null is ignored. The course and heading setters below follow
         * this pattern.
         */
        public void setDefaultSymbol2(MarkerSymbol symbol) throws Exception
        {
            if (symbol == null)
            {
                return;
            }

            if (symbolsInitialized)
            {
                nativeSetDefaultSymbol(mapView.mapSurface.mapHandle, symbol.toJson());
            }
            this.defaultSymbol = symbol;
        }

        /**
         * After initialization this parses native's JSON into a new symbol, so it never returns
         * the same object that was passed to the setter; the course and heading getters behave the
         * same way.
         */
        public MarkerSymbol getDefaultSymbol2() throws Exception
        {
            if (symbolsInitialized)
            {
                return MarkerSymbol.fromJson(nativeGetDefaultSymbol(mapView.mapSurface.mapHandle));
            } else
            {
                return this.defaultSymbol;
            }
        }

        public void setCourseSymbol2(MarkerSymbol courseSymbol) throws Exception
        {
            if (courseSymbol == null)
            {
                return;
            }

            if (symbolsInitialized)
            {
                nativeSetCourseSymbol(mapView.mapSurface.mapHandle, courseSymbol.toJson());
            }
            this.courseSymbol = courseSymbol;
        }

        public MarkerSymbol getCourseSymbol2() throws Exception
        {
            if (symbolsInitialized)
            {
                return MarkerSymbol.fromJson(nativeGetCourseSymbol(mapView.mapSurface.mapHandle));
            } else
            {
                return courseSymbol;
            }
        }

        public void setHeadingSymbol2(MarkerSymbol headingSymbol) throws Exception
        {
            if (headingSymbol == null)
            {
                return;
            }

            if (symbolsInitialized)
            {
                nativeSetHeadingSymbol(mapView.mapSurface.mapHandle, headingSymbol.toJson());
            }
            this.headingSymbol = headingSymbol;
        }

        public MarkerSymbol getHeadingSymbol2() throws Exception
        {
            if (symbolsInitialized)
            {
                return MarkerSymbol.fromJson(nativeGetHeadingSymbol(mapView.mapSurface.mapHandle));
            } else
            {

                return headingSymbol;
            }
        }

        /**
         * Null is ignored. Unlike the marker setters, the field is written only before
         * initialization; after it, the symbol goes to native alone.
         */
        public void setAccuracySymbol2(FillSymbol accuracySymbol) throws Exception
        {
            if (accuracySymbol == null)
            {
                return;
            }
            if (symbolsInitialized)
            {
                nativeSetAccuracySymbol(mapView.mapSurface.mapHandle, accuracySymbol.toJson());
            } else
            {
                this.accuracySymbol = accuracySymbol;
            }
        }

        /**
         * Returns the stored field before initialization, and after it a symbol parsed from
         * native's JSON.
         */
        public FillSymbol getAccuracySymbol2() throws Exception
        {
            if (symbolsInitialized)
            {
                return FillSymbol.fromJson(nativeGetAccuracySymbol(mapView.mapSurface.mapHandle));
            } else
            {
                return accuracySymbol;
            }
        }

        /**
         * Same split as the accuracy setter: the field is written before initialization, and only
         * native is written after it.
         */
        public void setPingSymbol2(MarkerSymbol pingSymbol) throws Exception
        {
            if (pingSymbol == null)
            {
                return;
            }
            if (symbolsInitialized)
            {
                nativeSetPingSymbol(mapView.mapSurface.mapHandle, pingSymbol.toJson());
            } else
            {
                this.pingSymbol = pingSymbol;
            }
        }

        public MarkerSymbol getPingSymbol2() throws Exception
        {
            if (symbolsInitialized)
            {
                return MarkerSymbol.fromJson(nativeGetPingSymbol(mapView.mapSurface.mapHandle));
            } else
            {
                return pingSymbol;
            }
        }

        public boolean isStarted2()
        {
            return started;
        }

        /**
         * After initialization the native integer indexes values(), for example 3 gives COMPASS; a
         * value outside 0..3 would throw ArrayIndexOutOfBoundsException.
         */
        public AutoPanMode getAutoPanMode2()
        {
            if (symbolsInitialized)
            {
                int autoPanModeValue = nativeGetAutoPanMode(mapView.mapSurface.mapHandle);
                return AutoPanMode.values()[autoPanModeValue];
            } else
            {
                return autoPanMode;
            }
        }

        public LocationListener getLocationListener2()
        {
            return listener;
        }

        /**
         * Passing null detaches the client listener, since every call site checks for null first.
         */
        public void setLocationListener2(LocationListener listener)
        {
            this.listener = listener;
        }

        /**
         * The field is always updated so that pushLocationToNative and a later initializeNative
         * use the new mode. Native and the sensors are touched only after initialization.
         * Switching to compass registers the sensors, and this method does not unregister them
         * when switching away.
         */
        public void setAutoPanMode2(AutoPanMode mode)
        {
            this.autoPanMode = mode;

            if (symbolsInitialized)
            {
                nativeSetAutoPanMode(mapView.mapSurface.mapHandle, autoPanMode.getValue());

                if (mode == AutoPanMode.COMPASS && !sensorsRegistered)
                {
                    registerSensors();
                }
            }
        }

        // Register sensors to get ready to calculate azimuth
        private void registerSensors()
        {
            // Both sensors report at SENSOR_DELAY_UI rate to this tracker; onSensorChanged tells
            // them apart by sensor type.
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
            sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
            sensorsRegistered = true;
        }

        private void unregisterSensors()
        {
            // Passing only the listener removes it from every sensor at once.
            sensorManager.unregisterListener(this);
            sensorsRegistered = false;
        }

        public boolean isAllowNetworkLocation2()
        {
            return allowNetworkLocation;
        }

        public void setAllowNetworkLocation2(boolean allowNetworkLocation)
        {
            this.allowNetworkLocation = allowNetworkLocation;
        }

        /**
         * The field is always stored and native is updated once initialized, while the getter
         * reads native after initialization. The accuracy circle and location flags below follow
         * the same pattern.
         */
        public void setShowPings2(boolean showPings)
        {
            this.showPings = showPings;
            if (symbolsInitialized)
                nativeSetShowsPing(mapView.mapSurface.mapHandle, showPings);
        }

        public boolean isShowPings2()
        {
            if (symbolsInitialized)
            {
                return nativeGetShowsPing(mapView.mapSurface.mapHandle);
            }
            return showPings;
        }

        public void setAccuracyCircleOn2(boolean showAccuracyCircle)
        {
            this.showAccuracy = showAccuracyCircle;
            if (symbolsInitialized)
                nativeSetShowsAccuracy(mapView.mapSurface.mapHandle, showAccuracyCircle);
        }

        public boolean isAccuracyCircleOn2()
        {
            if (symbolsInitialized)
            {
                return nativeGetShowsAccuracy(mapView.mapSurface.mapHandle);
            }
            return showAccuracy;
        }

        public void setShowLocation2(boolean showLocation)
        {
            this.showLocation = showLocation;
            if (symbolsInitialized)
                nativeSetShowsLocation(mapView.mapSurface.mapHandle, showLocation);
        }

        public boolean isShowLocation2()
        {
            if (symbolsInitialized)
            {
                return nativeGetShowsLocation(mapView.mapSurface.mapHandle);
            }
            return showLocation;
        }

        /**
         * Takes effect on the next pushed fix, because only pushLocationToNative reads it.
         */
        public void setUseCourseSymbolOnMovement2(boolean useCourseSymbolOnMovement)
        {
            this.useCourseSymbolOnMovement = useCourseSymbolOnMovement;
        }

        public boolean isUseCourseSymbolOnMovement2()
        {
            return this.useCourseSymbolOnMovement;
        }

        /**
         * Clamps before storing, so 1.4 is stored as 1.0. A stored 0.5 reaches native as 127.
         */
        public void setOpacity2(float opacity)
        {
            this.opacity = clamp(opacity, 0.0f, 1.0f);

            if (symbolsInitialized)
                nativeSetAlpha(mapView.mapSurface.mapHandle, toByteAlpha(this.opacity));

        }

        public float getOpacity2()
        {
            if (symbolsInitialized)
            {// todo: this is lossy!
                // For example, a stored 0.5 is held by native as 127 and read back as 127 / 255,
                // about 0.498.
                return toFloatAlpha(nativeGetAlpha(mapView.mapSurface.mapHandle));
            }
            return opacity;
        }

        public void setWanderExtentFactor2(float wanderExtentFactor)
        {
            // Clamps before storing, so -0.2 becomes 0.0; native gets the clamped value.
            this.wanderExtentFactor = clamp(wanderExtentFactor, 0.0f, 1.0f);

            if (symbolsInitialized)
                nativeSetWanderExtentFactor(mapView.mapSurface.mapHandle,
                        this.wanderExtentFactor);
        }

        public float getWanderExtentFactor2()
        {
            if (symbolsInitialized)
                return nativeGetWanderExtentFactor(mapView.mapSurface.mapHandle);
            else
                return wanderExtentFactor;
        }

        public void setNavigationPointHeightFactor2(float navigationPointHeightFactor)
        {
            // Same clamp to 0..1 as the wander factor before the value reaches native.
            this.navigationPointHeightFactor = clamp(navigationPointHeightFactor, 0.0f, 1.0f);

            if (symbolsInitialized)
                nativeSetNavigationPointHeightFactor(mapView.mapSurface.mapHandle,
                        this.navigationPointHeightFactor);
        }

        public float getNavigationPointHeightFactor2()
        {
            if (symbolsInitialized)
                return nativeGetNavigationPointHeightFactor(mapView.mapSurface.mapHandle);
            else
                return navigationPointHeightFactor;
        }

        /**
         * Sends the position in degrees, the accuracy radius and the bearing as heading. With the
         * course symbol disabled, speed is forced to 0 in every mode except navigation: in
         * LOCATION mode a moving fix goes out with speed 0, and in NAVIGATION mode its real speed
         * is kept.
         */
        private void pushLocationToNative(Location location)
        {
            double longitude = location.getLongitude();
            double latitude = location.getLatitude();
            double accuracy = location.getAccuracy();
            double heading = location.getBearing();
            double speed = location.getSpeed();

            if (!useCourseSymbolOnMovement && this.autoPanMode != AutoPanMode.NAVIGATION)
            {
                speed = 0;
            }

            nativeUpdateLocation(mapView.mapSurface.mapHandle, longitude, latitude, accuracy,
                    heading, speed);
        }

        /**
         * Returns min or max for values outside the range. NaN fails both comparisons and is
         * returned unchanged.
         */
        private float clamp(float value, float min, float max)
        {
            if (value < min)
            {
                return min;
            }
            if (value > max)
            {
                return max;
            }
            return value;
        }

        /**
         * Registered with both providers. It filters live fixes by accuracy, swaps in the real
         * symbols on the first accepted fix and relays provider events to the client listener.
         */
        private class GpsFixListener implements LocationListener
        {
            private static final double ACCURACY_FACTOR = 2.0;

            // How long the last accepted fix holds back less accurate ones.
            private static final long MAX_FIX_AGE_MS = 2 * 60 * 1000;

            @Override
            public void onLocationChanged(Location location)
            {
                try
                {
                    if (lastLocation != null)
                    {
                        double accuracy = lastLocation.getAccuracy() * ACCURACY_FACTOR;
                        // A fix is dropped when its accuracy radius is more than twice that of the
                        // last accepted fix, unless that fix is more than two minutes older. For
                        // example, last 10 m means anything over 20 m is rejected for two minutes.
                        // lastLocation moves only on accepted fixes, so rejected fixes never loosen
                        // the threshold. A last fix with accuracy 0 sets the threshold to 0.
                        if (location.getAccuracy() > accuracy
                                && location.getTime() - lastLocation.getTime() <= MAX_FIX_AGE_MS)
                        {
                            return;
                        }
                    } else
                    {
                        // get symbols into their string json
                        // representations
                        try
                        {// apply symbol set
                            // Reached only for the first accepted fix, because lastLocation is set
                            // below and never cleared in this code. It replaces the acquiring
                            // symbol that initializeNative put in all three slots. If a toJson
                            // call throws partway through, the calls before it have already
                            // reached native, and the fix is still accepted.
                            nativeSetDefaultSymbol(mapView.mapSurface.mapHandle,
                                    defaultSymbol.toJson());
                            nativeSetCourseSymbol(mapView.mapSurface.mapHandle,
                                    courseSymbol.toJson());
                            nativeSetHeadingSymbol(mapView.mapSurface.mapHandle,
                                    headingSymbol.toJson());
                        } catch (Exception e)
                        {
                            Log.w("ArcGIS",
                                    "Could not update the GPS symbols after obtaining a location fix. There was a problem serializing the symbols to JSON");
                        }
                    }
                    // Stored before the push and the client callback, so a getLocation2 call
                    // inside the client listener already returns this fix.
                    lastLocation = location;

                    pushLocationToNative(location);

                    if (listener != null)
                    {
                        listener.onLocationChanged(location);
                    }
                } catch (NullPointerException ex)
                {
                    if (mapView != null && !mapView.isRecycled())
                        throw ex;
                }
            }

            @Override
            public void onProviderDisabled(String provider)
            {
                if (listener != null)
                {
                    listener.onProviderDisabled(provider);
                }
            }

            @Override
            public void onProviderEnabled(String provider)
            {
                // Any provider name other than gps, compared ignoring case, is treated as network.
                // The request runs whether or not network locations are allowed.
                int providerIndex = LocationManager.GPS_PROVIDER.equalsIgnoreCase(provider) ? PROVIDER_GPS
                        : PROVIDER_NETWORK;
                requestLocationUpdates(providerIndex);
                if (listener != null)
                {
                    listener.onProviderEnabled(provider);
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras)
            {
                // Only a change to AVAILABLE asks for updates again. Every status is still passed
                // on to the client listener.
                if (status == LocationProvider.AVAILABLE)
                {
                    int providerIndex = LocationManager.GPS_PROVIDER.equalsIgnoreCase(provider) ? PROVIDER_GPS
                            : PROVIDER_NETWORK;
                    requestLocationUpdates(providerIndex);
                }

                if (listener != null)
                {
                    listener.onStatusChanged(provider, status, extras);
                }
            }
        }

        /**
         * Stops only a started tracker, and logs rather than throws any failure, so teardown code
         * can call it unconditionally.
         */
        public void shutdownSafely()
        {
            if (this.isStarted2())
            {
                try
                {
                    stop2();
                } catch (Exception e)
                {
                    Log.e("ArcGIS", "Can not shutdown GPS", e);

                }
            }

        }

        // ///// SensorEventListener Interface ///////
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy)
        {
        }

        /**
         * Reused on every event. gravityValues and geomagneticValues keep the latest reading of
         * each sensor and start as zeros; both matrices are 3×3, stored as 9 floats.
         */
        private float[] gravityValues = new float[3];
        private float[] geomagneticValues = new float[3];
        private float[] rotationMatrix = new float[9];
        private float[] inclinationMatrix = new float[9];
        private float[] orientationValues = new float[3];
        /**
         * Last heading sent to native, in degrees from 0 to 360; it starts at 0.
         */
        private float azimuth;

        /**
         * Each event updates one sensor's array and then computes the heading from both arrays.
         */
        @Override
        public void onSensorChanged(SensorEvent event)
        {
            final float RAD_TO_DEG = (float) (180.0f / Math.PI);
            int sensorType = event.sensor.getType();

            float[] values;

            switch (sensorType)
            {
                case Sensor.TYPE_ACCELEROMETER:
                    values = gravityValues;
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    values = geomagneticValues;
                    break;
                default:
                    return;
            }

            // Copies the three axes so that the stored arrays keep each sensor's latest reading
            // after the event is handled.
            for (int i = 0; i < 3; i++)
            {
                values[i] = event.values[i];
            }

            // A heading is computed only when getRotationMatrix reports success; otherwise the
            // event just updates the stored reading.
            if (SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, gravityValues,
                    geomagneticValues))
            {
                SensorManager.getOrientation(rotationMatrix, orientationValues);
                // The first orientation value is the azimuth in radians from -π to π. After
                // conversion, -90 becomes 270 so that headings fall in 0..360.
                float newAzimuth = orientationValues[0] * RAD_TO_DEG;

                if (newAzimuth < 0)
                {
                    newAzimuth += 360;
                }

                // Dead band against jitter. From 10 to 20 the difference is 10 and native is
                // updated; from 10 to 15 it is 5 and ignored. From 359 to 2 the difference is 357,
                // which is at least 352.5, so it is ignored as a 3 degree turn across north.
                float difference = Math.abs(newAzimuth - azimuth);
                if (difference > 7.5 && difference < 352.5)
                {
                    azimuth = newAzimuth;
                    nativeUpdateHeading(mapView.mapSurface.mapHandle, azimuth);
                }
            }
        }

        // ////////////////// Utility methods //////////////////////
        private int toByteAlpha(float floatAlpha)
        {
            // Truncates toward zero, so 1.0 gives 255 and 0.5 gives 127, not 128.
            return (int) (floatAlpha * 255);
        }

        private float toFloatAlpha(int byteAlpha)
        {
            // Inverse of toByteAlpha without rounding, so 127 gives about 0.498.
            return (byteAlpha / 255.0f);
        }


    }

    /**
     * Created once in the constructor; each public method relies on it being non-null.
     */
    GpsTracker tracker;

    /**
     * Package-private. The tracker loads its symbol images here, but native is untouched until
     * start.
     */
    LocationDisplayManager(MapView mapView)
    {
        this.tracker = new GpsTracker(mapView);
    }

    /**
     * If the map is not loaded yet, only the map view's flag is set and isStarted stays false.
     */
    public void start()
    {
        this.tracker.start2();
    }

    /**
     * Keeps the started state, so a later resume can register the providers again.
     */
    public void pause()
    {
        this.tracker.pause2();
    }

    public void resume()
    {
        this.tracker.resume2();
    }

    /**
     * After this, resume has no effect until start runs again.
     */
    public void stop()
    {
        this.tracker.stop2();
    }

    /**
     * Returns a copy, or null before any fix.
     */
    public Location getLocation()
    {
        return this.tracker.getLocation2();
    }

    /**
     * The point is in the map's spatial reference when the map has one other than WGS84.
     */
    public Point getPoint()
    {
        return this.tracker.getPoint2();
    }

    public boolean isStarted()
    {
        return this.tracker.isStarted2();
    }

    /**
     * Before native initialization this returns the locally stored mode; after it, native's mode.
     */
    public AutoPanMode getAutoPanMode()
    {
        return this.tracker.getAutoPanMode2();
    }

    public LocationListener getLocationListener()
    {
        return this.tracker.getLocationListener2();
    }

    public void setLocationListener(LocationListener locationListener)
    {
        this.tracker.setLocationListener2(locationListener);

    }

    public void setAutoPanMode(AutoPanMode autoPanMode)
    {
        this.tracker.setAutoPanMode2(autoPanMode);

    }

    /**
     * x and y are screen coordinates; the result is false until native is initialized.
     */
    public boolean isSymbolFound(float x, float y, int tolerance)
    {
        return this.tracker.isSymbolFound2(x, y, tolerance);
    }

    public void setLocationAcquiringSymbol(MarkerSymbol locationAcquiringSymbol)
            throws Exception
    {
        this.tracker.setLocationAcquiringSymbol2(locationAcquiringSymbol);
    }

    public MarkerSymbol getLocationAcquiringSymbol()
            throws Exception
    {
        return this.tracker.getLocationAcquiringSymbol2();
    }

    public void setDefaultSymbol(MarkerSymbol defaultSymbol)
            throws Exception
    {
        this.tracker.setDefaultSymbol2(defaultSymbol);

    }

    public MarkerSymbol getDefaultSymbol()
            throws Exception
    {
        return this.tracker.getDefaultSymbol2();
    }

    public void setCourseSymbol(MarkerSymbol courseSymbol)
            throws Exception
    {
        this.tracker.setCourseSymbol2(courseSymbol);
    }

    public MarkerSymbol getCourseSymbol()
            throws Exception
    {
        return this.tracker.getCourseSymbol2();
    }

    public void setHeadingSymbol(MarkerSymbol headingSymbol)
            throws Exception
    {
        this.tracker.setHeadingSymbol2(headingSymbol);
    }

    public MarkerSymbol getHeadingSymbol()
            throws Exception
    {
        return this.tracker.getHeadingSymbol2();
    }

    public void setAccuracySymbol(FillSymbol accuracySymbol)
            throws Exception
    {
        this.tracker.setAccuracySymbol2(accuracySymbol);
    }

    public FillSymbol getAccuracySymbol()
            throws Exception
    {
        return this.tracker.getAccuracySymbol2();
    }

    public void setPingSymbol(MarkerSymbol pingSymbol)
            throws Exception
    {
        this.tracker.setPingSymbol2(pingSymbol);
    }

    public MarkerSymbol getPingSymbol()
            throws Exception
    {
        return this.tracker.getPingSymbol2();
    }

    public boolean isAllowNetworkLocation()
    {
        return this.tracker.isAllowNetworkLocation2();
    }

    public void setAllowNetworkLocation(boolean allowNetworkLocation)
    {
        this.tracker.setAllowNetworkLocation2(allowNetworkLocation);
    }

    public boolean isAccuracyCircleOn()
    {
        return this.tracker.isAccuracyCircleOn2();
    }

    public void setAccuracyCircleOn(boolean accuracyCircleOn)
    {
        this.tracker.setAccuracyCircleOn2(accuracyCircleOn);
    }

    public void setShowPings(boolean showPings)
    {
        this.tracker.setShowPings2(showPings);
    }

    public boolean isShowPings()
    {
        return this.tracker.isShowPings2();
    }

    public void setShowLocation(boolean showLocation)
    {
        this.tracker.setShowLocation2(showLocation);
    }

    public boolean isShowLocation()
    {
        return this.tracker.isShowLocation2();
    }

    public void setUseCourseSymbolOnMovement(boolean useCourseSymbolOnMovement)
    {
        this.tracker.setUseCourseSymbolOnMovement2(useCourseSymbolOnMovement);
    }

    public boolean isUseCourseSymbolOnMovement()
    {
        return this.tracker.isUseCourseSymbolOnMovement2();
    }

    /**
     * Values outside 0..1 are clamped before storing.
     */
    public void setOpacity(float opacity)
    {
        this.tracker.setOpacity2(opacity);
    }

    public float getOpacity()
    {
        return this.tracker.getOpacity2();
    }

    public void setWanderExtentFactor(float wanderExtentFactor)
    {
        this.tracker.setWanderExtentFactor2(wanderExtentFactor);
    }

    public float getWanderExtentFactor()
    {
        return this.tracker.getWanderExtentFactor2();
    }

    public void setNavigationPointHeightFactor(float navigationPointHeightFactor)
    {
        this.tracker.setNavigationPointHeightFactor2(navigationPointHeightFactor);
    }

    public float getNavigationPointHeightFactor()
    {
        return this.tracker.getNavigationPointHeightFactor2();
    }

    /**
     * Each call takes the handle from mapView.mapSurface. Symbols cross as JSON strings, opacity
     * as a 0..255 integer and the auto-pan mode as its integer value.
     */
    native void nativeLocationDisplayManagerInitialize(long mapHandle, String defaultSymbolJSON,
            String courseSymbolJSON, String headingSymbolJSON, int autoPanMode,
            float navigationPointHeightFactor, float wanderExtentFactor,
            int alpha, boolean showPings, boolean showAccuracyCircle, boolean showLocation);

    native void nativeUpdateLocation(long mapHandle, double longitude, double latitude,
            double accuracy, double heading, double speed);

    native void nativeUpdateHeading(long mapHandle, float azimuth);

    native void nativeStop(long mapHandle);

    native void nativeSetAlpha(long mapHandle, int alpha);

    /**
     * Returns the 0..255 alpha that getOpacity2 divides by 255.
     */
    native int nativeGetAlpha(long mapHandle);

    native boolean nativeIsSymbolFound(long mapHandle, float x, float y, int tolerance);

    native void nativeSetWanderExtentFactor(long mapHandle, float wanderExtentFactor);

    native float nativeGetWanderExtentFactor(long mapHandle);

    native void nativeSetNavigationPointHeightFactor(long mapHandle,
            float navigationPointHeightFactor);

    native float nativeGetNavigationPointHeightFactor(long mapHandle);

    native void nativeSetAutoPanMode(long mapHandle, int autoPanMode);

    /**
     * The result indexes AutoPanMode.values(), so it must stay within 0..3.
     */
    native int nativeGetAutoPanMode(long mapHandle);

    native void nativeSetShowsPing(long mapHandle, boolean showPing);

    native boolean nativeGetShowsPing(long mapHandle);

    native void nativeSetShowsAccuracy(long mapHandle, boolean showAccuracy);

    native boolean nativeGetShowsAccuracy(long mapHandle);

    native void nativeSetShowsLocation(long mapHandle, boolean showLocation);

    native boolean nativeGetShowsLocation(long mapHandle);

    native void nativeSetDefaultSymbol(long mapHandle, String defaultSymbol);

    native String nativeGetDefaultSymbol(long mapHandle);

    native void nativeSetCourseSymbol(long mapHandle, String courseSymbol);

    native String nativeGetCourseSymbol(long mapHandle);

    native void nativeSetHeadingSymbol(long mapHandle, String headingSymbol);

    native String nativeGetHeadingSymbol(long mapHandle);

    native void nativeSetAccuracySymbol(long mapHandle, String accuracySymbol);

    native String nativeGetAccuracySymbol(long mapHandle);

    native void nativeSetPingSymbol(long mapHandle, String pingSymbol);

    native String nativeGetPingSymbol(long mapHandle);

    /**
     * Package-private teardown. The tracker already catches its own stop failure, and this outer
     * catch also covers anything from shutdownSafely itself, so no exception leaves this method.
     */
    void shutdown()
    {
        if (tracker != null)
        {
            try
            {
                tracker.shutdownSafely();
            } catch (Exception e)
            {
                Log.e("ArcGIS", "Can not shutdown GPS", e);
            }
        }

    }

}
