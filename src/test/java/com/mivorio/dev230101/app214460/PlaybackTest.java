/*
 * Tests playback through the screen, the soundboard service and the audio service. In launch, each
 * test gets a fresh Host and a launched screen, and holds the SoundboardService instance the
 * screen is bound to. Actions go in as taps, clicks, context entries, menu clicks or service
 * intents, and each helper ends with host.run so assertions see the settled state. Time moves only
 * through the main looper's clock. Every sound lasts Host.SOUND_MILLISECS, 600 ms, so the
 * track-end tests step 700 ms. The shipped list is Bell, Whistle and Hello at rows 0 to 2.
 */
package com.mivorio.dev230101.app214460;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.Surface;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Prefix of the soundboard service's actions, completed in the tests with PLAY, SKIP, STOP and
     * the rest.
     */
    private static final String SB = "com.mivorio.dev230101.app214460.soundboard.action.";
    private Host host;
    private ActivityController<Audio20790> controller;
    private Audio20790 screen;
    private SoundboardService service;
    /**
     * Error messages and state names from local broadcasts, in arrival order.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void launch() {
        // Host comes first, so its bound services exist before the screen binds them.
        host = new Host();
        controller = host.launch();
        screen = controller.get();
        // The same instance Host created and handed to the screen's bind, not a new one.
        service = host.service(SoundboardService.class);
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        // Adding the default category lets the filter match broadcasts sent with it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String error = intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
                // An error broadcast records its message; any other records its state.
                broadcasts.add(error != null ? error : intent.getStringExtra(AudioService.EXTRA_STATE));
            }
        }, filter);
    }

    private void tap(int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The list needs a layout before it has view holders to click.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        host.run();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void context(int track, String entry) {
        Host.choose(screen, track, entry);
        host.run();
    }

    private void send(Intent intent) {
        host.app.startService(intent.setClass(host.app, SoundboardService.class));
        host.run();
    }

    private void elapse(long millis) {
        // Advances the main looper's clock and runs what falls due, so a playing track moves on by
        // that many milliseconds.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        host.run();
    }

    private String playing() {
        // Gives null unless a track is current and playing, so a paused or stopped player reads as
        // null.
        return service.isPlaying() && service.hasCurrentTrack() ? service.getCurrentItem().title : null;
    }

    @Test
    public void tappingATrackPlaysItAndTappingItAgainStartsItFromZero() {
        tap(1);
        assertEquals("Whistle", playing());
        assertEquals("Whistle (Playing)", shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));
        assertTrue(broadcasts.contains("Playing"));
        // After 400 ms the 600 ms sound is still playing. A second tap on the same row then
        // restarts it rather than pausing it.
        elapse(400);
        assertTrue(service.getCurrentPosition() >= 400);
        tap(1);
        assertEquals("Whistle", playing());
        assertTrue(service.getCurrentPosition() < 100);
    }

    @Test
    public void buttonsAndContextItemsDriveThePlayer() {
        // Next with nothing playing selects index 0 but starts no playback.
        click(R.id.next);
        assertNull(playing());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        click(R.id.play);
        assertEquals("Bell", playing());
        click(R.id.next);
        assertEquals("Whistle", playing());
        click(R.id.prev);
        assertEquals("Bell", playing());
        // Bell runs 300 ms before the pause, so the later play can be checked to resume from there
        // and not from zero.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        click(R.id.pause);
        assertTrue(service.isPaused());
        click(R.id.play);
        assertEquals("Bell", playing());
        assertTrue(service.getCurrentPosition() >= 300);
        click(R.id.stop);
        assertTrue(service.isStopped());
        // Context entries act on the long-pressed row, so Play on row 2 starts Hello.
        context(2, "Play");
        assertEquals("Hello", playing());
        context(2, "Pause");
        assertTrue(service.isPaused());
        context(2, "Play");
        assertEquals("Hello", playing());
        context(2, "Stop");
        assertTrue(service.isStopped());
    }

    @Test
    public void repeatIndicatorCyclesTheModesAndTheMenuChecksIt() {
        // The indicator cycles single, all, then off. Each step shows a toast, sets the service's
        // mode, saves the mode's name under REPEAT_MODE and checks the matching menu item.
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service.getRepeatMode());
            assertEquals(modes[i].name(), screen.getSharedPreferences("com.mivorio.dev230101.app214460.SoundBoardActivity", 0).getString("REPEAT_MODE", null));
            Menu menu = shadowOf(screen).getOptionsMenu();
            // Called directly so the menu's check marks are refreshed before they are read.
            screen.onPrepareOptionsMenu(menu);
            assertTrue(menu.findItem(items[i]).isChecked());
        }
        // The menu item sets the mode directly, with no cycling.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    @Test
    public void optionsMenuSharesStopsAndShowsTheCurrentTrack() {
        // With no current track, the share text falls back to Soundboard. Once next selects Bell,
        // it names the track even though nothing plays.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Soundboard", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        click(R.id.next);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Bell", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        tap(2);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Hello", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // The menu click goes around the helpers, so run is called by hand.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertTrue(service.isStopped());
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serviceObeysItsCommands() {
        // Playing requests audio focus, and the STOP at the end abandons it.
        send(new Intent(SB + "PLAY").putExtra(AudioService.EXTRA_TRACK_INDEX, 1));
        assertEquals("Whistle", playing());
        assertNotNull(shadowOf((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest());
        send(new Intent(SB + "SKIP"));
        assertEquals("Hello", playing());
        send(new Intent(SB + "REWIND"));
        assertEquals("Whistle", playing());
        send(new Intent(SB + "PAUSE_IF_PLAYING"));
        assertTrue(service.isPaused());
        send(new Intent(SB + "PLAY_IF_PAUSED"));
        assertEquals("Whistle", playing());
        // A becoming-noisy broadcast, as sent when audio output is about to switch to the speaker,
        // pauses the player.
        host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        host.run();
        assertTrue(service.isPaused());
        // PLAY_IF_PAUSED followed by PAUSE leaves the player paused.
        send(new Intent(SB + "PLAY_IF_PAUSED"));
        send(new Intent(SB + "PAUSE"));
        assertTrue(service.isPaused());
        // The URL action plays the intent's data uri, which then serves as the track title.
        send(new Intent(SB + "URL", Uri.parse("file:///sdcard/song.ogg")));
        assertEquals("file:///sdcard/song.ogg", playing());
        send(new Intent(SB + "STOP"));
        assertTrue(service.isStopped());
        assertNotNull(shadowOf((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE)).getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void audioServicePlayLoadsAPlaylistItLacksAndThenPlays() {
        // AudioService gets a track index, a playlist id and a PendingIntent that starts the
        // playlist manager's load of the saved file. The test expects it to load the playlist it
        // lacks and then play index 2, Hello.
        Intent play = new Intent("com.mivorio.dev230101.app214460.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 2)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "Audio20790/playlist_0")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(host.app, 1,
                        Audio20790_PlaylistManager.createLoadIntent(host.app, "Audio20790_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
        host.app.startService(play);
        host.run();
        AudioService audio = host.service(AudioService.class);
        assertTrue(audio.isPlaying());
        assertEquals("Hello", audio.getCurrentItem().title);
    }

    @Test
    public void leavingTheScreenStopsPlaybackButARotationDoesNot() {
        tap(0);
        // Rotating before recreate makes this a configuration change, which playback survives.
        shadowOf(screen.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        controller.recreate();
        screen = controller.get();
        host.run();
        assertEquals("Bell", playing());
        // A plain pause stops playback, and so does userLeaving.
        controller.pause();
        host.run();
        assertTrue(service.isStopped());
        controller.resume();
        tap(0);
        controller.userLeaving();
        host.run();
        assertTrue(service.isStopped());
        tap(0);
        // Changing the rotation before pause makes the pause one of a coming rotation, so Bell
        // keeps playing. Destroying the screen afterwards stops it.
        shadowOf(screen.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_0);
        controller.pause();
        host.run();
        assertEquals("Bell", playing());
        controller.stop().destroy();
        host.run();
        assertTrue(service.isStopped());
    }

    @Test
    public void repeatModesDecideWhatFollowsAtTheListsEnds() {
        send(new Intent(SB + "PLAY").putExtra(AudioService.EXTRA_TRACK_INDEX, 1));
        // Whistle's 600 ms are over within 700, and with repeat off the next track, Hello,
        // follows. Another 700 ends the list and stops the player.
        elapse(700);
        assertEquals("Hello", playing());
        elapse(700);
        assertTrue(service.isStopped());
        // With ONE_TRACK, Hello starts again after it ends.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        tap(2);
        elapse(700);
        assertEquals("Hello", playing());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        // With ALL_TRACKS the end of the last track wraps to Bell, and REWIND from Bell wraps back
        // to Hello.
        elapse(700);
        assertEquals("Bell", playing());
        send(new Intent(SB + "REWIND"));
        assertEquals("Hello", playing());
        send(new Intent(SB + "SKIP"));
        // SKIP from Hello wraps to Bell. Then, with repeat off, REWIND at the first track stays on
        // Bell and SKIP at the last stays on Hello.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        send(new Intent(SB + "REWIND"));
        assertEquals("Bell", playing());
        send(new Intent(SB + "PLAY").putExtra(AudioService.EXTRA_TRACK_INDEX, 2));
        send(new Intent(SB + "SKIP"));
        assertEquals("Hello", playing());
    }

    @Test
    public void refusedFocusAndAnIndexOutOfRangePlayNothingAndTellTheScreen() {
        // Index 3 is past the three tracks: nothing plays, and the screen's title says so.
        send(new Intent(SB + "PLAY").putExtra(AudioService.EXTRA_TRACK_INDEX, 3));
        assertNull(playing());
        assertEquals("Could not get the selected track", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        // Focus is refused for the next request, so the tap plays nothing and broadcasts an error
        // message.
        shadowOf((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE)).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        tap(0);
        assertNull(playing());
        assertEquals("Another app is playing audio", broadcasts.get(broadcasts.size() - 1));
    }
}
