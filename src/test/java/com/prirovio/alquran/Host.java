/*
 * Test helper that plays the device and the system for the Robolectric tests. launch resets the
 * static state left by earlier tests, starts StandInServer through server, passes the storage gate
 * and binds the services. server, services and bound are static and shared by every test in the
 * process, which is why launch clears them first. idle and idleUntil pump the main looper with
 * short sleeps so that work on background threads can post back. runStartedServices and openNext
 * turn the starts the app queued on the shadows into services and activities.
 */
package com.prirovio.alquran;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.prirovio.alquran.services.MultiDownloadService;
import com.prirovio.alquran.services.SingleDownloadService;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import config.ServerConfig;
import server.StandInServer;

/**
 * Plays the device for the tests: starts the stand-in server, hands bound services their binders,
 * runs the services the app starts, opens the activities it starts and lets the main looper run.
 */
final class Host {

    /**
     * Created on the first call to server and kept for the rest of the process.
     */
    private static StandInServer server;
    /**
     * One controller per service class, so a second start reuses the created instance instead of
     * building a new one.
     */
    private static final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    /**
     * Bound services are listed here so that endStoppedServices never destroys them when they stop
     * themselves.
     */
    private static final java.util.Set<Class<?>> bound = new java.util.HashSet<>();

    /**
     * synchronized, so two threads cannot both start a server. The base URLs are set on every
     * call, so ServerConfig points at this server even if something else changed them in between.
     */
    static synchronized StandInServer server() throws Exception {
        if (server == null) {
            server = StandInServer.start(0);
        }
        ServerConfig.setBaseUrl(server.baseUrl());
        ServerConfig.setGeocoderBase(server.baseUrl());
        return server;
    }

    /** The sync accounts the stand-in server keeps. */
    static Map<String, StandInServer.Account> serverAccounts() {
        // Needs server to have run first, as launch does; before that, server is null and this
        // throws.
        return server.accounts;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, giving background threads time. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds of idle plus a 25 ms sleep, about 10 seconds of waiting before it
        // gives up. A last idle runs even after a timeout, and the caller's own assertion then
        // reports the failure.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A few rounds of the main looper, for work that background threads post back. */
    static void idle() throws InterruptedException {
        // Eight rounds, each moving the looper clock 20 ms and sleeping 25 ms: 160 ms of looper
        // time and about 200 ms of real time.
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(25);
        }
    }

    /** Binds the app's bound services the way the system does: to a created instance. */
    static void bindServices() {
        // Each service is created once, and the binder from its onBind is registered for its
        // intent, so that a bindService call from the app connects to this same instance.
        for (Class<? extends Service> cls : java.util.List.of(SingleDownloadService.class, MultiDownloadService.class)) {
            ServiceController<? extends Service> controller = Robolectric.buildService(cls).create();
            services.put(cls, controller);
            bound.add(cls);
            shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(app(), cls),
                    new ComponentName(app(), cls), controller.get().onBind(new Intent(app(), cls)));
        }
    }

    /**
     * Hands each service start the app asked for to that service, creating it once, and ends the
     * services that were stopped.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void runStartedServices() throws Exception {
        // A stop request waiting in the queue is applied first, so that a restart of the same
        // service creates a new instance instead of reusing the stopped one.
        endStopRequests(); // the app stops a service before it starts it again
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Class cls = Class.forName(intent.getComponent().getClassName());
            ServiceController controller = services.get(cls);
            if (controller == null) {
                controller = Robolectric.buildService(cls, intent).create();
                services.put(cls, controller);
            }
            // endStoppedServices runs after each start, so a service that stopped itself during
            // its command is gone before the next intent for it arrives.
            controller.withIntent(intent).startCommand(0, 0);
            endStoppedServices();
        }
        endStopRequests();
        endStoppedServices();
    }

    private static void endStopRequests() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStoppedService()) != null) {
            // Removing the controller from the map means a later start of that class creates a new
            // instance.
            ServiceController<?> controller = services.remove(Class.forName(intent.getComponent().getClassName()));
            if (controller != null) {
                controller.destroy();
            }
        }
    }

    private static void endStoppedServices() {
        // The keys are copied because entries are removed during the loop; removing while
        // iterating the live key set would throw ConcurrentModificationException.
        for (Class<?> cls : new java.util.ArrayList<>(services.keySet())) {
            Service service = services.get(cls).get();
            if (!bound.contains(cls) && shadowOf(service).isStoppedBySelf()) {
                services.remove(cls).destroy();
            }
        }
    }

    /** Opens the next activity the given one started, as the system does. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static <T extends Activity> ActivityController<T> openNext(Activity from) throws Exception {
        // The started intent must name a component, since its class name decides which activity is
        // built. After setup, idle lets the new screen's posted work run.
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class cls = Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        idle();
        return controller;
    }

    /**
     * The launcher activity of the manifest, as the home screen starts it, past the storage gate;
     * the app's bound services are then ready to be bound.
     */
    static ActivityController<ActivityHome> launch() throws Exception {
        // Clearing the static maps and the queued starts drops controllers from the previous test.
        services.clear();
        bound.clear();
        shadowOf(app()).clearStartedServices();
        // each test is a fresh process: WorkManager starts again for this application
        for (String instance : new String[]{"sDefaultInstance", "sDelegatedInstance"}) {
            // Both static WorkManagerImpl instances are set to null by reflection, so that
            // WorkManager is set up again for this test's application.
            java.lang.reflect.Field field = androidx.work.impl.WorkManagerImpl.class.getDeclaredField(instance);
            field.setAccessible(true);
            field.set(null, null);
        }
        // External storage is reported as mounted so that the app can unpack its data.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        server();
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        ActivityController<ActivityHome> home = Robolectric.buildActivity(ActivityHome.class, launcher).setup();
        // A home screen that finishes at once has sent the user to ActivityConfirm. Accepting
        // there starts home again, and that new controller is the one returned.
        if (home.get().isFinishing()) {
            ActivityController<ActivityConfirm> confirm = openNext(home.get());
            confirm.get().findViewById(R.id.confirm_accept).performClick();
            home = openNext(confirm.get());
        }
        ActivityHome activity = home.get();
        // bindServices runs only after setup is complete, as the comment on launch requires.
        idleUntil(() -> App.isSetupComplete(activity));
        bindServices();
        return home;
    }
}
