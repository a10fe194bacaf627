package com.esri.android.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.LinearUnit;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.geometry.Unit;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.MarkerSymbol;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.TextSymbol;

/** Provides common access to manage device location and movement within a
 * {@link MapView}
 * */
@Deprecated
public class LocationService {

	/** A color of the circle representing the accuracy of the GPS location. */
	static final int FILL_COLOR = Color.argb(88, 0x8B, 0xC3, 0xE2);

	/** A color of a boundary of the circle representing the accuracy of the GPS
	 * location. */
	static final int LINE_COLOR = Color.argb(255, 0x8B, 0xC3, 0xE2);

	/** A color of the GPS symbol when the available location is not accurate. */
	static final int ALERT_COLOR = Color.RED;

	// LocationLayer that controls device location
	LocationLayer layer;

	/** Create the location service with the specified map view.
	 * 
	 * @param map
	 *            a MapView instance on which the service will be activated upon
	 *            a call to "start" */
	LocationService(MapView map) {
		layer = new LocationLayer(map);
	}

	/** Starts the service and makes the current device location available. */
	public void start() {
		layer.startTracking();
	}

	/** Stops the location service from further triggering events to its
	 * listeners
	 * 
	 * @see #resume() */
	public void pause() {
		layer.pauseTracking();
	}

	/** Resumes the location service that has been paused earlier.
	 * 
	 * @see #pause() */
	public void resume() {
		layer.resumeTracking();
	}

	/** Completely stops the location service until the next call to
	 * {@link #start()} */
	public void stop() {
		layer.stopTracking();
	}

	/**Register {@link TextView} that may be used for debugging
	 * 
	 * @param view Text view used to display debugging information
	 */
	public void registerDebugView(TextView view) {
		layer.setDebugView(view);
	}
	
	/** Return the last location returned by the service. The value "null" is
	 * returned if the location was never reported by the provider
	 * 
	 * @return Returns the last reported location by the location service */
	public android.location.Location getLocation() {
		return layer.getLastLocation();
	}

	/** Return the last point in the {@link MapView} matching the location as
	 * returned by the service. The value "null" is returned if the location was
	 * never reported by the provider
	 * 
	 * @return Returns the last reported location by the location service */
	public Point getPoint() {
		return layer.getLastPoint();
	}

	/** Returns the symbol used to represent the device current location.
	 * 
	 * @return The symbol used to represent the current event */
	public Symbol getSymbol() {
		return layer.getSymbol2();
	}

	/** Returns rotation used when displaying location symbol based on whether
	 * bearing / heading changes. By default the bearing is turned off.
	 * 
	 * @see #setBearing(boolean)
	 * @see #getSymbol()
	 * @return if bearing / heading is turned on or off */
	public boolean isBearingOn() {
		return layer.isBearingOn2();
	}

	/** True if the service is running, otherwise false.
	 * 
	 * @return True if the service is running, otherwise false. */
	public boolean isStarted() {
		return layer.isStarted3();
	}

	/** True if the service automatically pans the device location to the
	 * center of the map as it changes.
	 * 
	 * @return If service automatically pans the device's location into the
	 *         center of the {@link MapView} */
	public boolean isAutoPan() {
		return layer.isAutoPan2();
	}

	/** Return an implementation of a {@link LocationListener} interface that
	 * gets notified whenever a new value is posted by the service.
	 * 
	 * @return A listener to whenever a location change is triggered by the
	 *         service */
	public LocationListener getLocationListener() {
		return layer.getLocationListener3();
	}

	/** Sets the listener that is notified whenever a location value is returned
	 * by the service.
	 * 
	 * @param listener
	 *            listener to be notified of location changes */
	public void setLocationListener(LocationListener listener) {
		layer.setLocationListener3(listener);
	}

	/** Sets whether the location service should automatically pan the device
	 * location symbol in the center of the map.
	 * 
	 * @param autoPan
	 *            Set this value to <code>true</code> to turn an auto pan option
	 *            on, or set it to <code>false</code> to turn an auto pan option
	 *            off. By default <b>auto pan</b> is turned on */
	public void setAutoPan(boolean autoPan) {
		layer.setAutoPan2(autoPan);
	}

	/** Sets whether the location symbol should be rotated in the direction of
	 * the movement.
	 * 
	 * @param set
	 *            Set this value to <code>true</code> to see the location changed
	 *            while the device is moving or <code>false</code> to avoid any
	 *            heading change of the location symbol */
	public void setBearing(boolean set) {
		layer.setBearingOn(set);
	}

	/** Sets the location symbol used to represent the current location.
	 * 
	 * @param symbol
	 *            Symbol to be used to display the current location */
	public void setSymbol(Symbol symbol) {
		layer.setSymbol2(symbol);
	}

	/** Tests whether the location symbol appears on the screen and is within
	 * the provided tolerance of the geometry.
	 * 
	 * @param x
	 *            The screen x coordinate to perform a hit test against.
	 * @param y
	 *            The screen y coordinate to perform a hit test against.
	 * @param tolerance
	 *            Used to determine if the screen location is within this
	 *            distance of the location symbol origin.
	 * @return If the provided screen location is within the specified tolerance
	 *         of the location symbol origin, then return true. */
	public boolean isSymbolFound(float x, float y, int tolerance) {
		return layer.hitTest(x, y, tolerance);
	}

	/** Returns whether the location service is able to use a network cellular /
	 * WiFi location data.
	 * 
	 * Setting this value to <code>false</code> allows to limit location data
	 * to be used to location data requested directly from the GPS chip.
	 * By default network location is allowed.
	 * 
	 * @return Whether the location service is able to use network location data */
	public boolean isAllowNetworkLocation() {
		return layer.allowNetworkLocation;
	}

	/** Sets whether the location service is able to use a network location
	 * provider.
	 * 
	 * @param set
	 *            Set this value to <code>true</code> to allow location service
	 *            to use network location provider or <code>false</code> otherwise.
	 * 
	 * @see #isAllowNetworkLocation()*/
	public void setAllowNetworkLocation(boolean set) {
		layer.setAllowNetworkLocation3(set);
	}

	/** Returns whether a circle representing the accuracy of the current
	 * location is displayed. This is the location displayed on the
	 * {@link MapView}.
	 * 
	 * @return TRUE if the accuracy circle is being displayed. */
	public boolean isAccuracyCircleOn() {
		return layer.isAccuracyCircleOn3();
	}

	/** Displays a circle to indicate the accuracy of the current location on
	 * the {@link MapView}
	 * 
	 * @param set
	 *            - Set this value to <code>true</code> to display the circle or
	 *            FALSE to not display the circle. By default the accuracy
	 *            circle display is <b>on</b> */
	public void setAccuracyCircleOn(boolean set) {
		layer.setAccuracyCircleOn3(set);
	}

	/** Sets the maximum size of the location accuracy circle when it is
	 * displayed.
	 * 
	 * @param size
	 *            Maximum size of the circle
	 * @see #getMaxAccuracyCircleSize() */
	public void setMaxAccuracyCircleSize(int size) {
		layer.setMaxAccuracyCircleSize2(size);
	}

	/** Gets the maximum size of the location accuracy circle
	 * 
	 * @see #setMaxAccuracyCircleSize(int) */
	public int getMaxAccuracyCircleSize() {
		return layer.getMaxAccuracyCircleSize2();
	}

	/** Return the opacity applied to the graphics.
	 *
	 * @return a float representing the level of opacity. Values range from 0
	 * to 1.*/
	public float getOpacity(){
		return layer.getOpacity();
	}

	/** Sets level of opacity to the layer.
	 * 
	 * @param opacity ranges 0 to 1 */
	public void setOpacity(float opacity) {
		layer.setOpacity(opacity);
	}

	/** Releases the location layer, which stops tracking if it is running so
	 * that the GPS hardware is no longer requested.
	 * Simply calls {@link LocationLayer#recycle()}.
	 * */
	void shutdownGps() {
		// Errors while releasing are logged, not propagated, so shutdown never throws.
		if (layer != null) {
			try {
				layer.recycle();
			} catch (Exception e) {
				Log.e("ArcGIS", "Can not shutdown GPS", e);
			}
		}
	}

	class LocationLayer extends GraphicsLayer implements SensorEventListener {
		private static final int MODE_OFF = 0;
		private static final int MODE_ON = 1;

		/** allow network location provider. By default allowed. */
		boolean allowNetworkLocation = true;

		/** minimum time in milliseconds between the readings */
		private int minTimeMs = 100;

		/** Sets the minimal distance between the readings, in meters. Zero sets
		 * no limit on the distance between readings. */
		private int minDistance = 0;

		/** last location passed to this layer */
		Location lastLocation;

		/** last point passed to this layer */
		Point lastPoint;

		/** current bearing of this layer */
		float bearing = 0;

		/** current azimuth of this layer */
		float azimuth;

		/** system's location manager */
		private LocationManager locationManager = null;

		/** system's orientation/compass sensor manager */
		private SensorManager sensorManager = null;
		private Sensor accelerometer;
		private Sensor magnetometer;

		/** is layer rotated */
		boolean bearingOn = false;

		/** will the graphic be updated */
		boolean pendingUpdate = false;

		/** location layer is running: pending update or is updated */
		boolean started = false;

		/** should layer be recentered automatically */
		boolean autoPan = true;

		/** should an accuracy circle be displayed */
		boolean accuracyCircleOn = true;
		/**
		 * Remembers the state last applied to the circle graphic so setGraphicVisible runs only on
		 * a change.
		 */
		private boolean accuracyCircleVisible = accuracyCircleOn;

		Geometry lastGeometry = null;

		/**
		 * -1 means the accuracy circle graphic has not been added yet.
		 */
		private int accuracyCircleId = -1;

		/** listener implemented by the user of this location service */
		LocationListener userListener = null;
		GpsListener gpsListener = null;

		long fixTime = -1;

		/** graphic id of the passed location */
		int locationGraphicId = -1;
		MapView mapView;
		HeadingFilter headingFilter;

		public LocationLayer(MapView mapView) {
			// Handle 0 is used when the map has no surface yet.
			super(mapView.mapSurface == null ? 0 : mapView.mapSurface.getGpsLayerHandle());
			this.mapView = mapView;
			headingFilter =  new HeadingFilter(0.022, 0.40);
			// Hidden until startTracking makes it visible.
			setVisible(false);
			if (locationManager == null) {
				locationManager = (LocationManager) mapView.getContext()
						.getSystemService(Context.LOCATION_SERVICE);
			}
			// initialize the sensor manager and sensors
			if (sensorManager == null) {
				sensorManager = (SensorManager) mapView.getContext()
						.getSystemService(Context.SENSOR_SERVICE);
				accelerometer = sensorManager
						.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
				magnetometer = sensorManager
						.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			}
		}

		Symbol normalSymbol, inactiveSymbol;
		private Symbol getNormalSymbol() {
			if (normalSymbol == null) {
				normalSymbol = createSymbol(new int[] {
						Color.rgb(255, 255, 255), Color.rgb(0, 0, 255),
						Color.rgb(0, 0, 205) });
			}
			return normalSymbol;
		}
		private Symbol getInactiveSymbol() {
			if (inactiveSymbol == null) {
				inactiveSymbol = createSymbol(new int[] {
						Color.rgb(255, 255, 255), Color.rgb(180, 180, 180),
						Color.rgb(130, 130, 130) });
			}
			return inactiveSymbol;
		}

		private int dpToPx(int dp){
			float scale = mapView.getContext().getResources().getDisplayMetrics().density;
			// Adding 0.5 rounds to the nearest pixel; 9 dp at density 2.0 gives 18.5, truncated to
			// 18 px.
			return (int) (dp * scale + 0.5f);
		}

		private PictureMarkerSymbol createSymbol(int[] gradientColor) {
			GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
					gradientColor);
			d.setShape(GradientDrawable.OVAL);
			d.setGradientRadius(dpToPx(9));
			d.setGradientType(GradientDrawable.RADIAL_GRADIENT);
			// Centers the radial gradient high on the oval, giving a highlight near the top.
			d.setGradientCenter(0.5f, 0.2f);
			// The oval sits 2 dp below the top, 20 dp wide and tall. drawableToBitmap makes the
			// bitmap 22 dp tall so the whole oval fits.
			d.setBounds(0, dpToPx(2), dpToPx(20), dpToPx(22));
			return new PictureMarkerSymbol(new BitmapDrawable(
					drawableToBitmap(d)));
		}

		private void setAccuracyCircleVisible(boolean visible) {
			if (visible != accuracyCircleVisible) {
				this.setGraphicVisible(accuracyCircleId, visible);
				accuracyCircleVisible = visible;
			}
		}

		private Bitmap drawableToBitmap(Drawable drawable) {
			if (drawable != null) {
				// Adds 2 dp to the height to match the oval's 2 dp top offset.
				Bitmap bitmap = Bitmap.createBitmap(drawable.getBounds()
						.width(), drawable.getBounds().height() + dpToPx(2),
						Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				drawable.draw(canvas);
				return bitmap;
			}
			return null;
		}

		public void startTracking() {
			if (mapView == null || mapView.isRecycled() || isStarted3()) {
				return;
			}
			try {
				// draw new location and restart a location listener
				pendingUpdate = true;

				if (locationGraphicId != -1) {
					updateGraphic(locationGraphicId, getInactiveSymbol());
				}

				// show the last known point with the inactive symbol and a
				// hidden accuracy circle
				if (lastPoint != null) {
					try {
						if (accuracyCircleId == -1) {
							SimpleFillSymbol accuracyCircleSymbol = new SimpleFillSymbol(
									FILL_COLOR);
							accuracyCircleSymbol
									.setOutline(new SimpleLineSymbol(
											LINE_COLOR, 1));
							accuracyCircleId = addGraphic(new Graphic(
									lastPoint, accuracyCircleSymbol));
						}
						if (locationGraphicId == -1) {
							locationGraphicId = addGraphic(new Graphic(
									lastPoint, getInactiveSymbol()));
						}
					} catch (Exception e) {
						Log.e("LocationService",
								"Could not add the inactive symbol", e);
					}
					setAccuracyCircleVisible(false);
				}

				// The listener must exist before updateDrawOrderRange, which passes it to
				// requestLocationUpdates.
				if (gpsListener == null)
					gpsListener = new GpsListener();

				// Set before providers are queried, so fixes delivered from here on see the layer
				// as started.
				started = true;

				// Network is requested before GPS, so a GPS last known fix is judged against any
				// network fix already taken.
				if (allowNetworkLocation) {
					updateDrawOrderRange(MODE_ON);
				}

				updateDrawOrderRange(MODE_OFF);

				// Compass sensors are registered even with bearing off; onSensorChanged ignores
				// readings until bearing is on.
				sensorManager.registerListener(this, accelerometer,
						SensorManager.SENSOR_DELAY_UI);

				sensorManager.registerListener(this, magnetometer,
						SensorManager.SENSOR_DELAY_UI);
				setVisible(true);
			} catch (NullPointerException npe) {
				if (mapView == null || mapView.isRecycled()) {
					return;
				} else {
					throw npe;
				}
			}
		}

		public void resumeTracking() {
			if (!isStarted3()) {
				return;
			}

			if (allowNetworkLocation)
				updateDrawOrderRange(MODE_ON);

			updateDrawOrderRange(MODE_OFF);

			if (sensorManager != null) {
				sensorManager.registerListener(this, accelerometer,
						SensorManager.SENSOR_DELAY_UI);

				sensorManager.registerListener(this, magnetometer,
						SensorManager.SENSOR_DELAY_UI);
			}
		}

		/**
		 * Leaves started true and the layer visible so resumeTracking can re-register;
		 * stopTracking is what clears started.
		 */
		public void pauseTracking() {
			if (!isStarted3()) {
				return;
			}

			if (locationManager != null) {
				locationManager.removeUpdates(gpsListener);
			}

			if (sensorManager != null) {
				// Removes this listener from both accelerometer and magnetometer in one call.
				sensorManager.unregisterListener(this);
			}
		}

		public void stopTracking() {
			if (!isStarted3()) {
				return;
			}

			if (mapView != null && !mapView.isRecycled()) {
				setVisible(false);
			}

			if (locationManager != null) {
				locationManager.removeUpdates(gpsListener);
			}

			if (sensorManager != null) {
				sensorManager.unregisterListener(this);
			}

			started = false;

		}

		boolean hitTest(float x, float y, int tolerance) {
			if (lastPoint != null) {
				// Any graphic of this layer returned at the point counts as a hit.
				int graphicsIDs[] = getGraphicIDs(x, y, tolerance);
				return (graphicsIDs != null && graphicsIDs.length > 0);
			}
			return false;
		}

		/**
		 * MODE_ON selects the network provider and MODE_OFF the GPS provider. The provider's last
		 * known fix is offered to acceptLocation before live updates are requested.
		 */
		void updateDrawOrderRange(int mode) {
			String providerString = mode == MODE_ON ? LocationManager.NETWORK_PROVIDER
					: LocationManager.GPS_PROVIDER;
			Location loc = locationManager
					.getLastKnownLocation(providerString);
			if (loc != null)
				acceptLocation(loc);
			// Updates are requested only from providers the device lists, so an absent provider is
			// skipped, not passed to requestLocationUpdates.
			if (locationManager.getAllProviders().contains(providerString)) {
				locationManager.requestLocationUpdates(providerString, minTimeMs,
						minDistance, gpsListener);
			}
		}

		public Location getLastLocation() {
			// Hands back a copy so callers cannot alter the stored fix.
			return lastLocation == null ? null : new Location(lastLocation);
		}

		public Point getLastPoint() {
			return lastPoint;
		}

		public boolean isAccuracyCircleOn3() {
			return accuracyCircleOn;
		}

		public void setAccuracyCircleOn3(boolean set) {
			accuracyCircleOn = set;
			// While the first fix is pending the circle stays hidden, whatever this setting is.
			if (!pendingUpdate)
				setAccuracyCircleVisible(set);
		}

		/**
		 * Ignored until the map is loaded, since the map's spatial reference is needed for
		 * projection.
		 */
		void updateLocation(Location newLocation) {
			if (!mapView.isLoaded() || newLocation == null) {
				return;
			}
			this.lastLocation = newLocation;
			// Android gives latitude and longitude, so x is longitude and y is latitude.
			Point tmpPoint = new Point(this.lastLocation.getLongitude(),
					this.lastLocation.getLatitude());
			// 4326 is WGS 84. Points stay in degrees when the map uses it or has no spatial
			// reference; otherwise they are projected.
			if (mapView.getSpatialReference() != null
					&& 4326 != mapView.getSpatialReference().getID()) {
				tmpPoint = GeometryEngine.project(tmpPoint.getX(),
						tmpPoint.getY(), mapView.getSpatialReference());
			}
			this.lastPoint = tmpPoint;
		}

		public Symbol getSymbol2() {
			return pendingUpdate ? getInactiveSymbol() : getNormalSymbol();
		}

		public boolean isBearingOn2() {
			return bearingOn;
		}

		public boolean isStarted3() {
			return started;
		}

		public boolean isAutoPan2() {
			return autoPan;
		}

		/**
		 * Returns null unless tracking is started and the GPS provider exists and is enabled.
		 */
		public GpsStatus getGpsStatus() {
			if (isStarted3()
					&& locationManager.getAllProviders().contains(
							LocationManager.GPS_PROVIDER))

				if (locationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER))
					return locationManager.getGpsStatus(null);
			return null;
		}

		public LocationListener getLocationListener3() {
			return userListener;
		}

		public int getMinTime() {
			return minTimeMs;
		}

		public void setMinTime(int milliSec) {
			minTimeMs = milliSec;
		}

		public int getMinDistance() {
			return minDistance;
		}

		public void setMinDistance(int meters) {
			minDistance = meters;
		}

		public void setLocationListener3(LocationListener listener) {
			userListener = listener;
		}

		public void setAutoPan2(boolean autoPan) {
			// Centers at once only on an off-to-on switch while running with a known point.
			if ((!this.autoPan) && autoPan) {
				if (isStarted3() && lastPoint != null) {
					mapView.centerAt(lastPoint, true);
				}
			}
			this.autoPan = autoPan;
		}

		/**
		 * Sensors are registered or removed only when the setting actually changes.
		 */
		public void setBearingOn(boolean on) {
			if (bearingOn != on) {
				if (on) {
					if (sensorManager != null) {
						sensorManager.registerListener(this, accelerometer,
								SensorManager.SENSOR_DELAY_UI);

						sensorManager.registerListener(this, magnetometer,
								SensorManager.SENSOR_DELAY_UI);
					}
				} else {
					if (sensorManager != null) {
						sensorManager.unregisterListener(this);
					}
				}
			}

			bearingOn = on;
			// Turning bearing off resets a non-zero rotation and redraws the symbol unrotated.
			if (!bearingOn && bearing != 0) {
				bearing = 0;
				updateGraphic(locationGraphicId, getSymbol2());
			}
		}

		public void setSymbol2(Symbol symbol) {
			this.normalSymbol = symbol;
			// While the first fix is pending the new symbol is only stored; it shows once the fix
			// arrives.
			if (!pendingUpdate && lastPoint != null) {
				Graphic g = new Graphic(lastPoint, getSymbol2());
				if (locationGraphicId == -1) {
					locationGraphicId = addGraphic(g);
				} else {
					updateGraphic(locationGraphicId, g);
				}

			}
		}

		public boolean isAllowNetworkLocation3() {
			return allowNetworkLocation;
		}

		public void setAllowNetworkLocation3(boolean allow) {
			allowNetworkLocation = allow;
		}

		boolean isNearEdge() {
			Point screenPoint = mapView.toScreenPoint(lastPoint);
			if (screenPoint == null || screenPoint.isEmpty()) {
				return false;
			}

			Symbol symbol = getSymbol2();
			int width, height;
			// The symbol must be a MarkerSymbol or a TextSymbol; any other type fails the cast
			// below.
			if (symbol instanceof MarkerSymbol) {
				MarkerSymbol s = (MarkerSymbol) symbol;
				width = (int) s.getWidth();
				height = (int) s.getHeight();
			} else {
				TextSymbol s = (TextSymbol) symbol;
				// Text width is estimated as characters times size, so "ABC" at size 12 counts as
				// 36 pixels.
				width = (int) (s.getText().length() * s.getSize());
				height = (int) s.getSize();
			}

			return screenPoint.getX() - width / 2.0f <= 0
					|| screenPoint.getX() + width / 2.0f >= mapView.viewWidth
					|| screenPoint.getY() - height / 2.0f <= 0
					|| screenPoint.getY() + height / 2.0f >= mapView.viewHeight;
		}

		private int maxAccuracyCircleSize = 50;

		// set the initial accuracy circle color
		private int accuracyCircleColor = LINE_COLOR;
		
		/** Tag used for logging */
		private static final String TAG = "GpsFiltering";

		private static final int FLAG_NONE = 0;

		// 1 meter per second = 3600 / 1609.344 miles per hours
		private static final double MPS_TO_MPH = 2.23694;
		
		/** Minimum distance, in meters, for a new location to count as moved */
		private static final float MIN_ACCURACY = 1;

		/** Tolerance used when comparing two accuracies */
		private static final float ACCURACY_TOLERANCE = 20;

		/** How long is a fix considered valid for ? */
		private static final float MAX_FIX_AGE_MS = 2 * 60 * 1000;

		/** Minimum speed at which the GPS bearing is used */
		private static final double MIN_BEARING_SPEED = 11.184700000000001;

		/** A simple one-dimensional Kalman filter */
		private class LowPassFilter {

			private double processNoise;
			private double measurementNoise;
			private double estimate;
			private double errorCovariance;
			private boolean initialized;

			public LowPassFilter(double processNoiseIn,
					double measurementNoiseIn) {
				this.processNoise = processNoiseIn;
				this.measurementNoise = measurementNoiseIn;
			}

			/**
			 * The first measurement seeds the estimate. With the heading filter's 0.022 and 0.40
			 * the gain is about 0.052 at first and 0.097 on the second call, so a jump of 1.0
			 * moves the estimate by under 0.1.
			 */
			public double update(double measurement) {
				if (!initialized) {
					estimate = measurement;
					initialized = true;
				}

				errorCovariance += processNoise;
				double kalmanGain = errorCovariance
						* (1.0 / (errorCovariance + measurementNoise));
				estimate = estimate + kalmanGain * (measurement - estimate);
				errorCovariance = (1 - kalmanGain) * errorCovariance;
				return estimate;
			}

			public double getEstimate() {
				return estimate;
			}
		}

		/**
		 * Filters sine and cosine instead of raw degrees so that readings on both sides of north
		 * average near 0, not 180. For example, 350 and 10 give about 0, not 180.
		 */
		private class HeadingFilter {

			private LowPassFilter sinFilter;
			private LowPassFilter cosFilter;

			private double heading;

			public HeadingFilter(double processNoiseIn,
					double measurementNoiseIn) {
				cosFilter = new LowPassFilter(processNoiseIn,
						measurementNoiseIn);
				sinFilter = new LowPassFilter(processNoiseIn,
						measurementNoiseIn);
			}

			public void update(double rotationAngle) {
				sinFilter.update(Math.sin(Math.toRadians(rotationAngle)));
				cosFilter.update(Math.cos(Math.toRadians(rotationAngle)));
				// atan2 yields (-pi, pi]; negative results are shifted so the heading stays in [0,
				// 2*pi).
				heading = Math
						.atan2(sinFilter.getEstimate(), cosFilter.getEstimate());
				if (heading < 0) {
					heading = (Math.PI * 2) + heading;
				}
			}

			public double getRadians() {
				return heading;
			}

			public double getDegrees() {
				return Math.toDegrees(heading);
			}
		}

		public int getMaxAccuracyCircleSize2() {
			return maxAccuracyCircleSize;
		}

		public void setMaxAccuracyCircleSize2(int maxAccuracyCircleSize) {
			this.maxAccuracyCircleSize = maxAccuracyCircleSize;
		}

		private final double metersToDegrees(double meters) {
			// Uses 111319.5 meters per degree, so a 50 m radius becomes about 0.000449 degrees.
			return meters / 111319.5;
		}

		void updateAccuracyCircle() {
			if (accuracyCircleOn && lastLocation != null
					&& lastLocation.hasAccuracy()) {
				float accuracy = lastLocation.getAccuracy();
				double accuracyDegrees;

				// accuracy below one meter leaves the circle as it is
				if (accuracy < 1)
					return;

				// A size of zero or less disables the cap. Otherwise a larger accuracy is clamped
				// and the outline turns red; for example 80 m with a cap of 50 draws a 50 m red
				// circle.
				if (maxAccuracyCircleSize > 0
						&& accuracy > maxAccuracyCircleSize) {
					accuracy = maxAccuracyCircleSize;

					if (accuracyCircleColor != ALERT_COLOR) {
						accuracyCircleColor = ALERT_COLOR;
						if (accuracyCircleId != -1) {
							SimpleFillSymbol accuracyCircleSymbol = new SimpleFillSymbol(
									FILL_COLOR);
							accuracyCircleSymbol.setOutline(new SimpleLineSymbol(
									accuracyCircleColor, 1));
							updateGraphic(accuracyCircleId,
									accuracyCircleSymbol);
						}
					}
				} else if (accuracyCircleColor != LINE_COLOR) {
					accuracyCircleColor = LINE_COLOR;
					if (accuracyCircleId != -1) {
						SimpleFillSymbol accuracyCircleSymbol = new SimpleFillSymbol(
								FILL_COLOR);
						accuracyCircleSymbol.setOutline(new SimpleLineSymbol(
								accuracyCircleColor, 1));
						updateGraphic(accuracyCircleId, accuracyCircleSymbol);
					}
				}

				SpatialReference wm = mapView.getSpatialReference();
				Unit mapUnit = wm.getUnit();
				accuracyDegrees = accuracy;
				// For degree-based maps the radius is converted from meters to degrees. Any other
				// map buffers in meters.
				if (mapUnit.getUnitType() == Unit.UnitType.ANGULAR) {
					accuracyDegrees = metersToDegrees(accuracy);
				} else {
					mapUnit = Unit.create(LinearUnit.Code.METER);
				}

				Polygon accuracyCircle = GeometryEngine.buffer(lastPoint, wm,
						accuracyDegrees, mapUnit);
				if (accuracyCircleId == -1) {
					SimpleFillSymbol accuracyCircleSymbol = new SimpleFillSymbol(
							FILL_COLOR);
					accuracyCircleSymbol.setOutline(new SimpleLineSymbol(
							accuracyCircleColor, 1));
					Graphic accuracyCircleGraphic = new Graphic(
							accuracyCircle, accuracyCircleSymbol);
					accuracyCircleId = addGraphic(accuracyCircleGraphic);
				} else {
					// Reveals the circle hidden while the update was pending.
					setAccuracyCircleVisible(true);
					try {
						updateGraphic(accuracyCircleId, accuracyCircle);
					} catch (Exception e) {
						Log.e("LocationService",
								"Could not update the accuracy circle symbol", e);
					}
				}
			}
		}

		void updateSymbol() {
			if (locationGraphicId == -1) {
				if (lastPoint != null) {
					Graphic loc = new Graphic(lastPoint, getSymbol2());
					locationGraphicId = addGraphic(loc);
				}
			} else {
				Symbol newSymbol = getSymbol2();
				updateGraphic(locationGraphicId, newSymbol);
			}
		}

		/**
		 * Drawing failures are logged so auto-pan and the user listener still run.
		 */
		void onLocationUpdated(boolean hasMoved, boolean firstUpdate) {
			try {
				updateAccuracyCircle();

				if (locationGraphicId == -1) {
					Graphic loc = new Graphic(lastPoint, getSymbol2());
					locationGraphicId = addGraphic(loc);
				} else {
					moveGraphic(locationGraphicId, lastPoint);
				}
			} catch (Exception e) {
				Log.e("LocationService", "Could not update the symbol", e);
			}

			// The first fix after start clears pendingUpdate, so the symbol switches from the
			// inactive to the normal look.
			if (pendingUpdate || hasMoved || firstUpdate) {
				if (autoPan) {
					mapView.centerAt(lastPoint, true);
				}

				pendingUpdate = false;

				// With bearing on, symbol refresh is left to the heading updates.
				if (!bearingOn)
					updateGraphic(locationGraphicId, getSymbol2());
			}

			// Besides centering on movement, auto-pan also recenters whenever the symbol touches a
			// view edge.
			if (autoPan && isNearEdge()) {
				// Pan to location if the point has reached the edge.
				mapView.centerAt(lastPoint, true);
			}

			if (userListener != null) {
				userListener.onLocationChanged(lastLocation);
			}
		}

		double lastBearing = -1;
		double previousHeading = -1;
		double deviceHeading = -1;
		private double devHeading = -1;
		void updateHeading(Location loc) {
			boolean changed = false;
			// device heading in degrees, normalized to [0, 360)
			deviceHeading = Math.toDegrees(azimuth);
			if (deviceHeading >= 360) {
				deviceHeading -= 360;
			}
			if (deviceHeading < 0) {
				deviceHeading += 360;
			}

			boolean deviceHeadingValid = deviceHeading >= 0;
			boolean GPSBearingValid = loc.getBearing() >= 0;
			boolean speedOK = loc.getSpeed() >= MIN_BEARING_SPEED;

			
			// Determine the rate of change using GPS Bearing
			if(lastBearing >= 0 && GPSBearingValid && speedOK){
				double change = lastBearing - loc.getBearing();
				  headingFilter.update(change);
			}
			
			if (deviceHeadingValid) {
				double newHeading = deviceHeading - headingFilter.getDegrees();
				if (newHeading >= 360) {
					newHeading -= 360;
				}
				if (newHeading < 0) {
					newHeading += 360;
				}
				devHeading = (float) newHeading;
			}

			// Logic for determining new heading value
			if (deviceHeadingValid && GPSBearingValid && speedOK) {
				// combine a vector along the GPS bearing, scaled by the speed,
				// with a unit vector along the device heading
				double magnitude = (loc.getSpeed() * MPS_TO_MPH) / 20;
				double x = magnitude * Math.cos((Math.toRadians(loc.getBearing())));
				double y = magnitude * Math.sin((Math.toRadians(loc.getBearing())));
				x = x + Math.cos(Math.toRadians(devHeading));
				y = y + Math.sin(Math.toRadians(devHeading));
				double newHeading = Math.toDegrees(Math.atan2(y, x));
				if (newHeading < 0) {
					newHeading += 360;
				}
				if (newHeading >= 360) {
					newHeading -= 360;
				}

				bearing = (float) newHeading;
				changed = true;
			} else if (GPSBearingValid && speedOK) {
				bearing = loc.getBearing();
				changed = true;
			} else if (deviceHeadingValid) {
				bearing = (float) devHeading;
				changed = true;
			}

			if (changed) {
				updateSymbol();
			}
		}

		StringBuilder builder = new StringBuilder();
		TextView debug;
		public void setDebugView(TextView debug) {
			this.debug = debug;
		}
		
		/**
		 * Messages accumulate across calls, and the view shows the full log every time.
		 */
		public void appendDebug(String msg) {
			if (debug != null) {
				builder.append("\n");
				builder.append(msg);
				debug.setText(builder.toString());
			}
		}
		
		/**
		 * Accepts a fix only when it is new enough or better than the last one; the first fix is
		 * always accepted. An accepted fix is stored and drawn at once as both moved and first.
		 */
		boolean acceptLocation(Location newLocation) {
			boolean result = false;
			if (lastLocation == null) {
				result = true;
			} else {
				boolean significantlyNewer = false;
				boolean newer = false;
				boolean sigOlder = false;
				boolean moreAccurate = false;
				boolean accuracyInToleranceRange = false;
				boolean locationHasChanged = false;

				// A fix counts as significantly newer after 120000 ms, divided by the new speed
				// when either fix has speed. Speeds below 1 divide by 1, so a speed of 10 gives
				// 12000 ms.
				float timeDelta = MAX_FIX_AGE_MS;
				// compensate for the speed
				if (newLocation.hasSpeed() || lastLocation.hasSpeed())
					timeDelta /= (newLocation.getSpeed() < 1 ? 1 : newLocation
							.getSpeed());

				// Check whether the new location fix is newer than lastLocation
				if (newLocation.getTime() > lastLocation.getTime()) {
					if (newLocation.getTime() - lastLocation.getTime() > timeDelta) {
						// newer by more than the allowed fix age
						significantlyNewer = true;
					} else {
						newer = true;
					}
				} else if (lastLocation.getTime() - newLocation.getTime() <= timeDelta) {
					// not newer than the last location
					sigOlder = true;
				}

				if (newLocation.getAccuracy() <= lastLocation.getAccuracy()) {
					// More accurate fix is always better
					moreAccurate = true;
				} else if (Math.abs(newLocation.getAccuracy()
						- lastLocation.getAccuracy()) < ACCURACY_TOLERANCE) {
					// in the neighborhood of this accuracy
					accuracyInToleranceRange = true;
				}

				// if has moved for more than a meter, then keep it
				if (lastLocation.distanceTo(newLocation) > MIN_ACCURACY) {
					locationHasChanged = true;
				}

				// Determine location quality using a combination of timeliness
				// and accuracy
				if (significantlyNewer) {
					result = true;
				} else if (newer) {
					if ((moreAccurate || accuracyInToleranceRange)
							&& locationHasChanged) {
						result = true;
					}
				} else if (sigOlder && moreAccurate
						&& locationHasChanged) {
					result = true;
				} 
			}

			if (result == true) {
				updateLocation(newLocation);
				onLocationUpdated(true, true);
			}
			return result;
		}

		class GpsListener implements LocationListener {
			@Override
			public void onLocationChanged(Location newLocation) {
				// Unlike acceptLocation, every fix from a registered provider is applied here
				// without any quality check.
				try {
					boolean firstValidLocation = lastLocation == null;
					boolean hasMoved = false;
					float prevBearing = bearing;
					if (lastLocation != null) {
						// any change of distance counts as a move
						hasMoved = (lastLocation.distanceTo(newLocation) > 0);
						if (bearingOn) {
							bearing = lastLocation.bearingTo(newLocation);
						}
					}
					
					updateLocation(newLocation);
					onLocationUpdated(hasMoved, firstValidLocation);
					// Redraws the symbol only when the bearing moved to a new non-zero value, so a
					// steady bearing costs no extra update.
					if (bearing != 0 && bearing != prevBearing) {
						updateGraphic(locationGraphicId, getSymbol2());
					}
				} catch (NullPointerException npe) {
					// A NullPointerException is swallowed only once the map is gone or recycled;
					// any other one is rethrown.
					if (mapView == null || mapView.isRecycled()) {
						return;
					} else {
						throw npe;
					}
				}
			}

			@Override
			public void onProviderDisabled(String provider) {
				if (userListener != null) {
					userListener.onProviderDisabled(provider);
				}
			}

			@Override
			public void onProviderEnabled(String provider) {
				// Mode 0 is MODE_OFF (GPS) and 1 is MODE_ON (network); updates are requested again
				// from the re-enabled provider.
				int mode = LocationManager.GPS_PROVIDER.equalsIgnoreCase(provider) ? 0
						: 1;
				updateDrawOrderRange(mode);
				if (userListener != null) {
					userListener.onProviderEnabled(provider);
				}
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
				// Updates are requested again only when the provider reports AVAILABLE; every
				// status still reaches the user listener.
				if (status == LocationProvider.AVAILABLE) {
					int mode = LocationManager.GPS_PROVIDER
							.equalsIgnoreCase(provider) ? MODE_OFF : MODE_ON;
					updateDrawOrderRange(mode);
				}

				if (userListener != null) {
					userListener.onStatusChanged(provider, status, extras);
				}
			}
		}

		@Override
		public void recycle() {
			// Only a running layer is stopped; errors are logged rather than thrown.
			if (isStarted3()) {
				try {
					stopTracking();
				} catch (Exception e) {
					Log.e("ArcGIS", "Can not shutdown GPS", e);
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		private float[] accelValues;
		private float[] magneticValues;

		@Override
		public void onSensorChanged(SensorEvent event) {

			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				accelValues = event.values;
			}
			if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
				magneticValues = event.values;
			}

			// Both sensor readings are needed for a rotation matrix, and nothing is computed while
			// bearing is off.
			if (accelValues != null && magneticValues != null && bearingOn) {
				float rotate[] = new float[9];
				float gravity[] = new float[9];

				// getRotationMatrix returns false when the readings give no usable matrix, for
				// example in free fall; the reading is then skipped.
				if (SensorManager.getRotationMatrix(rotate, gravity,
						accelValues, magneticValues)) {

					float orientation[] = new float[3];
					SensorManager.getOrientation(rotate, orientation);

					azimuth = orientation[0];

					// Without any fix only the symbol is refreshed, since heading blending needs a
					// location.
					if (lastLocation != null) {
						updateHeading(lastLocation);
					} else {
						updateSymbol();
					}
				}
			}

		}
	}
}
