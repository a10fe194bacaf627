/*
 * Tracks device location through a LocationClient under one of several profiles: continuous
 * high-accuracy updates, an adaptive mode driven by geofences, periodic single fixes, or off.
 * setProfile sets up each mode's requests, timers and receiver, and anything that needs a
 * connected client is deferred through pending flags, a pending config and a request timestamp.
 * The onConnected callback replays that deferred work once the client connects. In adaptive mode,
 * applyHopInterval registers the hop, fallback and nearby-region fences, and a fence transition
 * starts a short high-accuracy burst that ends after three fixes with an upload intent.
 */
package com.esri.android.geotrigger.internal.tracking;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import com.esri.android.geotrigger.internal.tracking.location.Geofence;
import com.esri.android.geotrigger.internal.tracking.location.LocationClient;
import com.esri.android.geotrigger.internal.tracking.location.LocationRequest;
import com.esri.android.geotrigger.internal.tracking.location.ConnectionResult;
import com.esri.android.geotrigger.internal.tracking.location.LocationStatusCodes;
import com.esri.android.geotrigger.internal.tracking.location.listener.GeofenceRemoveListener;
import com.esri.android.geotrigger.internal.tracking.location.listener.GeofenceAddListener;
import com.esri.android.geotrigger.internal.tracking.location.listener.LocationConnectionFailedListener;
import com.esri.android.geotrigger.internal.tracking.location.listener.LocationConnectionListener;
import com.esri.android.geotrigger.internal.tracking.location.listener.LocationFixListener;
import com.esri.android.geotrigger.internal.util.GTLog;
import com.esri.android.geotrigger.internal.util.GeotriggerUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DefaultTracker extends BaseTracker {
	
	private static final String LOG_TAG = "DefaultTracker";
	
	// default hop distance - 1.5km
	private final static float HOP_RADIUS_DEFAULT = 1500f;
	/**
	 * Fences are registered without expiry, so they stay until removed by intent or request id.
	 */
	private final static long GEOFENCE_EXPIRATION = Geofence.NEVER_EXPIRE;
	
	/**
	 * Request ids of the nearby-region fences currently registered; applyHopInterval diffs the
	 * server's new list against this set to decide which fences to add and which to remove.
	 */
	private HashSet<String> nearbyRegionIds = new HashSet<String>();
	private LocationClient locationClient;
	private LocationFixListener fixListener;
	private LocationFixListener onDemandListener;
	/**
	 * Separate from onDemandListener so that internal and user-requested single fixes can be
	 * pending and removed independently.
	 */
	private LocationFixListener internalOnDemandListener;
	private LocationFixListener adaptiveAccuracyListener;
	private GeofenceAddListener geofenceAddListener;
	private GeofenceRemoveListener geofenceRemoveListener;
	private LocationRequest adaptiveRequest;
	private LocationRequest onDemandRequest;
	private LocationRequest adaptiveAccuracyRequest;
	/**
	 * True while an adaptive high-accuracy burst is running; getInterval, applyLocationRequest and
	 * fixListener all read it.
	 */
	private boolean inAdaptiveBurst = false;
	private PendingIntent hopIntent;
	private PendingIntent nearbyRegionIntent;
	private GeofenceIntentReceiver geofenceReceiver;
	private AdaptiveRefreshTask adaptiveRefreshTask;
	private RoughRefreshTask roughRefreshTask;
	/**
	 * Adaptive config received while disconnected; onConnected passes it back to applyHopInterval.
	 */
	private JSONObject pendingConfig;
	/**
	 * Elapsed-realtime stamp of the last configured profile request not yet applied to a connected
	 * client; -1 means nothing is waiting.
	 */
	private long onDemandRequestTime = -1;
	/**
	 * Set before a fix request and cleared only once the client is connected, so onConnected can
	 * reissue a request made while disconnected.
	 */
	private boolean onDemandFixPending = false;
	private boolean internalFixPending = false;
	
	
	/**
	 * Creates and returns a new {@link DefaultTracker}.
	 * 
	 * @param context A {@link Context} object for polling and requesting location fixes.
	 * 
	 * @throws ClassNotFoundException
	 * @throws NoSuchMethodException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 * @throws InstantiationException
	 * @throws NoSuchFieldException
	 */
	public DefaultTracker(final Context context, Class locationServicesAvailableReceiver) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, 
		InvocationTargetException, InstantiationException, NoSuchFieldException {
		// The client must exist before the requests are built, and the listeners must exist before
		// connecting, because onConnected may immediately request updates using them.
		super(context, locationServicesAvailableReceiver);
		GTLog.verbose(LOG_TAG, "Creating DefaultTracker.");
		createLocationClient();
		this.onDemandRequest = new LocationRequest().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		// Burst request: high accuracy every 8 s, no faster than every 6 s; getInterval reports
		// 6000 ms while a burst runs.
		this.adaptiveAccuracyRequest = (new LocationRequest().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setInterval(8000L)).setFastestInterval(6000L);
		createListeners();
		connectLocationClient();
	}
	
	/* (non-Javadoc)
	 * @see com.esri.android.geotrigger.internal.tracking.BaseTracker#setProfile(java.lang.String)
	 */
	@Override
	public boolean setProfile(final String profile) {
		/* configure profile */
		if(super.setProfile(profile)) {
			// "off" returns success here without touching geofences, timers or location requests.
			if("off".equals(this.profile)) {
				return true;
			}
			
			// Leaving adaptive tears down its fences, receiver, burst listener and hourly refresh;
			// leaving rough stops its 15-minute refresh. Both checks run before the new profile is
			// set up.
			if(!"adaptive".equals(this.profile)) {
				removeGeofences();
			}			
			
			if(!"rough".equals(this.profile)) {
				cancelRoughRefresh();
			}
								
			try {
				if("fine".equals(this.profile)) {
					// Fine profile: continuous high-accuracy updates every 5 s.
					configureRequest(LocationRequest.PRIORITY_HIGH_ACCURACY, 5000L, 5000L);
					applyLocationRequest();
				}
				else if("adaptive".equals(this.profile)) {					
					if(this.handler == null) {
    					this.handler = new Handler();
    				}
					
					if(this.adaptiveRefreshTask == null) {	
    					this.adaptiveRefreshTask = new AdaptiveRefreshTask(); 
    				}
					// Hourly (3600000 ms) internal fix while adaptive; the task reposts itself
					// each time it runs.
					this.handler.postDelayed(this.adaptiveRefreshTask, 3600000L);
					
					// Entering adaptive starts with a burst, so applyLocationRequest also
					// registers the high-accuracy burst listener.
					this.inAdaptiveBurst = true;
					// Baseline adaptive updates at balanced power, every 90 s and no faster than
					// every 30 s, which is the non-burst value getInterval returns.
					configureRequest(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY, 90000L, 30000L);
					// The receiver is registered once and handles both the hop and nearby-region
					// fence actions; removeGeofences sets it to null so the next switch to
					// adaptive registers it again.
					if(this.geofenceReceiver == null) {
						this.geofenceReceiver = new GeofenceIntentReceiver();
						final IntentFilter geofenceFilter = new IntentFilter("com.esri.android.geotrigger.nearby_region_fence");				
						geofenceFilter.addAction("com.esri.android.geotrigger.hop_fence");
						context.registerReceiver(this.geofenceReceiver, geofenceFilter);
					}
					
					/* now apply the location request */					
					applyLocationRequest();
				}
				else if("rough".equals(this.profile)) {
					// Rough mode drops continuous updates and relies only on single fixes: one
					// immediately, then one every 15 minutes (900000 ms) from RoughRefreshTask.
					try { this.locationClient.removeLocationUpdates(this.fixListener); } catch(Exception e) {}
					
					if(this.handler == null) {
						this.handler = new Handler();
					}
					
					if(this.roughRefreshTask == null) {
						this.roughRefreshTask = new RoughRefreshTask();
					}

					requestInternalFix();
					this.handler.postDelayed(this.roughRefreshTask, 900000L);
				}
			}
			catch(Exception e) {
				GTLog.error(LOG_TAG, "Error while configuring current tracking profile:", e);
				return false;
			}
			
			return true;			
		}
		
		return false;
	}	
	
	/* (non-Javadoc)
	 * @see com.esri.android.geotrigger.internal.tracking.BaseTracker#requestOnDemandFix()
	 */
	@Override
	public void requestOnDemandFix() {
		requestOnDemandFix(true);		
	}
	
	public void requestInternalFix() {
		requestOnDemandFix(false);		
	}
	
	/**
	 * Shared by the public and internal single-fix requests. If the client is connected, a recent
	 * accurate last location is published directly; otherwise one high-accuracy update is
	 * requested. If the client is not connected, the pending flag stays true and onConnected calls
	 * this method again once connected.
	 */
	private void requestOnDemandFix(final boolean onDemand) {
		if(onDemand) {
			this.onDemandFixPending = true;
		}
		else {
			this.internalFixPending = true;
		}
		
		try {
			if(this.locationClient.isConnected()) {
				/* is the location we already have recent and accurate enough - if so get it */
				final Location currentLocation = this.locationClient.getLastLocation();
				if(GeotriggerUtils.isRecentAccurate(currentLocation)) {
					// The last two flags are swapped between the user and internal cases, matching
					// the flags the two listeners pass.
					GeotriggerUtils.publishRequestedLocation(this, currentLocation, onDemand, !onDemand);
				}
				/* don't have a recent and/or accurate enough last location, so make request for one */
				else {
					this.locationClient.requestLocationUpdates(this.onDemandRequest, onDemand ? this.onDemandListener : this.internalOnDemandListener);
				}
				
				if(onDemand) {
					this.onDemandFixPending = false;
				}
				else {
					this.internalFixPending = false;
				}
			}
			else {
				connectLocationClient();
			}
		}
		catch(Exception e) {
			GTLog.error(LOG_TAG, "Error while requesting a single location update:", e);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.esri.android.geotrigger.internal.tracking.BaseTracker#getInterval()
	 */
	@Override
	public long getInterval() {
		// 6000 ms matches the burst request's fastest interval and 30000 ms matches the adaptive
		// baseline's fastest interval.
		return this.inAdaptiveBurst ? 6000L : 30000L; 
	}
	
	@Override
	public void applyHopInterval(final JSONObject adaptiveConfig) {
		// A null config is ignored and leaves any earlier pending config in place.
		if (adaptiveConfig != null) {
			// Kept until the client is connected. onConnected passes it back here before it
			// handles a waiting profile request.
			this.pendingConfig = adaptiveConfig;
			final JSONObject hopObj = this.pendingConfig.optJSONObject("hop");
			final JSONArray nearbyRegionsArr = this.pendingConfig.optJSONArray("nearbyRegions");
			
			try {
				if (this.locationClient.isConnected()) {
					this.pendingConfig = null;
					// Starts at -1 so the first nearby region measured, at any distance of 0 m or
					// more, always becomes fartherRegion.
					float maxRegionRadius = -1f;
					Region fartherRegion = null;
					Region adaptiveHopRegion = null;
					
					// The hop intent is prepared on every update. Preparing an
					// existing intent removes every fence registered under it, hop and fallback
					// alike.
					prepareHopIntent();
					
					/* get target geofence for hop */
					if(hopObj != null) {
						/* parse the hop region */
						adaptiveHopRegion = parseRegion(hopObj.optJSONObject("region"), true);
						
						/* create the hop geofence */
						addGeofence(adaptiveHopRegion, this.hopIntent, "hop_fence", Geofence.GEOFENCE_TRANSITION_EXIT, true);
					}
					else {
						// Without a server hop, a 1500 m exit fence is centred on the last
						// location, but only if that location is recent and accurate; otherwise no
						// hop fence is made and no fallback fence follows.
						final Location currentLocation = this.locationClient.getLastLocation();
						if (GeotriggerUtils.isRecentAccurate(currentLocation)) {
							/* Use current location to create hop fence */
							GTLog.verbose(LOG_TAG, "No hop specified by server. Defaulting to last location with radius: " + HOP_RADIUS_DEFAULT);
							adaptiveHopRegion = new Region(currentLocation.getLatitude(), currentLocation.getLongitude(), HOP_RADIUS_DEFAULT);
							addGeofence(adaptiveHopRegion, this.hopIntent, "hop_fence",  Geofence.GEOFENCE_TRANSITION_EXIT, true);
						} 
						else {
							/* location is not suitable, just omit hop fence */
							GTLog.verbose(LOG_TAG, "No hop specified by server.");
						}
					}
					
					/* if nearby regions provided, prepare for them */
					if(nearbyRegionsArr != null) {
						/* create intent for nearby regions */
						prepareNearbyRegionIntent();
						
						/* parse out and add search regions */
						final ArrayList<String> searchRegionIds = new ArrayList<String>();
						// Entries that are not objects or do not parse to a region are skipped. A
						// region without an id gets no fence of its own but still counts toward
						// the fallback radius.
						for(int i = 0; i < nearbyRegionsArr.length(); ++i) {
							final JSONObject nearbyRegionObj = nearbyRegionsArr.optJSONObject(i);
							if(nearbyRegionObj != null) {
								final Region nearbyRegion= parseRegion(nearbyRegionObj, false);
								if(nearbyRegion != null) {
									final String nearbyRegionId = nearbyRegionObj.optString("id");
									if(!TextUtils.isEmpty(nearbyRegionId)) {
										searchRegionIds.add(nearbyRegionId);
										// Ids that are already registered are not re-added, so
										// fences for unchanged regions are left in place across
										// updates.
										if(!this.nearbyRegionIds.contains(nearbyRegionId)) {
											addGeofence(nearbyRegion,this.nearbyRegionIntent, nearbyRegionId, Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT, false);
										}									
									}
									
									/* shouldn't really need this check, but leave for the case where the search region */
									/* may have been added w/o an ID or server delivers one w/o a hop */
									if(adaptiveHopRegion != null) {
										final float[] distance = new float[1];
										// Distance in metres from the hop centre to this region's
										// centre; the farthest region sets the fallback fence
										// size.
										Location.distanceBetween(adaptiveHopRegion.latitude, adaptiveHopRegion.longitude, nearbyRegion.latitude, nearbyRegion.longitude, distance);
										if(distance[0] > maxRegionRadius) {
											maxRegionRadius = distance[0];
											fartherRegion = nearbyRegion;
										}
									}
								}
							}
						}
						
						/* get ids we need to remove */
						this.nearbyRegionIds.removeAll(searchRegionIds);						
						/* remove regions no longer needed */
						if(this.nearbyRegionIds.size() > 0) {
							/* do a remove */
							this.locationClient.removeGeofencesByRequestIds(new ArrayList<String>(this.nearbyRegionIds), this.geofenceRemoveListener);
							/* clear collection to make way for new region ids */
							this.nearbyRegionIds.clear();
						}
						// Stores the full current list, including ids whose fences were kept
						// rather than added again.
						this.nearbyRegionIds.addAll(searchRegionIds);
						
						if(fartherRegion != null) {
							// The fallback fence covers the farthest region completely: a region
							// 2000 m from the hop centre with a 300 m radius gives a 2300 m
							// fallback fence around the hop centre.
							maxRegionRadius += fartherRegion.radius;
							addGeofence(new Region(adaptiveHopRegion.latitude, adaptiveHopRegion.longitude, maxRegionRadius),this.hopIntent, "fallback_fence", Geofence.GEOFENCE_TRANSITION_EXIT, true);
						}
					}					
					
					/* finally, check for fallback condition */
					if(fartherRegion == null && adaptiveHopRegion != null && adaptiveHopRegion.radius < HOP_RADIUS_DEFAULT) {
						// With no nearby regions to measure, a small hop gets a 1500 m fallback
						// around the same centre; for example, a 400 m hop gains a 1500 m fallback
						// fence, while a hop of 1500 m or more gets none.
						addGeofence(new Region(adaptiveHopRegion.latitude, adaptiveHopRegion.longitude, HOP_RADIUS_DEFAULT),this.hopIntent, "fallback_fence", Geofence.GEOFENCE_TRANSITION_EXIT, true);
					}
				}
				else {
					// pendingConfig was left set, so this config is applied again from
					// onConnected.
					connectLocationClient();
				}
			}
			catch (Exception e) {
				GTLog.verbose(LOG_TAG, "Error while setting adaptive mode interval:", e);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.esri.android.geotrigger.internal.tracking.BaseTracker#stop()
	 */
	@Override
	public void stop() {
		// Each removal is wrapped in its own try so that a failure, such as removing a listener
		// that was never registered, does not skip the removals after it.
		super.stop();
		removeGeofences();
		cancelRoughRefresh();
		
		try { this.locationClient.removeLocationUpdates(this.internalOnDemandListener); }
		catch(Exception e) {}
		try { this.locationClient.removeLocationUpdates(this.fixListener); }
		catch(Exception e) {}
	}
		
	/**
	 * Undoes adaptive mode: stops the hourly refresh, unregisters the fence receiver, stops the
	 * burst listener, and removes every fence under the hop and nearby intents. The
	 * nearbyRegionIds set is left unchanged.
	 */
	private void removeGeofences() {
		if (this.handler != null && this.adaptiveRefreshTask != null) {
			this.handler.removeCallbacks(this.adaptiveRefreshTask);
		}

		try { this.context.unregisterReceiver(this.geofenceReceiver); }
		catch(Exception e) { }
		this.geofenceReceiver = null;
		
		try { this.locationClient.removeLocationUpdates(this.adaptiveAccuracyListener); }
		catch(Exception e) { }
		
		try { this.locationClient.removeGeofencesByIntent(this.hopIntent, this.geofenceRemoveListener); }
		catch(Exception e) { }
		
		try { this.locationClient.removeGeofencesByIntent(this.nearbyRegionIntent, this.geofenceRemoveListener); }
		catch(Exception e) { }
	}
	
	private void cancelRoughRefresh() {
		if (this.handler != null && this.roughRefreshTask != null) {
			this.handler.removeCallbacks(this.roughRefreshTask);
		}
	}
	
	/**
	 * The first call creates the hop PendingIntent. Later calls reuse it and remove every fence
	 * registered under it, so each applyHopInterval starts with no hop or fallback fence.
	 */
	private void prepareHopIntent() {
		if(this.hopIntent != null) {
			try { this.locationClient.removeGeofencesByIntent(this.hopIntent, this.geofenceRemoveListener); }
			catch(Exception e) { GTLog.error(LOG_TAG, "Error while preparing hop intent:", e); }
		} else {
			final Intent intent = new Intent("com.esri.android.geotrigger.hop_fence");
			// Restricting the intent to this app's package limits delivery to this app's
			// receivers.
			intent.setPackage(this.context.getPackageName());
			this.hopIntent = PendingIntent.getBroadcast(this.context, 111111, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
	}
	
	/**
	 * Created once and reused; nearby fences are removed individually by request id rather than
	 * cleared here.
	 */
	private void prepareNearbyRegionIntent() {
		if(this.nearbyRegionIntent == null) {
			final Intent intent = new Intent("com.esri.android.geotrigger.nearby_region_fence");
			intent.setPackage(this.context.getPackageName());
			this.nearbyRegionIntent = PendingIntent.getBroadcast(this.context, 222222, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
	}
	
	/**
	 * Returns null when the JSON is null, latitude or longitude is missing, or the radius is not
	 * positive. The -9999 sentinel marks a missing key.
	 */
	private Region parseRegion(final JSONObject regionJson, final boolean handleDefaults) {
		Region parsedRegion = null;
		
		if(regionJson != null) {
			final double KEYNOTFOUND = -9999d;
			double latitude = regionJson.optDouble("latitude", KEYNOTFOUND);
			double longitude = regionJson.optDouble("longitude", KEYNOTFOUND);
			double radius = regionJson.optDouble("distance", KEYNOTFOUND);
			
			// Only the hop gets defaults: a missing distance becomes 1500 m and anything under 100
			// m becomes 100 m. A nearby region without a distance keeps -9999 and fails the radius
			// > 0 check.
			if(handleDefaults) {
				if(radius == KEYNOTFOUND) {
					radius = HOP_RADIUS_DEFAULT;
				} else if(radius < 100) {
					radius = 100;
				}
			}
			
			if (latitude != KEYNOTFOUND && longitude != KEYNOTFOUND && radius > 0) {
				parsedRegion = new Region(latitude, longitude, (float)radius);
			}
		}
		
		return parsedRegion;
	}
	
	/**
	 * The regionId becomes the geofence request id, so the hop and fallback fences use fixed ids
	 * while nearby fences use server ids. responsiveness holds the transition bitmask.
	 */
	private void addGeofence(final Region geofenceRegion, final PendingIntent intent, final String regionId, final int responsiveness, final boolean isHop) {
		try {
			final Geofence gf = (new Geofence.Builder()).setRequestId(regionId)
				.setTransitionTypes(responsiveness)
				.setCircularRegion(geofenceRegion.latitude, geofenceRegion.longitude, geofenceRegion.radius)
				.setExpirationDuration(DefaultTracker.GEOFENCE_EXPIRATION)
				.build();
				
			final ArrayList<Geofence> geofences = new ArrayList<Geofence>();
			geofences.add(gf);
			
			GTLog.verbose(LOG_TAG, String.format("Adding geofence, '%s', with radius: %f", regionId, geofenceRegion.radius));
			
			final Bundle extras = new Bundle();
			extras.putString("com.esri.android.geotrigger.extra.GEOFENCE_ID", regionId);
			extras.putFloat("com.esri.android.geotrigger.extra.GEOFENCE_RADIUS", geofenceRegion.radius);
			extras.putDouble("com.esri.android.geotrigger.extra.GEOFENCE_LATITUDE", geofenceRegion.latitude);
			extras.putDouble("com.esri.android.geotrigger.extra.GEOFENCE_LONGITUDE", geofenceRegion.longitude);
			extras.putBoolean("com.esri.android.geotrigger.extra.GEOFENCE_IS_HOP", isHop);
			// A broadcast describing the fence is sent before the fence is handed to the client,
			// so listeners see it even if the add later reports failure.
			GeotriggerUtils.sendBroadcast(this.context, "com.esri.android.geotrigger.action.CREATING_GEOFENCE", extras);
			
			this.locationClient.addGeofences(geofences, intent, this.geofenceAddListener); 
		}
		catch(Exception e) {
			GTLog.verbose(LOG_TAG, "Error while adding geofence:", e);
		}
	}		
	
	private void connectLocationClient() {
		try {
			// Skipping the call while already connected or connecting prevents duplicate connect
			// attempts from the many places that call this.
			if (!this.locationClient.isConnected() && !this.locationClient.isConnecting()) {
				this.locationClient.connect();
			}
		} catch (Exception e) {
			GTLog.error(LOG_TAG, "Error while connecting to LocationClient: ", e);
		}
	}
	
	/**
	 * Only prepares the continuous request; nothing changes until applyLocationRequest runs. The
	 * timestamp marks the request as waiting so that onConnected can apply it if the client is not
	 * yet connected.
	 */
	private void configureRequest(final int priority, final long interval, final long fastestInterval) 
		throws IllegalAccessException, InstantiationException, InvocationTargetException, NoSuchMethodException, NoSuchFieldException, ClassNotFoundException {
		
		if (this.adaptiveRequest == null) {
			this.adaptiveRequest = new LocationRequest();
		}
		
		this.adaptiveRequest.setPriority(priority);		
		this.adaptiveRequest.setInterval(interval);
		this.adaptiveRequest.setFastestInterval(fastestInterval);
		// For example, a stamp at 10000 ms with a connection at 30000 ms gives 20000 < 45000, so
		// onConnected applies the request as configured.
		this.onDemandRequestTime = SystemClock.elapsedRealtime();
	}
	
	/**
	 * Registers the continuous request, plus the burst request when adaptive and inAdaptiveBurst,
	 * and clears the waiting timestamp. When disconnected, it only starts a connection and leaves
	 * the timestamp for onConnected.
	 */
	private void applyLocationRequest() throws InvocationTargetException, IllegalAccessException, ClassNotFoundException {

		if (this.locationClient.isConnected()) {
			if (!this.profile.equals("off")) {
				this.locationClient.requestLocationUpdates(this.adaptiveRequest, this.fixListener);
				
				if ("adaptive".equals(this.profile) && this.inAdaptiveBurst) {
					this.locationClient.requestLocationUpdates(this.adaptiveAccuracyRequest, this.adaptiveAccuracyListener);
				}
			}
			
			// Reset even under "off", so onConnected sees no waiting request.
			this.onDemandRequestTime = -1;
		} else {
			connectLocationClient();
		}
	}
	
	private void createLocationClient() {
		try {
			// onConnected replays deferred work in order: the user fix, the internal fix, the
			// pending hop config, then any waiting profile request.
			this.locationClient = new LocationClient(this.context, new LocationConnectionListener() {
				@Override
				public void onConnected(Bundle connectedBundle) {				
					if(DefaultTracker.this.onDemandFixPending) {
						try {
							/* re-issue on demand fix */
							requestOnDemandFix();
						}
						catch(Exception e) {
							GTLog.error(LOG_TAG, "Error while requesting on-demand location update:", e);
						}
					}
					
					if(DefaultTracker.this.internalFixPending) {
						try {
							/* re-issue internal fix */
							requestInternalFix();
						}
						catch(Exception e) {
							GTLog.error(LOG_TAG, "Error while requesting on-demand location update:", e);
						}
					}
					
					// A pending hop config is applied first, then any waiting profile request.
					if(DefaultTracker.this.pendingConfig != null) {
						applyHopInterval(pendingConfig);
					}
					// If more than 45 s have passed since configuration, or applying the request
					// throws, setProfile runs the whole profile again instead, which reconfigures
					// and stamps a new time. For example, a stamp at 10000 ms and a connection at
					// 60000 ms gives 50000, which fails the check.
					if(DefaultTracker.this.onDemandRequestTime > 0) {
						/* is the time since the request younger than the on demand timeout */
						if(SystemClock.elapsedRealtime() - DefaultTracker.this.onDemandRequestTime < 45000L) {
							try {
								GTLog.verbose(LOG_TAG, "LocationClient connected, location request was waiting... consuming now.");
								applyLocationRequest();
								return;
							}
							catch(Exception e) {
								GTLog.error(LOG_TAG, "Error while trying to update location request after connecting to LocationClient:", e);
							}
						}
						/* new profile request */
						setProfile(DefaultTracker.this.profile);
					}
				}
		
				@Override
				public void onDisconnected() {
					
				}	
			}, new LocationConnectionFailedListener(){			
				@Override
				public void onConnectionFailed(ConnectionResult result) {
					
				}	
			});
		}
		catch(Exception e) {
			GTLog.verbose(LOG_TAG, "Error while creating LocationClient: ", e);
		}
	}
	
	private void createListeners() {
		this.geofenceRemoveListener = new GeofenceRemoveListener() {
			@Override
			public void onGeofencesRemovedByIntent(int statusCode, PendingIntent intent) {
				if (statusCode == LocationStatusCodes.SUCCESS) {
					GTLog.verbose(LOG_TAG, "Hop Geofences successfully removed.");
				}				
			}

			@Override
			public void onGeofencesRemovedByRequestIds(int statusCode, String[] regionIds) {
				// For each removed nearby id, sends a CREATING_GEOFENCE broadcast that carries
				// only the id extra, with no radius, position or hop flag.
				if(statusCode == LocationStatusCodes.SUCCESS) {
					GTLog.verbose(LOG_TAG, regionIds.length + " Geofences successfully removed.");
					for(final String regionId : regionIds) {					
						final Bundle extras = new Bundle();
						extras.putString("com.esri.android.geotrigger.extra.GEOFENCE_ID", regionId);
						GeotriggerUtils.sendBroadcast(DefaultTracker.this.context, "com.esri.android.geotrigger.action.CREATING_GEOFENCE", extras);
					}
				}
			}			
		};
		
		this.geofenceAddListener = new GeofenceAddListener() {
			@Override
			public void onGeofencesAdded(int statusCode, String[] strings) {					
				if(statusCode == LocationStatusCodes.SUCCESS) {
					GTLog.verbose(LOG_TAG, "Successfully added a geofence to location client.");
				}
				else {
					GTLog.verbose(LOG_TAG, "Geofence could not be created.");
				}
			}
		};
		
		this.onDemandListener = new LocationFixListener() {
			@Override
			public void onLocationFix(Location location) {
				if (location != null){
					GTLog.verbose(LOG_TAG, String.format("On demand location fix received from %s provider with accuracy: %s!", location.getProvider(), location.getAccuracy()));				
					try {
						// Removing itself after the first non-null fix makes this a single-shot
						// request; null fixes keep it registered.
						DefaultTracker.this.locationClient.removeLocationUpdates(this);
					} catch (Exception e) {
						GTLog.error(LOG_TAG, "Error while trying to remove on demand location update listener:", e);
					}
					GeotriggerUtils.publishRequestedLocation(DefaultTracker.this, location, true, true);
				}
			}
			
			@Override
			public int getRequestId() {
				return 11111111;
			}
		};
		
		this.internalOnDemandListener = new LocationFixListener() {
			@Override
			public void onLocationFix(Location location) {
				if (location != null){
					GTLog.verbose(LOG_TAG, String.format("Internal on demand location fix received from %s provider with accuracy: %s!", location.getProvider(), location.getAccuracy()));				
					try {
						DefaultTracker.this.locationClient.removeLocationUpdates(this);
					} catch (Exception e) {
						GTLog.error(LOG_TAG, "Error while trying to remove on demand location update listener:", e);
					}
					GeotriggerUtils.publishRequestedLocation(DefaultTracker.this, location, false, true);
				}
			}
			
			@Override
			public int getRequestId() {
				return 22222222;
			}
		};
		
		this.adaptiveAccuracyListener = new LocationFixListener() {
			// Counts fixes within the current burst; it is reset only when the third fix ends the
			// burst.
			private int burstFixCount = 0;
			@Override
			public void onLocationFix(Location location) {
				if (location != null){ 
					GTLog.verbose(LOG_TAG, String.format("Adaptive mode High Accuracy location fix received from %s provider with accuracy: %s!", location.getProvider(), location.getAccuracy()));					
					GeotriggerUtils.publishLocation(DefaultTracker.this, location);;

					this.burstFixCount++;
					// The third fix ends the burst: inAdaptiveBurst is cleared first so later
					// baseline fixes send their own upload intents, then the listener unregisters
					// and one upload intent is sent.
					if(this.burstFixCount >= 3) {
						DefaultTracker.this.inAdaptiveBurst = false;
						this.burstFixCount = 0;
						try {
							DefaultTracker.this.locationClient.removeLocationUpdates(this);
						} catch (Exception e) {
							GTLog.error(LOG_TAG, "Error while trying to remove on demand location update listener:", e);
						}
						GeotriggerUtils.sendUploadIntent(DefaultTracker.this);
					}
				}
			}
			
			@Override
			public int getRequestId() {
				return 33333333;
			}
		};
		
		this.fixListener = new LocationFixListener() {
			@Override
			public void onLocationFix(Location location) {
				if (location != null){
					GTLog.verbose(LOG_TAG, String.format("Location fix received from %s provider with accuracy %s!", location.getProvider(), location.getAccuracy()));					
					GeotriggerUtils.publishLocation(DefaultTracker.this, location);
					/* only build an upload intent in adaptive mode outside of a burst; */
					/* the burst listener sends its own upload intent when the burst ends */
					if("adaptive".equals(DefaultTracker.this.profile) && !DefaultTracker.this.inAdaptiveBurst) {
						GeotriggerUtils.sendUploadIntent(DefaultTracker.this);
					}
				}
			}
			
			@Override
			public int getRequestId() {
				return 44444444;
			}
		};
	}
	
	private class GeofenceIntentReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				final String action = intent.getAction();
				
				// Entry and exit of nearby fences and exit of the hop and fallback fences all
				// arrive here and start a new burst.
				if(!TextUtils.isEmpty(action) && ("com.esri.android.geotrigger.hop_fence".equals(action) ||
					"com.esri.android.geotrigger.nearby_region_fence".equals(action))) {
					GTLog.verbose(LOG_TAG, "Geofence intent received!");
					try {
						// The flag is set before the request so that, if the client is
						// disconnected, a later applyLocationRequest also registers the burst
						// listener.
						DefaultTracker.this.inAdaptiveBurst = true;
						
						if (DefaultTracker.this.locationClient.isConnected()) {
							/* now apply our accuracy request */
							DefaultTracker.this.locationClient.requestLocationUpdates(DefaultTracker.this.adaptiveAccuracyRequest, DefaultTracker.this.adaptiveAccuracyListener);
						} else {
							connectLocationClient();
						}
					}
					catch(Exception e) {
						GTLog.verbose(LOG_TAG, "Error handling geofence intent: ", e);
					}
				}
			}
		}
	}
	
	/* helper for calculating hop fence */
	private class Region {
		/**
		 * Plain value holder: centre in degrees and radius in metres, matching
		 * Location.distanceBetween and the 1500 m default.
		 */
		public Region(double latitude, double longitude, float radius) {
			this.latitude = latitude;
			this.longitude = longitude;
			this.radius = radius;
		}
		
		public double latitude;
		public double longitude;
		public float radius;
	}
	
	/* helper for adaptive refresh rate */
	private class AdaptiveRefreshTask implements Runnable {
		/**
		 * Reposts itself only while the profile is still adaptive; after a profile change, the
		 * next run does nothing and the chain ends.
		 */
		public void run() {
			if(!TextUtils.isEmpty(DefaultTracker.this.profile) && DefaultTracker.this.profile.equals("adaptive")) {
				requestInternalFix();
				if(DefaultTracker.this.handler == null) {
					DefaultTracker.this.handler = new Handler();
				}
				/* queue up next adaptive refresh */
				DefaultTracker.this.handler.postDelayed(this, 3600000L);
			}
		}
	}
	
	/* helper for rough refresh rate */
	private class RoughRefreshTask implements Runnable {
		/**
		 * Same self-rescheduling pattern for rough mode, running every 15 minutes and stopping
		 * once the profile is no longer rough.
		 */
		public void run() {
			if(!TextUtils.isEmpty(DefaultTracker.this.profile) && DefaultTracker.this.profile.equals("rough")) {
				requestInternalFix();
				if(DefaultTracker.this.handler == null) {
					DefaultTracker.this.handler = new Handler();
				}
				/* queue up next rough refresh */
				DefaultTracker.this.handler.postDelayed(this, 900000L);
			}			
		}
	}
}
