/*
 * Receives GCM registration and message broadcasts and passes their effects on. A registration
 * result is stored through GeotriggerSharedPreferences and then forwarded to GeotriggerService as
 * a SEND_PUSH_TOKEN intent; an unavailable-service error asks the service to retry registration.
 * An incoming message can switch the service's tracking profile. It is also re-broadcast inside
 * the app's own package with all its extras. When enabled in the preferences, it is shown as a
 * notification built by the nested PushNotification.Builder, and subclasses can override
 * handlePushNotification to change that display.
 */
package com.esri.android.geotrigger;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.esri.android.geotrigger.internal.GeotriggerSharedPreferences;

/**
 * A BroadcastReceiver for handling incoming Push messages.
 */
public class MessageReceiver extends BroadcastReceiver {
	/**
	 * These are the action names of the GCM broadcasts; onReceive ignores any other action.
	 */
	private static final String ACTION_C2DM_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String ACTION_C2DM_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private static final String EXTRA_REGISTRATION_ID = "registration_id";
	private static final String EXTRA_UNREGISTERED = "unregistered";
	private static final String EXTRA_ERROR = "error";

	/**
	 * {"text": "sweet", "url": "http://site.example", "sound": "chime.aiff", "badge": "ic_launcher", "profile": "fine"}
	 */
	public static final String EXTRA_DATA = "com.esri.android.geotrigger.extra.DATA";

	/**
	 * This is the action of the in-app broadcast sent for each received message; listeners find
	 * the message extras as a Bundle under EXTRA_DATA.
	 */
	public static final String ACTION_PUSH_MESSAGE_RECEIVED = "com.esri.android.geotrigger.action.PUSH_MESSAGE_RECEIVED";

	private static final String DATA = "data";
	private static final String DATA_BADGE = "badge";
	private static final String DATA_PROFILE = "profile";
	private static final String DATA_SOUND = "sound";
	private static final String DATA_TEXT = "text";
	private static final String DATA_URL = "url";

	/**
	 * Every push notification uses this one id, so a new message replaces the notification still
	 * shown.
	 */
	private static final int PUSH_NOTIFICATION_ID = 12111;

	private static final String TAG = "MessageReceiver";

	/**
	 * Each constant name must equal the error string from GCM exactly, because onReceive looks the
	 * constants up with valueOf.
	 */
	private static enum GCMError {
		SERVICE_NOT_AVAILABLE,
		ACCOUNT_MISSING,
		AUTHENTICATION_FAILED,
		TOO_MANY_REGISTRATIONS,
		INVALID_SENDER,
		PHONE_REGISTRATION_ERROR
	}

	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// In a registration result, an error takes precedence over an unregistered flag, which
		// takes precedence over a new id; if all three are empty, nothing happens.
		if(ACTION_C2DM_REGISTRATION.equals(action)) {
			String registration = intent.getStringExtra(EXTRA_REGISTRATION_ID);
			String unregistered = intent.getStringExtra(EXTRA_UNREGISTERED);
			String error = intent.getStringExtra(EXTRA_ERROR);
			if(!TextUtils.isEmpty(error)) {
				try {
					// An error string that matches no constant makes valueOf throw, so it is only
					// logged.
					onError(context, GCMError.valueOf(error));
				} catch(IllegalArgumentException e) {
					Log.w(TAG, String.format("GCM error: %s!", error));
				}
			} else if(!TextUtils.isEmpty(unregistered)) {
				onUnregistered(context);
			} else if(!TextUtils.isEmpty(registration)) {
				onRegistered(context, registration);
			}
		} else if(ACTION_C2DM_RECEIVE.equals(action)) {
			onMessageReceived(context, intent);
		}
	}

	private void onRegistered(Context context, String registration) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		if(preferences != null) {
			// The token goes to GeotriggerService only if saving it succeeded, so the service and
			// the saved preference stay in step. As it is stored here first, only the cleared
			// sent flag tells the service that the token has still to reach the device record.
			GeotriggerSharedPreferences.setPushTokenUpdateSuccess(context, false);
			// When saving fails, nothing is sent and the sent flag stays cleared.
			if(GeotriggerSharedPreferences.setPushToken(context, registration)) {
				Log.i(TAG, "Successfully registered for push messaging.");

				// Send push token to the Geotrigger Service.
				Intent intent = new Intent(context, GeotriggerService.class);
				intent.setAction("com.esri.android.geotrigger.action.SEND_PUSH_TOKEN");
				intent.putExtra("com.esri.android.geotrigger.extra.GCM_TOKEN", registration);
				context.startService(intent);
			}
		}
	}

	private void onUnregistered(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		if(preferences != null) {
			// An empty token is sent in place of the removed one; nothing is sent if the removal
			// fails.
			if(GeotriggerSharedPreferences.removePushToken(context)) {
				Log.i(TAG, "Successfully unregistered from push messaging.");

				// Send an empty push token to the Geotrigger Service.
				Intent intent = new Intent(context, GeotriggerService.class);
				intent.setAction("com.esri.android.geotrigger.action.SEND_PUSH_TOKEN");
				intent.putExtra("com.esri.android.geotrigger.extra.GCM_TOKEN", "");
				context.startService(intent);
			}
		}
	}

	private void onMessageReceived(Context context, Intent intent) {
		// Switch tracking profile (if commanded)
		String profile = intent.getStringExtra(DATA_PROFILE);
		// The match ignores case. "fine", "adaptive", "rough" and "off" map to the service's profiles. Any
		// other name still starts the service, but the intent has no profile extra.
		if(!TextUtils.isEmpty(profile)) {
			profile = profile.toLowerCase();
			try {
				Intent setProfileIntent = new Intent(context, GeotriggerService.class);
				setProfileIntent.setAction("com.esri.android.geotrigger.action.SET_TRACKING_PROFILE");
				if(profile.equals("fine")) {
					setProfileIntent.putExtra("com.esri.android.geotrigger.extra.TRACKING_PROFILE", GeotriggerService.TRACKING_PROFILE_FINE);
				} else if(profile.equals("adaptive")) {
					setProfileIntent.putExtra("com.esri.android.geotrigger.extra.TRACKING_PROFILE", GeotriggerService.TRACKING_PROFILE_ADAPTIVE);
				} else if(profile.equals("rough")) {
					setProfileIntent.putExtra("com.esri.android.geotrigger.extra.TRACKING_PROFILE", GeotriggerService.TRACKING_PROFILE_ROUGH);
				} else if(profile.equals("off")) {
					setProfileIntent.putExtra("com.esri.android.geotrigger.extra.TRACKING_PROFILE", GeotriggerService.TRACKING_PROFILE_OFF);
				}
				context.startService(setProfileIntent);
			} catch(IllegalArgumentException e) {
				Log.w(TAG, String.format("Failed to convert '%s' to a TrackingProfile!", profile));
			}
		}

		// Send out broadcast that GCM message received, so someone besides the GeotriggerService can
		// handle it. (activity, fragment, dynamic receiver)
		Intent broadcast = new Intent(ACTION_PUSH_MESSAGE_RECEIVED);
		// setPackage keeps the broadcast inside this app. The whole extras Bundle is passed on, so
		// receivers see every payload field, not only those read here.
		broadcast.setPackage(context.getPackageName());
		broadcast.putExtra(EXTRA_DATA, intent.getExtras());
		context.sendBroadcast(broadcast);

		// Push notification!
		handlePushNotification(context, intent.getStringExtra(DATA_TEXT), intent.getStringExtra(DATA_SOUND),
				intent.getStringExtra(DATA_BADGE), intent.getStringExtra(DATA_URL), intent.getStringExtra(DATA));
	}

	private void onError(Context context, GCMError error) {
		// Errors other than SERVICE_NOT_AVAILABLE are only logged.
		Log.w(TAG, String.format("GCM error: %s!", error));
		// GCM is unavailable for now: the service registers again after a growing delay.
		if(error == GCMError.SERVICE_NOT_AVAILABLE) {
			Intent intent = new Intent(context, GeotriggerService.class);
			intent.setAction("com.esri.android.geotrigger.action.RETRY_GCM_REGISTER");
			context.startService(intent);
		}
	}

	/**
	 * Runs only when push notification handling is enabled in the preferences. The icon always
	 * ends with a name, "ic_launcher" at worst. The sound has no last fallback, so it can stay
	 * empty, and setSound then keeps the system default sound.
	 */
	protected void handlePushNotification(Context context, String text, String sound, String badge, String url, String data) {
		if(GeotriggerSharedPreferences.isPushNotificationHandlingEnabled(context)) {
			// Determine notification cascade: payload -> default -> fallback.
			if(TextUtils.isEmpty(badge)) {
				badge = GeotriggerSharedPreferences.getPushIcon(context);
				if(TextUtils.isEmpty(badge)) {
					badge = "ic_launcher";
				}
			}
			if(TextUtils.isEmpty(sound)) {
				sound = GeotriggerSharedPreferences.getPushSound(context);
			}

			// Display notification
			PushNotification.Builder builder = new PushNotification.Builder(context);
			builder.setIcon(badge);
			builder.setText(text);
			builder.setLink(url);
			builder.setSound(sound);

			// Vibrate if user pref and if not in silent mode
			AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			// Vibration needs both the ringer mode to allow notification vibration and the app
			// preference; if either is false, the vibrate default is cleared.
			builder.setVibrate(am.shouldVibrate(AudioManager.VIBRATE_TYPE_NOTIFICATION)
					&& GeotriggerSharedPreferences.shouldVibrate(context));

			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify(PUSH_NOTIFICATION_ID, builder.getNotification());
		}
	}

	private static class PushNotification {
		/**
		 * The setters may be called in any order, but getNotification must come last. It fills in
		 * a missing title, ticker and tap intent before applying the text.
		 */
		public static class Builder {
			private final Context mContext;
			private final Notification mNotification;

			private PendingIntent mPendingIntent;
			private String mTitle;
			private String mText;
			private String mLink;

			public Builder(Context context) {
				mContext = context;
				mNotification = new Notification();
				mNotification.when = System.currentTimeMillis();
				// DEFAULT_ALL starts with the default sound, vibration and lights, and setSound
				// and setVibrate later clear single bits from it. Auto-cancel removes the
				// notification when it is tapped.
				mNotification.defaults |= Notification.DEFAULT_ALL;
				mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
				mNotification.audioStreamType = -1; // Use the default audio stream.
			}

			public Builder setTitle(String title) {
				mTitle = title;
				return this;
			}

			public Builder setText(String text) {
				mText = text;
				return this;
			}

			public Builder setLink(String link) {
				mLink = link;
				return this;
			}

			/**
			 * @param soundFile filename (e.g. "ding.mp3", or "ding.ogg")
			 */
			public Builder setSound(String soundFile) {
				mNotification.sound = Uri.parse(String.format("file:///sdcard/media/audio/notifications/%s", soundFile));
				if(!TextUtils.isEmpty(soundFile)) {
					mNotification.defaults &= ~Notification.DEFAULT_SOUND;
				}
				return this;
			}

			public Builder setVibrate(boolean shouldVibrate) {
				if(shouldVibrate) {
					mNotification.defaults |= Notification.DEFAULT_VIBRATE;
				} else {
					mNotification.defaults &= ~Notification.DEFAULT_VIBRATE;
				}
				return this;
			}

			@SuppressLint("NewApi")
			public Builder setTickerText(String text) {
				mNotification.tickerText = text;
				return this;
			}

			/**
			 * @param iconName name of a drawable resource (e.g. "ic_ticker")
			 */
			public Builder setIcon(String iconName) {
				Resources resources = mContext.getResources();
				// getIdentifier returns 0 when the package has no drawable of that name; the
				// warning is logged, but 0 is still stored as the icon.
				int iconId = resources.getIdentifier(iconName, "drawable", mContext.getPackageName());
				if(iconId == 0) {
					Log.w(
							TAG,
							"No notification icon. Add images to res/drawable, "
									+ "and set icon with GeotriggerService.setDefaultNotificationIcon().");
				}
				mNotification.icon = iconId;
				return this;
			}

			public Builder setPendingIntent(PendingIntent pendingIntent) {
				mPendingIntent = pendingIntent;
				return this;
			}

			@SuppressWarnings("deprecation")
			public Notification getNotification() {
				// Use defaults if none set.
				if(TextUtils.isEmpty(mTitle)) {
					setTitle(getDefaultTitle());
				}
				// The title is settled first because the ticker text copies it.
				if(TextUtils.isEmpty(mNotification.tickerText)) {
					setTickerText(mTitle);
				}
				if(mPendingIntent == null) {
					setPendingIntent(getDefaultPendingIntent());
				}

				// setLatestEventInfo writes the title, text and tap intent into the notification;
				// each call returns the same Notification object.
				mNotification.setLatestEventInfo(mContext, mTitle, mText, mPendingIntent);
				return mNotification;
			}

			private String getDefaultTitle() {
				PackageManager pm = mContext.getPackageManager();
				ApplicationInfo appInfo = mContext.getApplicationInfo();
				return appInfo.loadLabel(pm).toString();
			}

			private PendingIntent getDefaultPendingIntent() {
				Intent intent = new Intent();
				// Without a link, the tap intent is empty. With a link, tapping views the URL in a
				// new task and clears activities above an existing match.
				if(!TextUtils.isEmpty(mLink)) {
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mLink));
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				// Request code 0 with FLAG_UPDATE_CURRENT means a matching existing PendingIntent
				// is reused with its extras updated, rather than a new one being created.
				return PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			}
		}
	}
}
