package com.mivorio.dev230101.app214460;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The host's part of running the app under Robolectric, as Android does it: services the app
 * starts are created once per class while they live and given each start, bound services get
 * their binder, and the main looper and the services' worker threads run until nothing is
 * pending.
 */
final class Host {

    /** The services the app binds. */
    private static final Class<?>[] BOUND = {SoundboardService.class, AudioCacheService.class};
    /** Length of each shipped sound, in milliseconds. */
    static final int SOUND_MILLISECS = 600;

    final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    private int startId;
    /** AsyncTasks not yet done; they run on AsyncTask's own threads. */
    private final AtomicInteger tasks = new AtomicInteger();

    Host() {
        // A fresh process: no receivers or cache maps are left from an earlier test.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(SOUND_MILLISECS, 0));
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            tasks.incrementAndGet();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    tasks.decrementAndGet();
                }
            });
        });
        for (Class<?> cls : BOUND) {
            @SuppressWarnings("unchecked")
            Service service = service((Class<? extends Service>) cls);
            ComponentName name = new ComponentName(app, cls);
            // The cache is bound with its START action; every other bind is the player's.
            if (cls == AudioCacheService.class)
                shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(
                        "com.mivorio.dev230101.app214460.AudioCache.action.START", null, app, cls), name, service.onBind(new Intent(app, cls)));
            else
                shadowApp.setComponentNameAndServiceForBindService(name, service.onBind(new Intent(app, cls)));
        }
    }

    /** The running instance of a service class, created when there is none. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            services.put(cls, controller);
        }
        return (T) controller.get();
    }

    boolean isRunning(Class<? extends Service> cls) {
        return services.containsKey(cls);
    }

    ActivityController<Audio20790> launch() {
        ActivityController<Audio20790> controller = Robolectric.buildActivity(Audio20790.class).setup();
        run();
        return controller;
    }

    /** Starts the services asked for so far, without waiting for their workers. */
    void startPending() {
        for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; )
            start(intent);
    }

    /**
     * Runs until the main looper, the started services, their workers and the AsyncTasks have
     * nothing left.
     */
    void run() {
        for (int round = 0; round < 1000; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowApp.getNextStartedService();
            if (intent != null) {
                start(intent);
                continue;
            }
            while (tasks.get() > 0)
                Thread.yield();
            for (ServiceController<? extends Service> controller : services.values()) {
                if (controller.get() instanceof IntentService) {
                    Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
                    if (worker.getThread().isAlive())
                        shadowOf(worker).idle();
                }
            }
            destroyStopped();
            if (shadowOf(Looper.getMainLooper()).isIdle() && shadowApp.peekNextStartedService() == null)
                return;
        }
        throw new IllegalStateException("the app does not settle");
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        Class<? extends Service> cls;
        try {
            cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        service(cls);
        startId++;
        lastStartIds.put(cls, startId);
        ((ServiceController<Service>) services.get(cls)).withIntent(intent).startCommand(0, startId);
    }

    /** A started service that stopped itself, for its last start, goes unless it is bound. */
    private void destroyStopped() {
        services.entrySet().removeIf(entry -> {
            ShadowService shadow = shadowOf(entry.getValue().get());
            Integer last = lastStartIds.get(entry.getKey());
            boolean bound = java.util.Arrays.asList(BOUND).contains(entry.getKey());
            if (bound || last == null || !shadow.isStoppedBySelf()
                    || (shadow.getStopSelfId() > 0 && shadow.getStopSelfId() < last))
                return false;
            entry.getValue().destroy();
            return true;
        });
    }
}
