package com.dranelix.LaguAndmeshMP3Offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The part of Android that Robolectric leaves to the host: it starts the app's screen from the
 * manifest's launcher entry, creates each service that is started once and hands it every start
 * request (PendingIntents fired by the app arrive the same way), destroys a service that stops
 * itself, binds the bound services, gives each MediaPlayer source a duration (the decoder), has
 * external storage mounted, and runs the main looper.
 */
final class AppHost
{
    /**
     * Every MediaPlayer source lasts this long, 2 seconds, so a test can play a track to its end
     * by advancing the clock.
     */
    static final int TRACK_MILLIS = 2000;
    /**
     * Measured on the wall clock, because IntentService workers run on real threads.
     */
    private static final long TIMEOUT_MILLIS = 20000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Iterated in creation order. A destroyed service is removed, so its next request creates a
     * new instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * The start id of each service's latest request. An IntentService counts as busy until it has
     * called stopSelf with that id.
     */
    private final Map<Service, Integer> lastStartIds = new HashMap<>();
    private final List<Thread> stoppingWorkers = new ArrayList<>();
    private int nextStartId = 1;

    AppHost()
    {
        // A new process: the app's static state of an earlier test is gone.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMapsByName", null);
        ReflectionHelpers.setStaticField(Audio613044_PlaylistManager.class, "currentPlaylist", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Every source lasts TRACK_MILLIS and prepares without delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Bound services are created before any start request, so a bind finds the instance that
        // start requests use.
        bindable(AudioService.class);
        bindable(AudioCacheService.class);
    }

    /**
     * Starts the launcher screen, with the given extras, and lets it settle.
     */
    @SuppressWarnings("unchecked")
    <T extends Activity> ActivityController<T> launch(Intent extras) throws ClassNotFoundException
    {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        // The class comes from the manifest's launcher entry, not from T. If the two differ, the
        // cast fails at the caller.
        Class<T> activityClass = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        settle();
        return controller;
    }

    <T extends Service> T service(Class<T> serviceClass)
    {
        ServiceController<? extends Service> controller = services.get(serviceClass);
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass, controller);
        }
        return serviceClass.cast(controller.get());
    }

    /**
     * Runs the app until nothing is left to do: no start request, no IntentService at work, no
     * main looper task due.
     */
    void settle()
    {
        pumpUntil(() -> false, true);
    }

    void pumpUntil(BooleanSupplier condition)
    {
        pumpUntil(condition, false);
    }

    /**
     * Advances the clock, running what falls due, then settles.
     */
    void advance(long millis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    private void pumpUntil(BooleanSupplier condition, boolean untilIdle)
    {
        long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (true) {
            boolean busy = step();
            // The condition is checked after every step, even a busy one.
            if (condition.getAsBoolean() || (untilIdle && !busy)) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError(untilIdle ? "The app did not settle" : "Timed out waiting");
            }
            try {
                // Gives IntentService workers on their own threads time to progress.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private boolean step()
    {
        shadowOf(Looper.getMainLooper()).idle();

        boolean busy = false;
        Intent intent;
        // Requests are delivered one at a time, and the looper runs after each, so work posted by
        // one request runs before the next request arrives.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            deliver(intent);
            shadowOf(Looper.getMainLooper()).idle();
            busy = true;
        }

        Iterator<ServiceController<? extends Service>> iterator = services.values().iterator();
        while (iterator.hasNext()) {
            ServiceController<? extends Service> controller = iterator.next();
            Service service = controller.get();
            if (service instanceof IntentService) {
                Integer lastStartId = lastStartIds.get(service);
                // The stop id lags the last start id while the worker still has requests queued or
                // running.
                if (lastStartId != null && shadowOf(service).getStopSelfId() != lastStartId) {
                    busy = true;
                } else if (shadowOf(service).isStoppedBySelf()) {
                    destroy(controller);
                    iterator.remove();
                }
            }
        }
        stoppingWorkers.removeIf(worker -> !worker.isAlive());
        // Workers of destroyed services that are still ending their request keep the app busy.
        busy |= !stoppingWorkers.isEmpty();

        shadowOf(Looper.getMainLooper()).idle();
        // Also busy while the main looper has work due.
        return busy || !shadowOf(Looper.getMainLooper()).isIdle();
    }

    private void deliver(Intent intent)
    {
        ComponentName component = intent.getComponent();
        // Intents for services of other packages are dropped.
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            return;
        }
        try {
            Class<? extends Service> serviceClass = Class.forName(component.getClassName()).asSubclass(Service.class);
            Service service = service(serviceClass);
            int startId = nextStartId++;
            lastStartIds.put(service, startId);
            ShadowService shadow = shadowOf(service);
            // Clears the flag left by an earlier request, so that only this request's stopSelf is
            // seen.
            ReflectionHelpers.setField(shadow, "selfStopped", false);
            // If this id is unchanged after the call, the service called stopSelf() without an id.
            int stopSelfId = shadow.getStopSelfId();

            // Called directly on the main thread. An IntentService only queues the intent here for
            // its worker.
            service.onStartCommand(intent, 0, startId);

            // A service that stops itself outright while it takes a request is destroyed at once:
            // an IntentService then drops the requests still queued.
            if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == stopSelfId) {
                destroy(services.remove(serviceClass));
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The worker of a destroyed IntentService ends the request it is on before its thread ends.
     */
    private void destroy(ServiceController<? extends Service> controller)
    {
        Service service = controller.get();
        if (service instanceof IntentService) {
            // Taken before destroy quits the looper. The thread is then watched until it dies.
            stoppingWorkers.add(ReflectionHelpers.<Looper>getField(service, "mServiceLooper").getThread());
        }
        controller.destroy();
        lastStartIds.remove(service);
    }

    /**
     * Creates the service and binds it for every action it declares, as a client binds it.
     */
    private void bindable(Class<? extends Service> serviceClass)
    {
        IBinder binder = service(serviceClass).onBind(new Intent(app, serviceClass));
        ComponentName component = new ComponentName(app, serviceClass);
        try {
            // getFields lists public fields only, inherited ones included. Each ACTION_ string
            // maps to the same binder.
            for (Field field : serviceClass.getFields()) {
                if (field.getName().startsWith("ACTION_") && field.getType() == String.class) {
                    // get(null) needs the field to be static.
                    Intent intent = new Intent((String) field.get(null)).setComponent(component);
                    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
                }
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }
}
