/*
 * Checks a push message end to end. Gcm.deliver hands over a bundle with text and a profile name,
 * the test waits for the service's tracking profile to change, and it then inspects the broadcast
 * sent to the host app and the posted notification. The push sound is set before delivery so that
 * the notification can pick it up.
 */
package com.esri.android.geotrigger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import host.AndroidHost;
import host.Gcm;
import host.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** A push message switches the service's tracking profile and reaches the host app. */
@RunWith(HostRunner.class)
public class MessageReceiverTest {

    @Test
    public void pushMessageSwitchesProfileAndIsBroadcast() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Set before the message arrives, since the notification takes its sound from this setting
        // when the message names none.
        GeotriggerService.setPushSound(app, "chime.ogg");
        Bundle data = new Bundle();
        data.putString("text", "sweet");
        // The profile is spelled with a capital letter, yet the service is expected to report its
        // ROUGH constant.
        data.putString("profile", "Rough");
        Gcm.deliver(data);

        // await polls until getTrackingProfile returns a non-null value. This waits for the push
        // to be handled, and the later checks rely on that.
        assertEquals(GeotriggerService.TRACKING_PROFILE_ROUGH,
                AndroidHost.await(() -> GeotriggerService.getTrackingProfile(app)));
        Intent received = AndroidHost.lastBroadcast("com.esri.android.geotrigger.action.PUSH_MESSAGE_RECEIVED");
        assertNotNull(received);
        assertEquals("sweet", received.getBundleExtra("com.esri.android.geotrigger.extra.DATA").getString("text"));
        // The notification takes the app's push sound, as the message names none.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        // The expected sound URI is the name given to setPushSound, placed under the notifications
        // audio directory.
        assertEquals("file:///sdcard/media/audio/notifications/chime.ogg", notification.sound.toString());
    }
}
