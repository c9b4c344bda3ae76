/*
 * Drives the app the way the Android system would, for one test at a time. The constructor does
 * the setup: it ends the previous Host's services, resets static singletons, sends AsyncTask work
 * into the tasks queue, gives every media source a fixed length and binds the player and cache
 * services. A test must therefore build its Host before it launches a screen or starts anything.
 * Robolectric only queues the starts the app asks for; run and startPending take them, create the
 * service through service when needed and deliver each with a fresh start id. destroyStopped later
 * compares those ids to end services that stopped themselves, and the static helpers act on a
 * screen's list and its long-press menu.
 */
package com.mivorio.dev230101.app214460;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part of running the app under Robolectric, as Android does it: services the app
 * starts are created once per class while they live and given each start, bound services get
 * their binder, and the main looper, the services' worker threads and the AsyncTasks run until
 * nothing is pending. An AsyncTask waits until run() gets to it, then runs on a thread of its own.
 */
final class Host {

    /** The services the app binds. */
    private static final Class<?>[] BOUND = {SoundboardService.class, AudioCacheService.class};
    /** Length of each shipped sound, in milliseconds. */
    static final int SOUND_MILLISECS = 600;

    final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * Holds one controller per service class. Presence in this map is what isRunning reports and
     * what destroyStopped removes.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The start id last delivered to each class, compared with the id the service passed to
     * stopSelf.
     */
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    /**
     * One counter shared by all classes, so ids only grow: starting A, then B, then A gives ids 1,
     * 2 and 3.
     */
    private int startId;
    /**
     * AsyncTask work handed over by the overridden executor; run takes it one task at a time.
     */
    private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    /** The last host; its services end when a new one starts, as with a new process. */
    private static Host last;

    Host() {
        if (last != null)
            last.end();
        last = this;
        // Clears both static fields, so objects held by an earlier test's instances do not carry
        // into this one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        // AsyncTasks no longer start when executed; they wait in tasks until run reaches them.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        // Every source reports SOUND_MILLISECS as its length and no preparation delay, so tests
        // can time a track's end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(SOUND_MILLISECS, 0));
        // Bound services are created here, before any screen binds them. Their binders are
        // registered with the shadow application, so bindService hands back these instances.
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
        // Creating calls onCreate once; later calls return the same instance. After end or
        // destroyStopped drops the controller, a fresh instance is built.
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            services.put(cls, controller);
        }
        return (T) controller.get();
    }

    /** Ends the services that live, as the end of the app's process does. */
    void end() {
        // Destroys every service, bound ones too; the constructor calls this on the previous Host.
        services.values().forEach(ServiceController::destroy);
        services.clear();
    }

    boolean isRunning(Class<? extends Service> cls) {
        // True from creation until end or destroyStopped drops the controller.
        return services.containsKey(cls);
    }

    ActivityController<Audio20790> launch() {
        // setup takes the activity through create, start, resume and visible; run then settles
        // whatever the screen started.
        ActivityController<Audio20790> controller = Robolectric.buildActivity(Audio20790.class).setup();
        run();
        return controller;
    }

    /** Launches the screen on a saved playlist of tracks given as type and uri pairs. */
    ActivityController<Audio20790> launchSaved(String... tracks) throws IOException {
        // Integer division ignores a trailing unpaired argument, so five arguments make two
        // tracks.
        int n = tracks.length / 2;
        String[] types = new String[n], uris = new String[n], titles = new String[n], descriptions = new String[n];
        for (int i = 0; i < n; i++) {
            types[i] = tracks[2 * i];
            uris[i] = tracks[2 * i + 1];
            titles[i] = "Track " + i;
            descriptions[i] = "About " + i;
        }
        // Uses the same playlist id and file name that PlaylistManagerTest saves for the screen to
        // show. Titles and descriptions are generated as "Track i" and "About i".
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio20790/playlist_0", "Sounds");
        expander.setTracks(uris, titles, descriptions, types);
        new Playlist.PlaylistLoader(expander.build()).save(app, "Audio20790_playlist.json");
        return launch();
    }

    /** Long-presses a row of the screen's list and returns the context menu it opens. */
    static ShadowAlertDialog longPress(Activity screen, int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Measuring and laying out gives the RecyclerView its view holders; without it,
        // findViewHolderForAdapterPosition finds none.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // performLongClick returns false when no listener handled the press.
        if (!list.findViewHolderForAdapterPosition(row).itemView.performLongClick())
            throw new IllegalStateException("no context menu");
        // The menu is taken to be the most recently shown dialog.
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
    }

    static List<String> entries(ShadowAlertDialog menu) {
        List<String> entries = new ArrayList<>();
        // Each entry's label is its adapter item's toString.
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            entries.add(menu.getAdapter().getItem(i).toString());
        return entries;
    }

    /** Chooses an entry of a row's context menu; it must be offered. */
    static void choose(Activity screen, int row, String entry) {
        ShadowAlertDialog menu = longPress(screen, row);
        // indexOf gives -1 when the label is absent.
        int index = entries(menu).indexOf(entry);
        if (index < 0)
            throw new IllegalStateException(entry + " is not offered");
        menu.clickOnItem(index);
    }

    /** Starts the services asked for so far, without waiting for their workers. */
    void startPending() {
        // Drains every queued start and returns without waiting for workers or tasks, so a test
        // can act while a start's work is still under way.
        for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; )
            start(intent);
    }

    /** Runs until the main looper, the started services and their workers have nothing left. */
    void run() {
        // Each round does at most one kind of work and then starts over, so main-looper work
        // caused by a start or task is handled before the next one. The 1000-round bound turns an
        // app that keeps making work into a failure instead of a hang.
        for (int round = 0; round < 1000; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowApp.getNextStartedService();
            if (intent != null) {
                start(intent);
                continue;
            }
            Runnable task = tasks.poll();
            if (task != null) {
                // Each task runs on a new thread and is joined. One task therefore finishes before
                // the next, and whatever it posts to the main looper is handled in the following
                // round.
                Thread thread = new Thread(task);
                thread.start();
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                continue;
            }
            for (ServiceController<? extends Service> controller : services.values()) {
                // Only IntentServices have the mServiceLooper worker; idling it here waits until
                // the worker has handled its queued intents.
                if (controller.get() instanceof IntentService) {
                    Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
                    // A destroyed IntentService quits its looper, so its thread may be gone; such
                    // a looper is skipped.
                    if (worker.getThread().isAlive())
                        shadowOf(worker).idle();
                }
            }
            destroyStopped();
            // Settled only when, after a full round, the main looper is idle and the start and
            // task queues are both empty.
            if (shadowOf(Looper.getMainLooper()).isIdle() && shadowApp.peekNextStartedService() == null && tasks.isEmpty())
                return;
        }
        throw new IllegalStateException("the app does not settle");
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        Class<? extends Service> cls;
        try {
            // The class comes from the intent's component, which startService with a class always
            // sets.
            cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Creates the service on its first start, or again after it was destroyed.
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
            // Kept: bound services, services never started, those that did not stop themselves,
            // and those whose stopSelf id is older than their last start. For example, a service
            // started with ids 3 and then 5 is kept after stopSelf(3) and ended after stopSelf(5).
            // An id of zero or less is not compared.
            if (bound || last == null || !shadow.isStoppedBySelf()
                    || (shadow.getStopSelfId() > 0 && shadow.getStopSelfId() < last))
                return false;
            // Destroying here calls onDestroy, as Android does once the service has stopped itself
            // for its last start.
            entry.getValue().destroy();
            return true;
        });
    }

    /**
     * Android's own managed dialogs (named in robolectric.properties): prepared at each showing,
     * dismissed when removed, saved and restored with the activity. Robolectric's do none of these.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // Reaches Activity's own showDialog through the reflector, bypassing ShadowActivity's
            // version.
            return reflector(Real.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            // Likewise reaches Activity's own removeDialog.
            reflector(Real.class, realActivity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Real {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void removeDialog(int id);
        }
    }
}
