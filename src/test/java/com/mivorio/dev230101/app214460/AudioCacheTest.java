/*
 * Robolectric tests of the audio cache service and the screens that use it. They cover
 * downloading, deleting, saving and loading cache files, merging a leftover file, recording a
 * download in another cache file, and the track context menu. Services are started by explicit
 * intents and moved along with host.startPending or host.run. Broadcasts are captured with record
 * and compared in arrival order. The cache service instance is fetched once and its state is read
 * directly after each step.
 */
package com.mivorio.dev230101.app214460;

import static com.mivorio.dev230101.app214460.TestServer.names;
import static com.mivorio.dev230101.app214460.TestServer.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Package prefix shared by the cache service's action, broadcast and extra names.
     */
    private static final String P = "com.mivorio.dev230101.app214460.";
    private final Host host = new Host();
    private final AudioCacheService cache = host.service(AudioCacheService.class);

    /**
     * Builds an explicit intent to the cache service whose action is P plus "AudioCache.action."
     * plus the name, carrying the URI as the FROM_URI extra; save and load pass null.
     */
    private Intent action(String action, String uri) {
        return new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", uri);
    }

    /** The entries a row's context menu offers after the three sound-type ones. */
    private static List<String> offered(Audio20790 screen, int row) {
        // The first three entries are skipped, so a menu with fewer than three entries throws.
        List<String> entries = Host.entries(Host.longPress(screen, row));
        return entries.subList(3, entries.size());
    }

    private void choose(Audio20790 screen, int row, String entry) {
        Host.choose(screen, row, entry);
        // startPending follows each choice, as it does after every startService in these tests.
        host.startPending();
    }

    @Test
    public void downloadIsQueuedFetchedShownAndDeletedByIntent() throws Exception {
        List<Intent> got = record(P + "AudioCache.broadcast.STATUS_CHANGE", P + "AudioCache.broadcast.ALREADY_IN_CACHE",
                P + "AudioCache.broadcast.DELETED");
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        // The body is 3 << 20 = 3,145,728 bytes; release is counted down only after the progress
        // notification has been seen.
        try (TestServer server = new TestServer("audio/ogg", 3 << 20, (2 << 20) + 1)) {
            String url = server.url("tune.ogg");
            host.app.startService(action("DOWNLOAD", url));
            host.startPending();
            Notification shown = null;
            // Polls the main looper for up to ten seconds until the download notification has a
            // non-zero progress maximum; one with maximum 0 is treated as not yet shown.
            for (long end = System.currentTimeMillis() + 10000; shown == null && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                if (shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX) == 0)
                    shown = null;
            }
            assertEquals(3 << 20, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            assertEquals("tune.ogg", shown.extras.getString(Notification.EXTRA_TEXT));
            server.release.countDown();
            host.run();
            File file = new File(cache.getFilePath(url));
            assertEquals(3 << 20, file.length());
            assertTrue(shadowOf(cache).isForegroundStopped());
            assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

            // A second download of a cached URL gives ALREADY_IN_CACHE and READY instead of a new
            // fetch.
            host.app.startService(action("DOWNLOAD", url));
            host.run();
            assertTrue(shadowOf(cache).isForegroundStopped());
            // The map is captured before DELETE runs, and the service switches to other.dat before
            // running it, so the check below shows the delete reached the map that was current
            // when it was asked for.
            AudioCacheMap map = cache.currentCache;
            host.app.startService(action("DELETE", url));
            host.startPending();
            cache.switchCache("other.dat", false);
            host.run();
            assertFalse(file.exists() || map.isDownloaded(url));
            // Each status-change broadcast is replaced by its STATUS extra, so statuses and the
            // other broadcasts sit in one list in arrival order.
            List<String> events = names(got);
            for (int i = 0; i < got.size(); i++)
                if (got.get(i).hasExtra(P + "extra.STATUS"))
                    events.set(i, got.get(i).getStringExtra(P + "extra.STATUS"));
            assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED", "READY", "ALREADY_IN_CACHE", "READY", "DELETED"), events);
        }
    }

    @Test
    public void screenBindsTheCacheWhichMergesTheLeftoverSavesAndLoads() throws Exception {
        // The shared cache file holds a, and the leftover file named after the screen holds b.
        AudioCacheMap shared = new AudioCacheMap(8, null);
        shared.setDownloaded("a", true);
        AudioCacheSaver.write(host.app, "audio_cache.dat", shared);
        AudioCacheMap leftover = new AudioCacheMap(8, null);
        leftover.setDownloaded("b", true);
        AudioCacheSaver.write(host.app, "Audio20790_cache.dat", leftover);
        // Launching the screen binds the cache service, which must load the shared file, merge the
        // leftover into it and delete the leftover.
        ActivityController<Audio20790> screen = host.launch();
        assertEquals("audio_cache.dat", cache.currentFileName);
        assertTrue(cache.isFileCached("a") && cache.isFileCached("b"));
        assertFalse(host.app.getFileStreamPath("Audio20790_cache.dat").exists());

        File file = host.app.getFileStreamPath("audio_cache.dat");
        // With the file deleted, a save asked for only if changed still writes, since the merge
        // changed the map; repeated with no change, it writes nothing.
        file.delete();
        Intent onlyIfChanged = action("SAVE_CACHE", null).putExtra(P + "extra.ONLY_IF_CHANGED", true);
        host.app.startService(onlyIfChanged);
        host.run();
        assertTrue(AudioCacheLoader.read(host.app, "audio_cache.dat").isDownloaded("b"));
        file.delete();
        host.app.startService(onlyIfChanged);
        host.run();
        assertFalse(file.exists());
        host.app.startService(action("SAVE_CACHE", null));
        host.run();
        assertTrue(file.exists());
        AudioCacheMap before = cache.currentCache;
        host.app.startService(action("LOAD_CACHE", null));
        host.run();
        assertNotSame(before, cache.currentCache);
        assertTrue(cache.isFileCached("a") && cache.isFileCached("b"));
        AudioCacheSaver.write(host.app, "other.dat", leftover);
        List<Intent> loaded = record(P + "AudioCache.broadcast.LOADED");
        // Loading a named file twice broadcasts LOADED each time but leaves the current file name
        // at audio_cache.dat.
        for (int i = 0; i < 2; i++) {
            host.app.startService(action("LOAD_CACHE", null).putExtra(P + "extra.FILENAME", "other.dat"));
            host.run();
        }
        assertEquals(2, loaded.size());
        assertEquals("audio_cache.dat", cache.currentFileName);

        // Stopping the screen must unbind the connection held in its cacheConnection field, read
        // by reflection.
        screen.pause().stop();
        assertTrue(shadowOf(host.app).getUnboundServiceConnections().contains(ReflectionHelpers.getField(screen.get(), "cacheConnection")));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        List<Intent> got = record(P + "AudioCache.broadcast.DOWNLOADED");
        try (TestServer server = new TestServer("audio/ogg", 100, -1)) {
            String url = server.url("other.ogg");
            // The downloader is told to record the download in other.dat rather than in the
            // service's current file.
            host.app.startService(new Intent(host.app, FileDownloader.class).putExtra(P + "extra.FROM_URI", url)
                    .putExtra(P + "extra.TO_PATH", new File(host.app.getFilesDir(), "other.ogg").getPath())
                    .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "other.dat"));
            host.run();
            // The entry in other.dat is keyed by the URL and keeps the target's file name, and
            // exactly one DOWNLOADED broadcast is sent.
            AudioCacheMap other = AudioCacheLoader.read(host.app, "other.dat");
            assertTrue(other.isDownloaded(url));
            assertEquals("other.ogg", other.getFileName(url));
            assertEquals(1, got.size());
        }
    }

    @Test
    public void longPressOffersEachTrackItsEntriesWhichDownloadCancelDeleteStopAndPlay() throws Exception {
        try (TestServer server = new TestServer("audio/ogg", 100, 0)) {
            String url = server.url("remote.ogg");
            // Row 0 is an asset track, row 1 a remote one served by the test server.
            ActivityController<Audio20790> controller = host.launchSaved("asset", "bell.ogg", "remote", url);
            Audio20790 screen = controller.get();
            // An asset row gets no download or cache entries; the remote row gets all of them.
            assertEquals(Arrays.asList("Track info", "Play"), offered(screen, 0));
            assertEquals(Arrays.asList("Track info", "Play", "Download and play", "Download", "Cancel download",
                    "Clear cache flags", "Delete download"), offered(screen, 1));
            choose(screen, 1, "Download");
            // Waits until the server has the request, so the cancel hits a download in progress,
            // and only then releases the server.
            server.requested.await();
            choose(screen, 1, "Cancel download");
            server.release.countDown();
            host.run();
            assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(url).status);

            choose(screen, 1, "Download");
            host.run();
            File file = new File(cache.getFilePath(url));
            assertTrue(file.exists() && cache.isFileCached(url));
            choose(screen, 1, "Delete download");
            host.run();
            assertFalse(file.exists() || cache.isFileCached(url));

            // Once row 0 plays, its menu offers Pause and Stop in place of Play.
            screen.onTrackClick(0);
            host.run();
            assertEquals(Arrays.asList("Track info", "Pause", "Stop"), offered(screen, 0));
            screen.onTrackClick(1);
            host.run();
            SoundboardService player = host.service(SoundboardService.class);
            assertTrue(player.isPlaying());
            // Clearing the cache flags of the playing track stops the player and resets its
            // priority from 5 to 0.
            cache.setItemPriority(url, 5);
            choose(screen, 1, "Clear cache flags");
            host.run();
            assertTrue(player.isStopped());
            assertEquals(0, cache.getCacheItem(url).priority);

            // With the screen stopped, Download and play still downloads and starts AudioService.
            controller.pause().stop();
            choose(screen, 1, "Download and play");
            host.run();
            assertTrue(file.exists() && cache.isFileCached(url));
            assertTrue(host.isRunning(AudioService.class));
        }
    }

    @Test
    public void mergeKeepsItsOwnEntriesAndCopiesTheOthers() {
        // own keeps its READY entry for a against other's QUEUED and gains b; changing b in other
        // afterwards leaves own's b.ogg, so entries are copied, not shared.
        AudioCacheMap own = new AudioCacheMap(8, null);
        AudioCacheMap other = new AudioCacheMap(8, null);
        own.setStatus("a", CacheItem.Status.READY);
        other.setStatus("a", CacheItem.Status.QUEUED);
        other.setFileName("b", "b.ogg");
        own.mergeFrom(other);
        other.setFileName("b", "c.ogg");
        assertEquals(CacheItem.Status.READY, own.getStatus("a"));
        assertEquals("b.ogg", own.getFileName("b"));
    }
}
