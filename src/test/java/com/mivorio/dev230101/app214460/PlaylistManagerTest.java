/*
 * Tests the playlist manager service, the playlist model and the screen's use of both. Most tests
 * build an intent with intent, load or expand and pass it to send. send starts it, settles the app
 * with Host and reduces the last local broadcast to its action name plus any status, such as
 * "PLAYLIST_NOT_LOADED STALE". Tests share state through the manager's static loaded playlist,
 * through its saved status (read by status, written by setStatus) and through the JSON file FILE,
 * which saveFile writes and then dates. The last two tests call Playlist directly, with no service
 * involved.
 */
package com.mivorio.dev230101.app214460;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Every manager action, every broadcast and the status preferences name start with this
     * prefix.
     */
    private static final String PREFIX = Audio20790_PlaylistManager.getPrefix();
    private static final String FILE = "Audio20790_playlist.json";
    /**
     * One day in milliseconds, the max age most loads use.
     */
    private static final long DAY = 86400000L;

    private Host host;
    /**
     * Every broadcast since the last send, in order.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        host = new Host();
        IntentFilter filter = new IntentFilter();
        // Receives all five of the manager's result broadcasts, so send can read whichever came
        // last.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(PREFIX + "broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private Intent intent(String action, String filename) {
        Intent intent = new Intent(PREFIX + "action." + action, null, host.app, Audio20790_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev230101.app214460.PlaylistManager.extra.FILENAME", filename);
        return intent;
    }

    private Intent load(long maxAge) {
        return intent("LOAD", FILE).putExtra("com.mivorio.dev230101.app214460.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand() {
        return intent("EXPAND", FILE)
                .putExtra("com.mivorio.dev230101.app214460.PlaylistManager.extra.FILES_RES_ID", R.array.Audio20790_track_files)
                .putExtra("com.mivorio.dev230101.app214460.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio20790_track_titles)
                .putExtra("com.mivorio.dev230101.app214460.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio20790_track_descriptions)
                .putExtra("com.mivorio.dev230101.app214460.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio20790_track_types)
                .putExtra("com.mivorio.dev230101.app214460.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    }

    private String send(Intent intent) {
        broadcasts.clear();
        host.app.startService(intent);
        host.run();
        // The last broadcast decides the result; a start that sends none fails here with an
        // IndexOutOfBoundsException.
        Intent last = broadcasts.get(broadcasts.size() - 1);
        String status = last.getStringExtra("com.mivorio.dev230101.app214460.PlaylistManager.extra.STATUS");
        // Strips the prefix and "broadcast.": PREFIX + "broadcast.ERROR" with status ERROR_SAVING
        // gives "ERROR ERROR_SAVING".
        return last.getAction().substring(PREFIX.length() + "broadcast.".length()) + (status != null ? " " + status : "");
    }

    private static Playlist playlist(String id, String... titles) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Sounds");
        String[] types = new String[titles.length];
        // Each title doubles as uri and description, and every track is typed asset.
        java.util.Arrays.fill(types, "asset");
        expander.setTracks(titles, titles, titles, types);
        return expander.build();
    }

    /** Saves a playlist file as the manager does, then dates it. */
    private void saveFile(Playlist playlist, long timestamp) throws Exception {
        // The file is written the manager's way first, and then only its timestamp field is
        // replaced, so loads can be tested at any age.
        new Playlist.PlaylistLoader(playlist).save(host.app, FILE);
        File file = new File(host.app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", timestamp);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private PlaylistStatus status() {
        return Audio20790_PlaylistManager.readStatus(host.app);
    }

    @Test
    public void loadsAFreshFileAndHandsItToTheRunningPlayer() throws Exception {
        // Dated one second ago, well within a day.
        saveFile(playlist("list", "a.ogg", "b.ogg"), System.currentTimeMillis() - 1000);
        SoundboardService player = host.service(SoundboardService.class);
        // The player holds a one-track list with the same id. After the load it holds the very
        // object loaded, which has two tracks.
        player.setPlaylist(playlist("list", "a.ogg"));

        assertEquals("PLAYLIST_LOADED", send(load(DAY)));
        Playlist loaded = Audio20790_PlaylistManager.getLoadedPlaylist();
        assertEquals(2, loaded.size());
        assertSame(loaded, player.getPlaylist());
        assertEquals(PlaylistStatus.FRESH, status());
        assertFalse(Audio20790_PlaylistManager.isLoadingOrExpanding(host.app));
    }

    @Test
    public void loadReportsStaleMissingUnreadableAndUnnamedFiles() throws Exception {
        // With no file the load reports NOT_FOUND; a file one day and one minute old is STALE for
        // a max age of one day; unreadable content gives ERROR_LOADING. An empty filename gives an
        // ERROR broadcast rather than a not-loaded one and leaves the status at ERROR_LOADING.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", send(load(DAY)));
        saveFile(playlist("list", "a.ogg"), System.currentTimeMillis() - DAY - 60000);
        assertEquals("PLAYLIST_NOT_LOADED STALE", send(load(DAY)));
        try (FileOutputStream out = host.app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", send(load(DAY)));
        assertEquals("ERROR ERROR_LOADING", send(intent("LOAD", "")));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void maxAgeBoundsDecideFreshOrStale() throws Exception {
        long now = System.currentTimeMillis();
        // Five seconds old: fresh for a max age of 60000 ms, stale for one of 1000 ms.
        saveFile(playlist("list", "a.ogg"), now - 5000);
        assertEquals("PLAYLIST_LOADED", send(load(60000)));
        assertEquals("PLAYLIST_NOT_LOADED STALE", send(load(1000)));
        // A timestamp 60 s in the future is stale even for a max age of a day.
        saveFile(playlist("list", "a.ogg"), now + 60000);
        assertEquals("PLAYLIST_NOT_LOADED STALE", send(load(DAY)));
        // A max age of 0 loads a file dated 0, so zero does not make every file stale.
        saveFile(playlist("list", "a.ogg"), 0);
        assertEquals("PLAYLIST_LOADED", send(load(0)));
    }

    @Test
    public void expandFillsTheShellAndSavesIt() {
        // A shell with the shipped id and no tracks, loaded in the manager and held by the player.
        Playlist shell = playlist("Audio20790/playlist_0");
        Audio20790_PlaylistManager.setLoadedPlaylist(shell);
        SoundboardService player = host.service(SoundboardService.class);
        player.setPlaylist(shell);
        // EXPAND fills the shell from the four resource arrays and, with SAVE_AFTER_EXPANDING,
        // saves it. EXPANDED therefore comes first and SAVED last, and the player still holds the
        // manager's playlist.
        assertEquals("PLAYLIST_SAVED", send(expand()));
        assertSame(Audio20790_PlaylistManager.getLoadedPlaylist(), player.getPlaylist());
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals(3, Audio20790_PlaylistManager.getLoadedPlaylist().size());
        assertEquals("Whistle", Audio20790_PlaylistManager.getLoadedPlaylist().getItem(1).title);
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(new File(host.app.getFilesDir(), FILE).exists());

        // Without a loaded playlist there is nothing to expand.
        Audio20790_PlaylistManager.setLoadedPlaylist(null);
        assertEquals("ERROR ERROR_EXPANDING", send(expand()));
    }

    @Test
    public void saveWritesTheLoadedPlaylistOrReportsWhatIsMissing() {
        Audio20790_PlaylistManager.setLoadedPlaylist(playlist("list", "a.ogg"));
        assertEquals("PLAYLIST_SAVED", send(intent("SAVE", FILE)));
        // An empty filename, and then a missing loaded playlist, each make saving fail.
        assertEquals("ERROR ERROR_SAVING", send(intent("SAVE", "")));
        Audio20790_PlaylistManager.setLoadedPlaylist(null);
        assertEquals("ERROR ERROR_SAVING", send(intent("SAVE", FILE)));
        assertFalse(Audio20790_PlaylistManager.isSavingOrExpanding(host.app));
    }

    @Test
    public void cancelEndsALoadOrAnExpansionUnderWay() throws Exception {
        saveFile(playlist("list", "a.ogg"), System.currentTimeMillis());
        for (Intent job : new Intent[] {load(DAY), expand()}) {
            Audio20790_PlaylistManager.setLoadedPlaylist(playlist("list"));
            // Built directly instead of through Host, so the test controls the worker looper.
            ServiceController<Audio20790_PlaylistManager> manager = Robolectric.buildService(Audio20790_PlaylistManager.class).create();
            Looper worker = ReflectionHelpers.getField(manager.get(), "mServiceLooper");
            // With the worker paused, both the job and the cancel are delivered before the job's
            // work runs.
            shadowOf(worker).pause();
            broadcasts.clear();
            manager.withIntent(job).startCommand(0, 1);
            manager.withIntent(intent("CANCEL", null)).startCommand(0, 2);
            shadowOf(worker).unPause();
            shadowOf(worker).idle();
            shadowOf(Looper.getMainLooper()).idle();
            // Exactly one broadcast arrives, the job's, carrying the cancelled status for its
            // kind.
            assertEquals(1, broadcasts.size());
            PlaylistStatus expected = job.getAction().endsWith("LOAD") ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.CANCELLED_EXPANDING;
            assertEquals(expected.name(), broadcasts.get(0).getStringExtra("com.mivorio.dev230101.app214460.PlaylistManager.extra.STATUS"));
            assertEquals(expected, status());
            // Destroyed each round, so the expand round gets a fresh manager.
            manager.destroy();
        }
    }

    private void setStatus(PlaylistStatus status) {
        // The status preferences are named by PREFIX without its last character, under key STATUS.
        // commit writes them before the screen reads them.
        host.app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE)
                .edit().putString("STATUS", status.name()).commit();
    }

    @Test
    public void screenShowsASavedFreshPlaylistWithTheUsersRepeatMode() throws Exception {
        // Saved under the shipped id with two tracks and dated now, next to a stored ALL_TRACKS
        // repeat mode.
        saveFile(playlist("Audio20790/playlist_0", "Bell", "Hello"), System.currentTimeMillis());
        host.app.getSharedPreferences("com.mivorio.dev230101.app214460.SoundBoardActivity", 0)
                .edit().putString("REPEAT_MODE", "ALL_TRACKS").commit();
        Audio20790 screen = host.launch().get();
        // The screen shows the two saved tracks with the user's mode, not the three shipped ones.
        Playlist shown = ReflectionHelpers.getField(screen, "playlist");
        assertEquals(2, shown.size());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, shown.repeatMode);
    }

    @Test
    public void refreshExpandsAgainWithProgressInTheMenuItem() {
        ActivityController<Audio20790> controller = host.launch();
        MenuItem refresh = shadowOf(controller.get()).getOptionsMenu().findItem(R.id.refresh);
        // The refresh item shows an action view while the expansion runs and loses it once run has
        // settled.
        shadowOf(controller.get()).clickMenuItem(R.id.refresh);
        assertNotNull(MenuItemCompat.getActionView(refresh));
        host.run();
        assertNull(MenuItemCompat.getActionView(refresh));
        assertEquals(PlaylistStatus.SAVED, status());

        shadowOf(controller.get()).clickMenuItem(R.id.refresh);
        // Cleared after the click but before run, so the queued expansion finds nothing and fails;
        // the progress view is removed on failure too.
        Audio20790_PlaylistManager.setLoadedPlaylist(null);
        host.run();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertNull(MenuItemCompat.getActionView(refresh));
    }

    private String nextManagerAction() {
        // getNextStartedService takes the intent off the queue, so the following run does not
        // start that action.
        Intent next = shadowOf(host.app).getNextStartedService();
        // Returns the part after PREFIX, such as "action.SAVE".
        return next != null ? next.getAction().substring(PREFIX.length()) : null;
    }

    @Test
    public void comingBackExpandsOrReloadsAndLeavingSavesUnlessBusy() {
        ActivityController<Audio20790> controller = host.launch();
        // Stopping the screen asks the manager to save.
        controller.pause().stop();
        assertEquals("action.SAVE", nextManagerAction());
        host.run();

        // On restart, an EXPANDED status asks for an expansion and a SAVED one for a load.
        setStatus(PlaylistStatus.EXPANDED);
        controller.restart();
        assertEquals("action.EXPAND", nextManagerAction());
        host.run();
        controller.stop();
        host.run();
        setStatus(PlaylistStatus.SAVED);
        controller.restart();
        assertEquals("action.LOAD", nextManagerAction());
        host.run();

        // While an expansion is in progress, leaving the screen queues no save.
        setStatus(PlaylistStatus.EXPANDING);
        controller.pause().stop();
        assertNull(nextManagerAction());
    }

    @Test
    public void isSameAsComparesPlaylistIds() {
        Playlist list = playlist("list", "a.ogg");
        // The same id with other tracks counts as the same playlist; another id or null does not.
        assertTrue(list.isSameAs(playlist("list", "b.ogg")));
        assertFalse(list.isSameAs(playlist("other", "a.ogg")));
        assertFalse(list.isSameAs(null));
    }

    @Test
    public void movingStopsAtTheEndsUnlessAllTracksRepeat() {
        Playlist list = playlist("list", "a.ogg", "b.ogg", "c.ogg");
        // With repeat off, previous at index 0 stays at 0 and a manual next at the last index
        // stays there. A next because the track ended leaves no current track, -1.
        list.moveToPrevious();
        assertEquals(0, list.getCurrentIndex());
        list.setCurrentIndex(2);
        list.moveToNext(Playlist.MoveTrigger.MANUAL);
        assertEquals(2, list.getCurrentIndex());
        list.moveToNext(Playlist.MoveTrigger.TRACK_ENDED);
        assertEquals(-1, list.getCurrentIndex());

        // ALL_TRACKS wraps both ways, from 2 to 0 and from 0 back to 2.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(2);
        list.moveToNext(Playlist.MoveTrigger.MANUAL);
        assertEquals(0, list.getCurrentIndex());
        list.moveToPrevious();
        assertEquals(2, list.getCurrentIndex());

        // ONE_TRACK keeps index 2 whether the track ended or next was pressed.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        list.moveToNext(Playlist.MoveTrigger.TRACK_ENDED);
        assertEquals(2, list.getCurrentIndex());
        list.moveToNext(Playlist.MoveTrigger.MANUAL);
        assertEquals(2, list.getCurrentIndex());
    }
}
