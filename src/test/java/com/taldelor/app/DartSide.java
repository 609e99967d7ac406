/*
 * Stands in for the Flutter Dart side and for a consenting user, so tests can drive MainActivity's
 * method and event channels under Robolectric. call sends a method call through the activity
 * engine's binary messenger, then loops in await until a reply arrives. Each round of await idles
 * the main looper and runs answerSystem. That method grants VPN consent and runtime permissions,
 * and starts or destroys VpnForegroundService through a ServiceController. serviceRunning, startId
 * and answered carry state between rounds, so one DartSide must be used by one test thread.
 */
package com.taldelor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.VpnService;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Plays the Dart side against MainActivity under Robolectric, and the system with a user who
 * accepts: VPN consent, the notification permission, and running the services the app starts.
 */
public final class DartSide {
    /**
     * setup() takes the activity through its lifecycle to resumed before any channel call is made.
     */
    public final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    /** The last VpnForegroundService the app started, or null before the first start. */
    public ServiceController<VpnForegroundService> service;
    /**
     * True from building a service controller until destroying it; it decides whether a start
     * intent creates a new service or goes to the running one.
     */
    private boolean serviceRunning;
    /**
     * Counts onStartCommand deliveries to the current service, starting again at 0 for each new
     * instance, so it can be matched against the id passed to stopSelf.
     */
    private int startId;
    /**
     * getLastRequestedPermission keeps returning the same request object, so it is compared by
     * identity and each request is answered only once.
     */
    private ShadowActivity.PermissionsRequest answered;

    /**
     * Holds exactly one of the three reply outcomes; done is volatile so the polling loop sees a
     * reply set from another thread.
     */
    public static final class Reply {
        public Object value;
        public String code;
        public String message;
        public boolean notImplemented;
        volatile boolean done;

        @Override
        public String toString() {
            // Not-implemented wins over an error, and an error over a value; String.valueOf makes
            // a null success print as "null".
            return notImplemented ? "not implemented" : code != null ? "error " + code + ": " + message : String.valueOf(value);
        }
    }

    /** Calls a method and waits (20 s at most) for its reply, answering the system meanwhile. */
    public Reply call(String channel, String method, Object args) {
        // The anonymous Result fills reply; done is set last in each callback, after the fields it
        // guards.
        Reply reply = new Reply();
        messenger().invokeMethod(channel, method, args, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply.value = result;
                reply.done = true;
            }

            @Override
            public void error(String code, String message, Object details) {
                reply.code = code;
                reply.message = message;
                reply.done = true;
            }

            @Override
            public void notImplemented() {
                reply.notImplemented = true;
                reply.done = true;
            }
        });
        // The reply is delivered while await idles the main looper, so waiting here is what lets
        // the activity's handler run at all.
        if (!await(() -> reply.done, 20_000)) {
            throw new AssertionError("no reply to " + method + " within 20 s");
        }
        return reply;
    }

    /** Listens on an event channel; events (and "error CODE: message") land in the list. */
    public List<Object> listen(String channel) {
        // A copy-on-write list, so a test can iterate it while events are still being appended.
        List<Object> events = new CopyOnWriteArrayList<>();
        // null arguments for the listen call; endOfStream is ignored, so the list simply stops
        // growing.
        messenger().listen(channel, null, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                events.add(event);
            }

            @Override
            public void error(String code, String message, Object details) {
                events.add("error " + code + ": " + message);
            }

            @Override
            public void endOfStream() {
            }
        });
        return events;
    }

    /** Idles the main looper and answers the system until done holds or the time is up. */
    public boolean await(BooleanSupplier done, long millis) {
        // Absolute deadline; with millis 0 one full round still runs before giving up.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Runs every main-looper task that is due, which delivers channel replies and work
            // posted by background threads.
            shadowOf(Looper.getMainLooper()).idle();
            // Answering after idling means a consent or service request made by those tasks is
            // handled in the same round.
            answerSystem();
            // The condition is tested before the deadline, so a supplier that never holds turns
            // await into a timed pump that returns false.
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                // A short pause lets worker threads advance between rounds instead of spinning.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private void answerSystem() {
        ShadowActivity screen = shadowOf(activity);
        // Peek, not take, so other started activities stay in the queue for the test to read; only
        // the VPN consent intent is consumed.
        IntentForResult started = screen.peekNextStartedActivityForResult();
        // prepare returns an intent while consent is missing and null once given; filterEquals
        // compares action, data, type, component and categories, ignoring extras.
        Intent consent = VpnService.prepare(activity);
        if (started != null && consent != null && started.intent.filterEquals(consent)) {
            screen.getNextStartedActivityForResult();
            // Later prepare calls now return null, which is how the system reports consent already
            // granted.
            ShadowVpnService.setPrepareResult(null);
            // Replays the result under the request code the activity used, with RESULT_OK, as if
            // the user accepted.
            activity.onActivityResult(started.requestCode, Activity.RESULT_OK, null);
        }
        ShadowActivity.PermissionsRequest asked = screen.getLastRequestedPermission();
        if (asked != null && asked != answered) {
            answered = asked;
            // Grant first, so the app sees the permissions as held when its result callback checks
            // them.
            app().grantPermissions(asked.requestedPermissions);
            // A fresh int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
            // requested permission reads as granted.
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        }
        // Drains every start the app made since the last round.
        for (Intent intent; (intent = app().getNextStartedService()) != null; ) {
            if (!serviceRunning) {
                // Only the first start of a run builds and creates the service; later intents go
                // to the same instance.
                service = Robolectric.buildService(VpnForegroundService.class, intent).create();
                serviceRunning = true;
                startId = 0;
            }
            // Each intent reaches onStartCommand with flags 0 and the next start id: 1, 2, 3 and
            // so on.
            service.withIntent(intent).startCommand(0, ++startId);
        }
        // stopSelf(id) stops only when id is the last start's.
        int stopId = serviceRunning ? shadowOf(service.get()).getStopSelfId() : 0;
        // Destroy on stopService, on stopSelf() without an id (stopId 0), or on stopSelf(id)
        // naming the latest start; for example, after starts 1 and 2, stopSelf(1) keeps the
        // service and stopSelf(2) ends it. After destroy, the next start builds a new instance.
        if (serviceRunning && (app().getNextStoppedService() != null
                || shadowOf(service.get()).isStoppedBySelf() && (stopId == 0 || stopId == startId))) {
            service.destroy();
            serviceRunning = false;
        }
    }

    /**
     * Messages sent here reach the handlers the activity registered on its engine, just as calls
     * from Dart would.
     */
    private BinaryMessenger messenger() {
        return activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    /**
     * The shadow application records started and stopped services and granted permissions.
     */
    private static ShadowApplication app() {
        return shadowOf((Application) RuntimeEnvironment.getApplication());
    }
}
