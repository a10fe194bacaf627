package host;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for Google Cloud Messaging, a push service that can't be had here. It answers a
 * REGISTER intent with a registration id for the sender (or with an error that a test sets), and
 * renews a registration or delivers a push message when a test asks for one, as the REGISTRATION
 * and RECEIVE broadcasts that the app's push receiver takes.
 */
public final class Gcm {

    public static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
    private static int count;
    private static String failure;

    private Gcm() {
    }

    static void register(Intent request) {
        if (failure == null) {
            renew(request.getStringExtra("sender"));
        } else {
            RuntimeEnvironment.getApplication().sendBroadcast(
                    broadcast("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", failure));
            failure = null;
        }
    }

    /** The next REGISTER intent gets this error (e.g. SERVICE_NOT_AVAILABLE) instead of an id. */
    public static void failNextRegistration(String error) {
        failure = error;
    }

    /** GCM renews the app's registration on its own: sends, and returns, a new registration id for the sender. */
    public static String renew(String sender) {
        String id = "gcm-" + sender + "-" + ++count;
        RuntimeEnvironment.getApplication().sendBroadcast(
                broadcast("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", id));
        return id;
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
