package com.esri.android.geotrigger;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;

import com.esri.android.geotrigger.internal.GeotriggerSharedPreferences;
import com.esri.android.geotrigger.internal.PortalDevice;
import com.esri.android.geotrigger.internal.gcm.GcmRegistrar;
import com.esri.android.geotrigger.internal.tracking.Tracker;
import com.esri.android.geotrigger.internal.util.GeotriggerUtils;
import com.esri.android.geotrigger.internal.util.GTLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The GeotriggerService manages location tracking and uploading, as well as 
 * a few settings and requests for the Geotrigger Android addon.
 */
public final class GeotriggerService extends Service {
  /** The current version of the Geotrigger Android SDK. */
  public static final String SDK_VERSION = "1.0.2";
  
  /** Turns location tracking off. */
  public static final String TRACKING_PROFILE_OFF = "off";
  public static final String TRACKING_PROFILE_ROUGH = "rough";
  /** Adapts tracking to the responses of the Geotrigger API. */
  public static final String TRACKING_PROFILE_ADAPTIVE = "adaptive";
  public static final String TRACKING_PROFILE_FINE = "fine";
  
  /** Intent action to force a location update through the GeotriggerService. */
  public static final String ACTION_REQUEST_ON_DEMAND_LOCATION = "com.esri.android.geotrigger.action.REQUEST_ON_DEMAND_LOCATION";
  
  /**
   * The last profile this instance applied. It starts as off for each new service instance and is
   * not read from preferences, so the first OLD_PROFILE broadcast reports off.
   */
  private String trackingProfile = TRACKING_PROFILE_OFF;
  private AlarmManager alarmManager;  
  private Tracker tracker;
  private String[] tags;
  private String initialProfile;
  private TagsReadyReceiver tagsReceiver;
  private boolean stopRequested = false;
  private BatteryReceiver batteryReceiver;
  
  // Ensure that only one upload task is running at any time
  private volatile boolean uploadInProgress = false;
  /**
   * Set when an upload is requested while one is running; the success handler then starts another
   * pass.
   */
  private volatile boolean uploadPending = false;
  /**
   * Exponent for the push registration back-off. It starts at 1, so the first non-legacy retry
   * waits 0.5 s.
   */
  private int retryCount = 1;
  
  /**
   * Initializes the Geotrigger Service.
   * 
   * @param context         Android application context. Used to make calls to 
   * the GeotriggerService
   * @param clientId        The Geotrigger client ID
   * @param senderId        The Google Cloud Messaging project's sender ID. 
   * @param trackingProfile One of the static tracking profiles displayed above. 
   * A call to GeotriggerService.setTrackingProfile 
   * can be used to change the tracking profile later.
   * 
   * @throws IllegalArgumentException If the client ID is null
   */
  public static void init(Context context, String clientId, String senderId, String trackingProfile) 
      throws IllegalArgumentException {
   // Passes null tags, so no tags are added when the device is registered.
   GeotriggerService.init(context, clientId, senderId, null, trackingProfile);
  }
  
  /**
   * Initializes the Geotrigger Service.
   * 
   * @param context         Android application context. Used to make calls to 
   * the GeotriggerService
   * @param clientId        The Geotrigger client ID
   * @param senderId        The Google Cloud Messaging project's sender ID. 
   * @param tags            Tags to be added to the device when it is first 
   * registered
   * @param trackingProfile One of the static tracking profiles displayed above. 
   * A call to GeotriggerService.setTrackingProfile 
   * can be used to change the tracking profile later.
   * 
   * @throws IllegalArgumentException If the client ID is null
   */
  public static void init(Context context, String clientId, String senderId, String[] tags,
      String trackingProfile) throws IllegalArgumentException {
    // Only the client ID is checked here. A null sender ID disables push, and the tracking profile
    // is not validated, unlike in setTrackingProfile.
    if (TextUtils.isEmpty(clientId)) {
      String msg = "Unable to start GeotriggerService. Client ID cannot be empty.";
      GTLog.logError("GeotriggerService", msg);
      throw new IllegalArgumentException(msg);
    }
    
    final Intent intent = new Intent(context, GeotriggerService.class);
    intent.putExtra("com.esri.extra.CLIENT_ID", clientId);
    intent.putExtra("com.esri.extra.GCM_SENDER_ID", senderId);
    if (tags != null) {
      intent.putExtra("com.esri.extra.TAGS", tags);  
    }
    intent.putExtra("com.esri.android.geotrigger.extra.TRACKING_PROFILE", 
        trackingProfile);
    // The intent has no action, which handleIntent treats as initialization.
    context.startService(intent);
  }
  
  /**
   * Forces an on-demand location update.
   * 
   * @param context  Android application context. Used to make calls to the
   * GeotriggerService
   */
  public static void requestOnDemandUpdate(Context context) {
    final Intent intent = new Intent(context, GeotriggerService.class);
    intent.setAction(ACTION_REQUEST_ON_DEMAND_LOCATION);
    context.startService(intent);
  }
  
  /**
   * Sets the tracking profile of the Geotrigger Service. To set the default tracking
   * profile for the GeotriggerService, call the 
   * <code>GeotriggerService.init</code> method.
   * 
   * @param context         Android application context. Used to make calls to the
   * GeotriggerService
   * @param trackingProfile One of the tracking profiles specified above
   */
  public static void setTrackingProfile(Context context, String trackingProfile) {    
    if (TextUtils.isEmpty(trackingProfile)) {
      GTLog.logWarning("GeotriggerService", 
          "Cannot set tracking profile to null/empty.");
      return;
    }
    
    final Intent intent = new Intent(context, GeotriggerService.class);
    intent.setAction("com.esri.android.geotrigger.action.SET_TRACKING_PROFILE");
    
    // Validate the tracking profile
    trackingProfile = trackingProfile.toLowerCase();
    
    // Compared after lowercasing, so "FINE" is accepted as "fine". These literals must match the
    // TRACKING_PROFILE_ constants.
    boolean validProfile = trackingProfile.equals("off") 
        || trackingProfile.equals("rough") 
        || trackingProfile.equals("adaptive") 
        || trackingProfile.equals("fine");
    
    if (validProfile) {      
      intent.putExtra("com.esri.android.geotrigger.extra.TRACKING_PROFILE", 
          trackingProfile);
      context.startService(intent);
    } else {      
      GTLog.logWarning("GeotriggerService", 
          String.format("Tracking profile '%s' is not valid.", 
              trackingProfile));
    }
  }
  
  /**
   * Gets the current tracking profile. 
   * 
   * @param context  Android application context. Used to make calls to the
   * GeotriggerService
   * @return  one of the tracking profiles specified above
   */
  public static String getTrackingProfile(Context context) {
    return GeotriggerSharedPreferences.getTrackingProfile(context);
  }
  
  /**
   * Gets the device default tag.
   * @param context  Android application context. Used to make calls to the
   * GeotriggerService
   * @return the device default tag (device:<DEVICE_ID>), or null if the device 
   * ID has not yet been saved
   */
  public static String getDeviceDefaultTag(Context context) {
    String deviceDefaultTag = null;
    String deviceId = GeotriggerSharedPreferences.getDeviceId(context);
    if (!TextUtils.isEmpty(deviceId)) {
      deviceDefaultTag = String.format("device:%s", deviceId);
    }
    
    return deviceDefaultTag;
  }
  
  /**
   * Stops the GeotriggerService and prevents it from being restarted by 
   * Android.
   * 
   * @param context  Android application context. Used to make calls to the
   * GeotriggerService
   */
  public static void stop(Context context) {
    final Intent intent = new Intent(context, GeotriggerService.class);
    // Sent through a start call so the running service sets stopRequested before stopping itself.
    intent.setAction("com.esri.android.geotrigger.action.HARD_STOP");
    context.startService(intent);
  }
  
  /**
   * Gets the device ID used to register with the Geotrigger Service.
   * @param context  Android application context. Used to make calls to the
   * GeotriggerService
   * @return  the saved device ID
   */
  public static String getDeviceId(Context context) {
    return GeotriggerSharedPreferences.getDeviceId(context);
  }
  
  /**
   * Sets the icon that is displayed in the push notification's status bar. 
   * 
   * @param context  Android application context. Used to make calls to the
   * GeotriggerService
   * @param iconName Android drawable icon name
   * 
   * @return  whether the icon was set
   */
  public static boolean setPushIcon(Context context, String iconName) {
    return GeotriggerSharedPreferences.setPushIcon(context, iconName);
  }
  
  /**
   * Gets the icon that is displayed in the push message's status bar.
   * 
   * @param context  Android application context. Used to make calls to the
   * GeotriggerService
   */
  public static String getPushIcon(Context context) {
    return GeotriggerSharedPreferences.getPushIcon(context);
  }
  
  /**
   * Sets the sound played by Android when a push message is received. 
   * 
   * @param context  Android application context. Used to make calls to the
   * GeotriggerService
   * @param soundName  Android raw resource sound name
   * 
   * @return  whether the sound was set
   */
  public static boolean setPushSound(Context context, String soundName) {
    return GeotriggerSharedPreferences.setPushSound(context, soundName);
  }
  
  /**
   * Gets the sound played when a push message is received.
   * 
   * @param context  Android application context. Used to make calls to the
   * GeotriggerService
   */
  public static String getPushSound(Context context) {
    return GeotriggerSharedPreferences.getPushSound(context);
  }
  
  /**
   * Enables or disables the internal handling of incoming push messages.
   * 
   * @param context  Android application context. Used to make calls to the
   * GeotriggerService
   * @param enabled  true to enabled push notification handling, false otherwise
   */
  public static void setPushNotificationHandlingEnabled(Context context, boolean enabled) {
    if (enabled) {
      GeotriggerSharedPreferences.enablePushNotificationHandling(context);
    } else {
      GeotriggerSharedPreferences.disablePushNotificationHandling(context);
    }
  }
  
  /**
   * Returns whether or not the push notification handling is enabled.
   * 
   * @param context  Android application context. Used to make calls to the
   * GeotriggerService
   * 
   * @return  true if push notification handling is enabled, false otherwise
   */
  public static boolean isPushNotificationHandlingEnabled(Context context) {
    return GeotriggerSharedPreferences.isPushNotificationHandlingEnabled(context);
  }
  
  /**
   * Whether or not to vibrate the device when a push message is received. 
   * 
   * @param context  Android application context. Used to make calls to the
   * GeotriggerService
   * @param enabled  true to enable device vibration on push, false otherwise
   */
  public static void setVibrationEnabled(Context context, boolean enabled) {
    if (enabled) {
      GeotriggerSharedPreferences.enableVibration(context);
    } else {
      GeotriggerSharedPreferences.disableVibration(context);
    }
  };
  
  /**
   * Returns whether or not the device is set to vibrate on push reception.
   * 
   * @param context  Android application context. Used to make calls to the
   * GeotriggerService
   */
  public static boolean isVibrationEnabled(Context context) {
    return GeotriggerSharedPreferences.shouldVibrate(context);
  }
  
  /**
   * Whether or not the GeotriggerService can fall back to legacy tracking mode.
   * 
   * @param context  Android application context. Used to make calls to the
   * GeotriggerService
   * @param allow  true to allow the legacy tracking mode fallback, 
   * false otherwise
   */
  public static void setLegacyTrackingModeFallbackEnabled(Context context, 
      boolean allow) {
    GeotriggerSharedPreferences.setLegacyTrackerFallbackAllowed(context, allow);
  }
  
  /**
   * Returns whether or not the {@link GeotriggerService} can fall back to legacy 
   * location tracking.
   * 
   * @param context  Android application context. Used to make calls to the
   * GeotriggerService
   * @return  TRUE if and only if legacy tracking mode can be used as a fallback
   */
  public static boolean isLegacyTrackingModeFallbackEnabled(Context context) {
    return GeotriggerSharedPreferences.isLegacyTrackerFallbackAllowed(context);
  }
  
  /**
   * Enables or disables certificate pinning for the {@link GeotriggerService}.
   * 
   * @param context  Android application context. Used to make calls to the
   * GeotriggerService
   * @param enable   true to enable certificate pinning, false otherwise
   */
  public static void setSslCertPinningEnabled(Context context, boolean enable) {
    GeotriggerSharedPreferences.setSslCertPinningEnabled(context, enable);
  }
  
  /**
   * Returns TRUE if the certificate pinning is enabled in the {@link GeotriggerService}.
   * 
   * @param context  Android application context. Used to make calls to the
   * GeotriggerService
   * @return TRUE if SSL certificate pinning is enabled, false otherwise
   */
  public static boolean isSslCertPinningEnabled(Context context) {
    return GeotriggerSharedPreferences.isSslCertPinningEnabled(context);
  }
  
  /**
   * Sets the desired logging level.
   * 
   * @param level The desired log level.
   */
  public static void setLoggingLevel(int level) {
    GTLog.setLogLevel(level);
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    
    // The tracker and alarm manager are created before any intent is handled, and handleIntent
    // relies on them.
    tracker = GeotriggerUtils.getTracker(this, GeotriggerService.class);
    alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
    
    // Register an intent filter to listen for low battery warnings 
    // from Android
    batteryReceiver = new BatteryReceiver();
    IntentFilter batteryIntentFilter = new IntentFilter();
    batteryIntentFilter.addAction(Intent.ACTION_BATTERY_LOW);
    batteryIntentFilter.addAction(Intent.ACTION_BATTERY_OKAY);
    
    // Register the receiver
    registerReceiver(batteryReceiver, batteryIntentFilter);
  }
  
  @Override
  public void onDestroy() {
    super.onDestroy();
    
    // Upload any unsent locations to the server before shutting down
    if (GeotriggerSharedPreferences.isDeviceSaved(this)) {
      // Uploads only when a device is saved, since the upload needs a registered device.
      uploadLocations();
    }
    
    if (tracker != null) {
      tracker.halt();
    }
    if (tagsReceiver != null) {
      unregisterReceiver(tagsReceiver);
    }
    if (batteryReceiver != null) {
      unregisterReceiver(batteryReceiver);
    }
    
    // Restart the service if it was closed by the OS and not by the SDK itself
    if (!stopRequested && tracker != null) {
      String profile = tracker.getProfile();
      // No restart is scheduled for an off or empty profile.
      if (!TextUtils.isEmpty(profile) && !"off".equals(profile)) {
        Intent i = new Intent(this, GeotriggerService.class);
        i.setAction("com.esri.android.geotrigger.action.SET_TRACKING_PROFILE");
        i.putExtra("com.esri.android.geotrigger.extra.TRACKING_PROFILE", 
            profile);
        
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier restart intent of this
        // kind.
        PendingIntent pendingIntent = PendingIntent.getService(this, 
            0, i, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, 
            SystemClock.elapsedRealtime() + 6000L, pendingIntent);
      }
    }
  }
  
  @Override
  public IBinder onBind(Intent intent) {
    // Binding also delivers the intent, so binding with these actions behaves like a start call.
    handleIntent(intent);
    
    // We don't provide binding, so return a temporary Binder
    return new Binder();
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {    
    super.onStartCommand(intent, flags, startId);
    handleIntent(intent);

    // Sticky, so Android restarts the service with a null intent if it kills the process.
    return START_STICKY;
  }
  
  private void handleIntent(Intent intent) {
    // A null intent restarts the service from saved settings instead of initializing.
    if (intent == null) {
      restartFromStoredSettings();
      return;
    }
    
    String action = intent.getAction();
    // An intent without an action is an init request from init().
    if (TextUtils.isEmpty(action)) {
      initializeFromIntent(intent);
    } else if ("com.esri.android.geotrigger.action.HARD_STOP".equals(action)) {
      // Stop all activity and destroy the service!
      stopRequested = true;
      // stopRequested is set first so onDestroy does not schedule a restart. The off profile is
      // also saved when the tracker accepts it, so a later restart from stored settings stays off.
      setTrackingProfileInternal(TRACKING_PROFILE_OFF);      
      stopSelf();
    } else if (ACTION_REQUEST_ON_DEMAND_LOCATION.equals(action)) {
      requestOnDemandLocation();
    } else if ("com.esri.android.geotrigger.action.UPLOAD_INTERVAL_REACHED".equals(action)) {
      uploadLocations();
    } else if ("com.esri.android.geotrigger.action.SET_TRACKING_PROFILE".equals(action)) {
      setTrackingProfileInternal(intent.getStringExtra("com.esri.android.geotrigger.extra.TRACKING_PROFILE"));
    } else if ("com.esri.android.geotrigger.action.SEND_PUSH_TOKEN".equals(action)) {
      sendPushToken(intent.getStringExtra("com.esri.android.geotrigger.extra.GCM_TOKEN"));
    } else if ("com.esri.android.geotrigger.action.RETRY_GCM_REGISTER".equals(action)) {
      retryGcmRegister(intent.getBooleanExtra("com.esri.android.geotrigger.action.USE_LEGACY_GCM", false));
    }
  }
  
  /**
   * Restart the Geotrigger Service using the last saved settings
   */
  private void restartFromStoredSettings() {
    // Restarts only when both a profile and a client ID were saved. The sender ID may be null, and
    // tags are not restored.
    String profile = GeotriggerSharedPreferences.getTrackingProfile(this);
    String cid = GeotriggerSharedPreferences.getClientId(this);
    String sid = GeotriggerSharedPreferences.getSenderId(this);
    
    if (profile != null && cid != null) {
      init(this, cid, sid, profile);
    }
  }
  
  /**
   * Request a location update from the current tracker
   */
  private void requestOnDemandLocation() {
    if (tracker != null) {
      tracker.makeOnDemandRequest();
    } else {
      GTLog.logDebug("GeotriggerService", 
          "Unable to make an on demand location request at this time. Try again later.");
    }
  }
  
  private void uploadLocations() {
    uploadLocationsWithRetry(0);
  }
  
  private void uploadLocationsWithRetry(final int attempt) {
    // Only one pass runs at a time. A request arriving meanwhile is marked pending instead.
    if (!uploadInProgress) {
      uploadPending = false;
      uploadInProgress = true;
      
      final Handler handler = new Handler(getMainLooper());
      GeotriggerUtils.nextUpload(this, new GeotriggerUtils.UploadListener() {
        @Override
        public void onUploadReady(JSONObject batch, 
            ArrayList<String> usedLocations, int inQueue) {
          // The queue count and the batch's location IDs travel with the listener. It uses them to
          // decide on a follow-up pass and to remove exactly the uploaded entries.
          LocationUploadListener listener = new LocationUploadListener(tracker, 
              inQueue, usedLocations, handler, attempt);
          GeotriggerApiClient.runRequest(GeotriggerService.this, 
              "location/update", batch, listener);
        }
        
        @Override
        public void nothingToUpload() {
          // Nothing to send, so the flag is cleared and the next request can start.
          uploadInProgress = false;
        }
      });
    } else {
      uploadPending = true;
      GTLog.logVerbose("GeotriggerService", 
          "Attempted to upload locations, but upload was already in progress.");
    }
  }
  
  /**
   * Set the tracking profile internally.
   * @param profile
   */
  private void setTrackingProfileInternal(final String profile) {
    // Saved and broadcast only when the tracker accepts the profile, or already runs it while
    // tracking is paused for low battery (off). A rejected or null profile changes nothing here.
    if (tracker != null 
        && (tracker.configureForProfile(profile)
            || profile != null && !profile.equals(trackingProfile) && profile.equals(tracker.getProfile()))) {
      final String oldProfile = trackingProfile;
      trackingProfile = profile;
      GeotriggerSharedPreferences.saveTrackingProfile(this, trackingProfile);
      
      // Broadcast the change to any listeners
      Bundle data = new Bundle();
      data.putString("com.esri.android.geotrigger.extra.OLD_PROFILE", oldProfile);
      data.putString("com.esri.android.geotrigger.extra.NEW_PROFILE", trackingProfile);
      GeotriggerUtils.sendScopedBroadcast(this, 
          "com.esri.android.geotrigger.action.TRACKING_PROFILE_CHANGED", data);
    }
  }
  
  /**
   * Send the push token to the server if the saved device is valid.
   * 
   * @param token  the push token to send to the server
   */
  private void sendPushToken(final String token) {
    PortalDevice device = GeotriggerSharedPreferences.loadDevice(this);
    // The push token is sent only for a saved, valid device; otherwise it is dropped.
    if (device != null 
        && device.hasValidCredentials()) {
      device.updatePushToken(token);
    }
  }
  
  private void retryGcmRegister(boolean useLegacy) {
    PortalDevice device = GeotriggerSharedPreferences.loadDevice(this);
    if (device != null && device.hasValidCredentials()) {
      final String senderId = GeotriggerSharedPreferences.getSenderId(this);
      if (!TextUtils.isEmpty(senderId)) {
        if (useLegacy) {
          GTLog.logVerbose("GeotriggerService", 
              "Attempting to register for GCM in legacy mode.");
          GcmRegistrar.checkDevice(this);
          GcmRegistrar.checkManifest(this);
          
          // The legacy path registers only when no registration ID is stored yet.
          if (TextUtils.isEmpty(GcmRegistrar.getRegistrationId(this))) {
            GcmRegistrar.register(this, senderId);
          } else {
            GTLog.logVerbose("GeotriggerService", 
                "Legacy GCM registration requested, but device was already registered.");
          }
        } else {
          final PortalDevice deviceTmp = device;
          // The back-off grows with retryCount as (2^n − 1) / 2 seconds, so n = 1, 2, 3 give 0.5
          // s, 1.5 s and 3.5 s.
          double e = Math.pow(2, retryCount) - 1;
          double delaySeconds = e / 2.0;
          
          new Handler().postDelayed(new Runnable() {
            
            @Override
            public void run() {
              deviceTmp.registerWithGcm(senderId);
              // Incremented only after the attempt runs, so retries requested before it fires get
              // the same delay. Nothing here resets it.
              retryCount++;
            }
          }, Math.round(delaySeconds * 1000));
        }
      }
    }
  }
  
  /**
   * Initialize the Geotrigger Service
   * @param intent
   */
  private void initializeFromIntent(Intent intent) {    
    String cid = intent.getStringExtra("com.esri.extra.CLIENT_ID");
    if (TextUtils.isEmpty(cid)) {
      GTLog.logError("GeotriggerService", 
          "Unable to start the GeotriggerService. Client ID is null.");
      stopSelf();
      return;
    }
    
    String sid = intent.getStringExtra("com.esri.extra.GCM_SENDER_ID");
    boolean pushEnabled = false;
    if (!TextUtils.isEmpty(sid)) {
      pushEnabled = true;
    }
    
    // Grab the tags if they're available so they can be applied later
    tags = intent.getStringArrayExtra("com.esri.extra.TAGS");
    initialProfile = intent.getStringExtra(
        "com.esri.android.geotrigger.extra.TRACKING_PROFILE");
    
    // Save the Android ID to check to see if they are actually unique
    String curAndroidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    
    // A saved device is reused only when it was registered for this same client ID; otherwise a
    // new device is registered.
    PortalDevice device = GeotriggerSharedPreferences.loadDevice(this);
    if (device != null && cid.equals(device.getClientId())) {
      if (!pushEnabled) {
        // No sender ID in this intent, so fall back to the saved one.
        sid = GeotriggerSharedPreferences.getSenderId(this);
        pushEnabled = !TextUtils.isEmpty(sid);
      }
        
      // Android IDs can be unstable, check to see if we already have one saved
      boolean savedAndroidIdIsCurrent = TextUtils.isEmpty(curAndroidId) 
          || curAndroidId.equals(GeotriggerSharedPreferences.getAndroidId(this));
      
      String pushToken = GeotriggerSharedPreferences.getPushToken(this);
      // Re-register for push when there is no token or the Android ID changed, but only if a
      // sender ID is known. Otherwise, resend a saved token whose last update did not succeed.
      if ((TextUtils.isEmpty(pushToken) || !savedAndroidIdIsCurrent) && pushEnabled) {
        GeotriggerSharedPreferences.setAndroidId(this, curAndroidId);
        
        // Register for push notifications again!
        device.registerWithGcm(sid);
      } else if (!TextUtils.isEmpty(pushToken) 
          && !GeotriggerSharedPreferences.getPushTokenUpdateSuccess(this)) {
        device.updatePushToken(pushToken);
      }
      
      // The device already exists, so READY is broadcast and the profile is applied right away
      // rather than through TagsReadyReceiver.
      GeotriggerUtils.sendScopedBroadcast(this, "com.esri.android.geotrigger.action.READY");
      setTrackingProfileInternal(initialProfile);
    } else {
      // Register a new device; tags and the tracking profile are applied once it is ready
      if (tagsReceiver != null) {
        unregisterReceiver(tagsReceiver);
      }
      tagsReceiver = new TagsReadyReceiver();
      IntentFilter readyFilter = new IntentFilter("com.esri.android.geotrigger.action.READY");
      // Kept in tagsReceiver so onDestroy can unregister it if READY never arrives.
      registerReceiver(tagsReceiver, readyFilter);
      
      // The Android ID is stored before registration so a later init can detect a change.
      GeotriggerSharedPreferences.setAndroidId(this, curAndroidId);
      new PortalDevice(cid, sid, this);
    }
    
    if (!pushEnabled) {
      GTLog.logWarning("GeotriggerService", 
          "Unable to register for push messaging. Please provide a GCM sender ID in the init command.");
    }
  }
  
  private class TagsReadyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Acts only on READY and then unregisters itself, so tags are sent at most once.
      if (!TextUtils.isEmpty(action) 
          && action.equals("com.esri.android.geotrigger.action.READY")) {
        // Add any tags that may have been provided
        if (tags != null) {
          JSONObject tagsObj = new JSONObject();
          try {
            JSONArray jsonTags = new JSONArray();
            
            for (String tag : tags) {
              jsonTags.put(tag);
            }
            
            tagsObj.put("addTags", jsonTags);
          } catch (JSONException e) {
            GTLog.logError("GeotriggerService", 
                "Invalid initial tags provided in call to init.", e);
          }
          
          GeotriggerApiClient.runRequest(context, "device/update",
              tagsObj, new GeotriggerApiListener() {
            @Override
            public void onSuccess(JSONObject response) {
              GTLog.logDebug("GeotriggerService", 
                  "Tags were successfully applied to the device.");
            }
            
            @Override
            public void onFailure(Throwable error) {
              GTLog.logError("GeotriggerService", 
                  "Tags could not be applied to the device due to an error:", 
                  error);
            }
          });
        }
        
        // Forward any tracking profile changes to the application
        setTrackingProfileInternal(initialProfile);
        
        // Unregister the receiver
        context.unregisterReceiver(this);
        // Cleared so onDestroy does not unregister it again, which Android rejects with an
        // exception.
        tagsReceiver = null;
      }
    }
  }
  
  private class LocationUploadListener implements GeotriggerApiListener {
    private int remainingLocations;
    private int locationCount;
    private ArrayList<String> locations;
    private Tracker tracker;
    private Handler handler;
    private final int attempt;

    public LocationUploadListener(Tracker tracker, int remainingLocations,
        ArrayList<String> locations, Handler handler, int attempt) {
      this.tracker = tracker;
      this.remainingLocations = remainingLocations;
      // Counted now, because this list is the set removed from the queue on success.
      this.locationCount = locations.size();
      this.locations = locations;
      this.handler = handler;
      this.attempt = attempt;
    }
    
    @Override
    public void onSuccess(JSONObject response) {
      // Cleared first so the follow-up uploadLocations call below can start a new pass.
      uploadInProgress = false;
      String tag = "OnUploadLocationQueueListener";
      GTLog.logDebug(tag, 
          String.format("Sent %d location fixes successfully!", locationCount));
      // Locations leave the queue only after a successful upload. On failure they stay queued for
      // the retry.
      GeotriggerUtils.removeLocationFixesFromQueue(GeotriggerService.this, locations);

      // Update the tracking profile or the most sensitive geofence
      // radius/adaptive threshold, if applicable
      if (response != null) {
        // The server may switch the tracking profile. This goes through the same accept, save and
        // broadcast path as a local change.
        if (response.has("trackingProfile")) {
          setTrackingProfileInternal(response.optString("trackingProfile"));
        }
        
        if (tracker != null 
            && "adaptive".equals(tracker.getProfile())) {
          tracker.setAdaptiveInterval(response);
        }
      }

      // Broadcast the location upload success
      Bundle bundle = new Bundle();
      bundle.putInt("com.esri.android.geotrigger.extra.COUNT", locationCount);
      GeotriggerUtils.sendScopedBroadcast(GeotriggerService.this, "com.esri.android.geotrigger.action.LOCATION_UPLOADED", bundle);

      // Re-run the upload task if the queue is not yet empty or another 
      // upload was requested meanwhile
      if (remainingLocations - locationCount > 0 
          || uploadPending) {
        uploadPending = false;
        uploadLocations();
      }
    }
    
    @Override
    public void onFailure(Throwable error) {
      // Cleared so the delayed retry is not treated as a concurrent upload.
      uploadInProgress = false;
      String tag = "OnUploadLocationQueueListener";
      GTLog.logError(tag, 
          "Failed to upload queued locations to Geotrigger API!", error);
      
      // The delay is (2^attempt − 1) / 2 seconds, so attempts 0 to 5 wait 0, 0.5, 1.5, 3.5, 7.5
      // and 15.5 s. A failure at attempt 6 broadcasts SEND_UPDATES_FAIL, which makes up to seven
      // tries per pass.
      if (attempt < 6) {
        double e = Math.pow(2, attempt) - 1;
        double delaySeconds = e / 2.0;
        
        // Posted on the main-looper handler created in uploadLocationsWithRetry.
        handler.postDelayed(new Runnable() {
  
          @Override
          public void run() {
            uploadLocationsWithRetry(attempt + 1);
          }
        }, Math.round(delaySeconds * 1000));
      } else {
        reportUploadFailure();
      }
    }
    
    private void reportUploadFailure() {
      GeotriggerUtils.sendScopedBroadcast(GeotriggerService.this, "com.esri.android.geotrigger.action.SEND_UPDATES_FAIL");
    }
  }
  
  /**
   * Pauses and resumes the tracker directly, bypassing setTrackingProfileInternal. The saved
   * profile, trackingProfile and the change broadcast are left untouched.
   */
  private class BatteryReceiver extends BroadcastReceiver {
    private String savedProfile;
    
    @Override
    public void onReceive(Context context, Intent intent) {        
      String action = intent.getAction();
      if (Intent.ACTION_BATTERY_LOW.equals(action)) {
        if (tracker != null) {
          GTLog.logInfo("GeotriggerService", "Low battery! Pausing tracking.");
          // Remembered so BATTERY_OKAY knows a LOW came first. An OKAY without a prior LOW does nothing.
          savedProfile = tracker.getProfile();
          tracker.configureForProfile(TRACKING_PROFILE_OFF);
        }
      } else if (Intent.ACTION_BATTERY_OKAY.equals(action)) {
        if (tracker != null && savedProfile != null) {
          GTLog.logInfo("GeotriggerService", "Battery OK! Resuming tracking.");
          tracker.configureForProfile(trackingProfile);
        }
      }
    } 
  };
}
