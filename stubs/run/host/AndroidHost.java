package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Plays the part of Android's system for the tests, where Robolectric only records what the code
 * asks for: each intent started with startService goes to its service, which is created on its
 * first intent and destroyed when it stops itself (after the starts already sent), and a GCM
 * REGISTER intent goes to the GCM stand-in. Alarms fire when the main looper's clock reaches them, and the battery's state is a
 * sticky broadcast. The main looper runs in between.
 */
public final class AndroidHost {

    private static Application application;
    private static final Map<String, ServiceController<? extends Service>> SERVICES = new HashMap<>();
    private static int startId;

    private AndroidHost() {
    }

    /** Runs the main looper and delivers started services until nothing is left to do. */
    @SuppressWarnings("unchecked")
    public static void idle() {
        Application app = RuntimeEnvironment.getApplication();
        if (app != application) {
            application = app;
            SERVICES.clear();
            ShadowAlarmManager.setAutoSchedule(true);
            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, 80)
                    .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        }
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                if (Gcm.ACTION_REGISTER.equals(intent.getAction())) {
                    Gcm.register(intent);
                }
            } else {
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> service = SERVICES.get(name);
                if (service == null) {
                    try {
                        service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    } catch (ClassNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                    SERVICES.put(name, service);
                }
                service.withIntent(intent).startCommand(0, ++startId);
                if (shadowOf(service.get()).isStoppedBySelf()) {
                    // Starts already sent when it stopped itself still reach it before it is destroyed.
                    List<Intent> pending = shadowOf(app).getAllStartedServices();
                    shadowOf(app).clearStartedServices();
                    for (Intent started : pending) {
                        if (intent.getComponent().equals(started.getComponent())) {
                            service.withIntent(started).startCommand(0, ++startId);
                        } else {
                            app.startService(started);
                        }
                    }
                    SERVICES.remove(name).destroy();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The running service of this class, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> service = SERVICES.get(type.getName());
        return service == null ? null : (T) service.get();
    }

    /** Destroys the running service of this class, as the system does when it needs the memory. */
    public static void kill(Class<? extends Service> type) {
        SERVICES.remove(type.getName()).destroy();
    }

    /** Idles until the value is there (not null), for at most ten seconds; returns it. */
    public static <T> T await(Supplier<T> value) throws InterruptedException {
        T result = value.get();
        for (int i = 0; i < 1000 && result == null; i++) {
            idle();
            Thread.sleep(10);
            result = value.get();
        }
        return result;
    }

    /**
     * As await, but the main looper's clock runs on by tick, so delayed work comes due: at each round
     * after three in which no pool thread ran a task, so the clock never runs past work in flight.
     */
    public static <T> T await(Duration tick, Supplier<T> value) throws InterruptedException {
        int[] quiet = {0};
        return await(() -> {
            T result = value.get();
            quiet[0] = busyPoolThreads().isEmpty() ? quiet[0] + 1 : 0;
            if (result == null && quiet[0] >= 3) {
                shadowOf(Looper.getMainLooper()).idleFor(tick);
            }
            return result;
        });
    }

    /**
     * Runs the main looper until no pool thread (of any ThreadPoolExecutor) runs a task, for at
     * most ten seconds. HostRunner calls it after each test, so what a test's background work
     * posts to the main looper lands before Robolectric clears it, not in the next test.
     */
    public static void settle() throws InterruptedException {
        int quiet = 0;
        for (int i = 0; i < 1000 && quiet < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = busyPoolThreads().isEmpty() ? quiet + 1 : 0;
            Thread.sleep(10);
        }
        if (quiet < 3) {
            System.err.println("Still busy after the test: " + busyPoolThreads());
        }
    }

    /** The pool threads, other than this one, that are running a task: in runWorker, not waiting in getTask. */
    private static List<String> busyPoolThreads() {
        List<String> busy = new ArrayList<>();
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            boolean working = false;
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().equals(ThreadPoolExecutor.class.getName())
                        && (frame.getMethodName().equals("getTask") || frame.getMethodName().equals("runWorker"))) {
                    working = frame.getMethodName().equals("runWorker");
                    break;
                }
            }
            if (working && thread.getKey() != Thread.currentThread()) {
                busy.add(thread.getKey().getName() + " at " + thread.getValue()[0]);
            }
        }
        return busy;
    }

    /** The last broadcast the app sent with this action, or null; read from a copy, as the app's threads send more. */
    public static Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().toArray(new Intent[0])) {
            if (intent != null && action.equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }
}
