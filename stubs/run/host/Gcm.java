package host;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for Google Cloud Messaging, a push service that can't be had here. It answers a
 * REGISTER intent with a registration id for the sender, and delivers a push message when a test
 * asks for one, as the REGISTRATION and RECEIVE broadcasts that the app's push receiver takes.
 */
public final class Gcm {

    public static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
    private static int count;

    private Gcm() {
    }

    static void register(Intent request) {
        Intent reply = broadcast("com.google.android.c2dm.intent.REGISTRATION");
        reply.putExtra("registration_id", "gcm-" + request.getStringExtra("sender") + "-" + ++count);
        RuntimeEnvironment.getApplication().sendBroadcast(reply);
    }

    /** Delivers a push message with this payload. */
    public static void deliver(Bundle data) {
        Intent message = broadcast("com.google.android.c2dm.intent.RECEIVE");
        message.putExtras(data);
        RuntimeEnvironment.getApplication().sendBroadcast(message);
    }

    private static Intent broadcast(String action) {
        Context app = RuntimeEnvironment.getApplication();
        return new Intent(action).setPackage(app.getPackageName());
    }
}
