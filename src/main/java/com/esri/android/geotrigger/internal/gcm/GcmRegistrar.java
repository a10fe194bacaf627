package com.esri.android.geotrigger.internal.gcm;

import android.content.Context;
import android.content.Intent;

import com.esri.android.geotrigger.internal.GeotriggerSharedPreferences;
import com.esri.android.geotrigger.internal.PortalDevice;
import com.esri.android.geotrigger.internal.util.GTLog;

/**
 * Registration with Google Cloud Messaging through the REGISTER intent, used by the 
 * GeotriggerService when it retries push registration in legacy mode.
 */
public final class GcmRegistrar {
  private static final String TAG = "GcmRegistrar";
  
  private GcmRegistrar() {}
  
  /**
   * Logs a warning when no service on the device answers GCM registration requests.
   */
  public static void checkDevice(Context context) {
    Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
    if (context.getPackageManager().queryIntentServices(intent, 0).isEmpty()) {
      GTLog.logWarning(TAG, "This device has no service that answers GCM registration requests.");
    }
  }
  
  /**
   * Logs a warning when the application declares no receiver for GCM registration results.
   */
  public static void checkManifest(Context context) {
    Intent intent = new Intent("com.google.android.c2dm.intent.REGISTRATION");
    intent.setPackage(context.getPackageName());
    if (context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty()) {
      GTLog.logWarning(TAG, 
          "No receiver for GCM registration results is declared in AndroidManifest.xml.");
    }
  }
  
  /**
   * @return the saved GCM registration ID (push token), or null if none is saved
   */
  public static String getRegistrationId(Context context) {
    return GeotriggerSharedPreferences.getPushToken(context);
  }
  
  /**
   * Sends the GCM REGISTER intent for the saved device.
   */
  public static void register(Context context, String senderId) {
    PortalDevice device = GeotriggerSharedPreferences.loadDevice(context);
    if (device != null) {
      device.registerWithGcm(senderId);
    }
  }
}
