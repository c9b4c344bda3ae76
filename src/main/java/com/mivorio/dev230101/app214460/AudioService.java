/*
 * Plays a Playlist through an AudioPlayer. It is driven by action intents in onStartCommand and by
 * bound clients through LocalBinder. Each play request needs audio focus from AudioFocusHelper and
 * moves the PlaybackState from Stopped to Preparing to Playing, and between Playing and Paused.
 * Every state, position, track and text change goes out as a local broadcast. Playlists may arrive
 * later: play records a pending id, and the static handOver posts each loaded playlist to every
 * live instance on the main thread. When a track ends, Playlist's move logic picks the next one.
 */
package com.mivorio.dev230101.app214460;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Plays the tracks of a playlist, one at a time, and keeps a foreground notification while it
 * plays. State changes go out as local broadcasts. Repeat mode decides what follows a finished
 * track.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    /**
     * Stopped is the starting state, and isPlaying counts Preparing as playing.
     */
    enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    /**
     * The state becomes Focused only after a granted request or a focus gain, and a transient loss
     * leaves it Focused.
     */
    enum FocusState {
        Focused,
        NoFocus
    }

    /**
     * Names of the extras read from incoming intents and written to the broadcasts below.
     */
    static final String EXTRA_TRACK_INDEX = "com.mivorio.dev230101.app214460.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev230101.app214460.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev230101.app214460.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev230101.app214460.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_TITLE = "com.mivorio.dev230101.app214460.extra.TITLE";
    static final String EXTRA_STATE = "com.mivorio.dev230101.app214460.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.mivorio.dev230101.app214460.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev230101.app214460.extra.ERROR_MESSAGE";

    /**
     * Actions of the local broadcasts; each is sent with CATEGORY_DEFAULT added.
     */
    static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev230101.app214460.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev230101.app214460.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev230101.app214460.broadcast.TRACK_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev230101.app214460.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_ERROR = "com.mivorio.dev230101.app214460.broadcast.ERROR";

    /**
     * The channel is created in onCreate on Android 8 and later.
     */
    private static final String CHANNEL_ID = "audio_playback";

    /**
     * Services that are alive, so a playlist loaded or expanded elsewhere reaches them.
     */
    private static final Set<AudioService> runningServices = new CopyOnWriteArraySet<AudioService>();

    PlaybackState playbackState = PlaybackState.Stopped;
    AudioPlayer player;
    FocusState focusState = FocusState.NoFocus;
    AudioFocusHelper focusListener;
    /**
     * Kept from the last play intent that carried it, and echoed in every state broadcast.
     */
    int playerType;

    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private AudioItem currentItem;
    /**
     * False until setAutoResume is called, so a track paused by a focus loss stays paused by
     * default.
     */
    private boolean autoResume;
    /**
     * Set only when a focus loss paused a playing track, and cleared by a new track, stopPlayback
     * and any focus gain.
     */
    private boolean pausedByFocusLoss;
    private String nowPlayingText;
    private String notificationText;
    /**
     * The id of a playlist that was asked for but has not yet arrived; pendingTrackIndex is the
     * track to play then, where -1 means the current track or the first.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    /**
     * Called on the playlist manager's worker thread; the playlist is handed over on the main
     * thread.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist playlist) {
        if (playlist == null)
            return;
        // Posting to the main looper runs playlistArrived on the same thread as onStartCommand and
        // the lifecycle calls, so the service's fields are never touched from the worker thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public final void run() {
                for (AudioService service : runningServices)
                    service.playlistArrived(playlist);
            }
        });
    }

    /**
     * A playlist this service waits for is played from the requested track. The same playlist
     * reloaded replaces the one held, keeping its current index.
     */
    private void playlistArrived(Playlist newPlaylist) {
        // A playlist that is neither awaited nor a reload of the held one is ignored.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(newPlaylist.id)) {
            playlist = newPlaylist;
            pendingPlaylistId = null;
            playTrack(pendingTrackIndex);
        } else if (playlist != null && playlist != newPlaylist && playlist.isSameAs(newPlaylist)) {
            if (newPlaylist.isValidIndex(playlist.getCurrentIndex()))
                newPlaylist.setCurrentIndex(playlist.getCurrentIndex());
            playlist = newPlaylist;
        }
    }

    /**
     * onStartCommand matches intents against these getters, so a subclass that overrides one
     * changes the action it answers to.
     */
    public String getPlayAction() {
        return "com.mivorio.dev230101.app214460.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.mivorio.dev230101.app214460.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.mivorio.dev230101.app214460.audio.action.STOP";
    }

    public String getSkipAction() {
        return "com.mivorio.dev230101.app214460.audio.action.SKIP";
    }

    public String getRewindAction() {
        return "com.mivorio.dev230101.app214460.audio.action.REWIND";
    }

    int getStreamType() {
        return AudioManager.STREAM_MUSIC;
    }

    /**
     * Also the id of this service's notification.
     */
    int getServiceType() {
        // The same value is the notification id for startForeground and for notify.
        return 1;
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    AudioFocusRequest buildFocusRequest() {
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(getAudioAttributes())
                .setOnAudioFocusChangeListener(focusListener)
                .build();
    }

    void requestAudioFocus() {
        // A request is made only while not focused, and the state changes only when the request is
        // granted, so a denied request leaves NoFocus and playItem reports an error.
        if (focusState != FocusState.Focused && focusListener != null && focusListener.requestFocus(AudioManager.AUDIOFOCUS_GAIN))
            focusState = FocusState.Focused;
    }

    void abandonAudioFocus() {
        // If the system refuses to abandon focus, the state stays Focused.
        if (focusState == FocusState.Focused && focusListener != null && focusListener.abandonFocus())
            focusState = FocusState.NoFocus;
    }

    // Hooks for subclasses, called as playback moves on.
    protected void onPositionChanged(String mediaID, long position) {
    }

    /**
     * Gets the new item's uri before the track-changed broadcast goes out.
     */
    protected void onSourceChanged(String mediaID) {
    }

    /**
     * Runs each time the state becomes Playing, including after a resume.
     */
    protected void onPlaybackStarted() {
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackStopped() {
    }

    protected void onBufferingComplete() {
    }

    /**
     * Plays TRACK_INDEX of the playlist; -1 plays the playlist's current track, or the first. A
     * PLAYLIST_ID this service does not hold is asked for with PLAYLIST_LOAD_INTENT, and the
     * track is played once the playlist arrives.
     */
    void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        // An intent without the extra keeps the previous player type.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Playback is deferred when the intent names a playlist other than the held one, or names
        // one while none is held; an intent with no id plays from the held playlist.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    // The playlist comes back through onPlaylistLoaded, handOver and
                    // playlistArrived, which then plays pendingTrackIndex.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled intent clears the pending id, so a later arrival with that id is
                    // not played; no error is broadcast. Without a load intent the id stays
                    // pending until the playlist is loaded elsewhere.
                    pendingPlaylistId = null;
                }
            }
            // The current track, if any, keeps playing until the requested playlist arrives.
            return;
        }
        playTrack(index);
    }

    private void playTrack(int index) {
        if (playlist == null) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        if (index < 0)
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        if (!playlist.isValidIndex(index)) {
            sendError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        AudioItem item = playlist.getItem(index);
        // The index is set before the checks below, so the playlist follows the request even when
        // the same track simply goes on.
        playlist.setCurrentIndex(index);
        // The same track goes on: a paused one from where it was, a playing one from where it is
        // (a subclass may have moved it back to 0).
        if (playbackState == PlaybackState.Paused && item.equals(currentItem)) {
            resume();
            return;
        }
        if (playbackState == PlaybackState.Playing && item.equals(currentItem)) {
            positionChanged(player.getCurrentPosition());
            return;
        }
        playItem(item, playlist.folder);
    }

    private void playItem(AudioItem item, String folder) {
        // Without focus the method returns before anything changes, so the current item and the
        // state stay as they were.
        requestAudioFocus();
        if (focusState != FocusState.Focused) {
            sendError(getString(R.string.error_no_audio_focus));
            return;
        }
        // The player is created once and reused for every track, and it is released only in
        // onDestroy.
        if (player == null)
            player = new AudioPlayer(this, getAudioAttributes(), this, new MediaPlayer.OnCompletionListener() {
                @Override
                public final void onCompletion(MediaPlayer mp) {
                    onTrackFinished();
                }
            }, new MediaPlayer.OnErrorListener() {
                @Override
                public final boolean onError(MediaPlayer mp, int what, int extra) {
                    // The title is read before stopPlayback clears currentItem.
                    String title = currentItem != null ? currentItem.title : "";
                    stopPlayback();
                    sendError(getString(R.string.error_playing_track, title));
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                }
            });
        // currentItem is set before the broadcasts, so receivers that query the service see the
        // new track, and position 0 is announced before preparation starts.
        currentItem = item;
        pausedByFocusLoss = false;
        setNowPlayingText(item.title);
        onSourceChanged(item.uri);
        sendLocalBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        positionChanged(0);
        try {
            // The state is Preparing before the source is set; a synchronous failure is caught
            // below and stopPlayback moves the state to Stopped.
            setPlaybackState(PlaybackState.Preparing);
            player.play(item, folder);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            stopPlayback();
            sendError(getString(R.string.error_playing_track, item.title));
        }
    }

    /**
     * What follows a track that played to its end is up to the repeat mode; nothing follows a
     * track played by URL.
     */
    private void onTrackFinished() {
        // equals compares every field, so a next track follows only while the finished item is
        // still the playlist's current item.
        if (playlist != null && currentItem != null && currentItem.equals(playlist.getCurrentItem())) {
            playlist.moveToNext(Playlist.MoveTrigger.TRACK_ENDED);
            // A current index of -1 after the move means there is no next track, and playback
            // stops.
            if (playlist.getCurrentIndex() != -1) {
                playItem(playlist.getCurrentItem(), playlist.folder);
                return;
            }
        }
        stopPlayback();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // resume also calls this, with a null player, to go back to Playing.
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getTrackTitle());
        updateNotification();
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        // The hook runs before the broadcast goes out.
        if (state == PlaybackState.Playing)
            onPlaybackStarted();
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        sendLocalBroadcast(intent);
    }

    private void positionChanged(int position) {
        // The uri is null when no track is set.
        onPositionChanged(currentItem != null ? currentItem.uri : null, position);
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        sendLocalBroadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendLocalBroadcast(intent);
    }

    private void sendLocalBroadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        sendLocalBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
    }

    void setNotificationText(String text) {
        notificationText = text;
    }

    String getTrackTitle() {
        return currentItem != null && currentItem.title != null ? currentItem.title : getString(R.string.no_track);
    }

    /**
     * In the foreground while playing; a paused track keeps its notification out of the
     * foreground. Touching it opens the app.
     */
    void updateNotification() {
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(notificationText)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        // getLaunchIntentForPackage may return null, and then the notification opens nothing when
        // touched.
        if (launch != null) {
            launch.putExtra("fromNotification", true);
            // Android 12 and later require a mutability flag on PendingIntent.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        }
        Notification notification = builder.build();
        // Preparing and Stopped leave the notification as it is.
        if (playbackState == PlaybackState.Playing) {
            startForeground(getServiceType(), notification);
        } else if (playbackState == PlaybackState.Paused) {
            // stopForeground(false) keeps the notification on screen, and notify with the same id
            // updates its text.
            stopForeground(false);
            notificationManager.notify(getServiceType(), notification);
        }
    }

    /**
     * With ignoreIfStopped, a stopped service stays stopped; otherwise it counts as paused.
     */
    void pause(boolean ignoreIfStopped) {
        // Example: pause(false) while stopped moves to Paused with no track, and a later resume
        // then does nothing because currentItem is null.
        if (playbackState == PlaybackState.Stopped && ignoreIfStopped)
            return;
        if (player != null)
            player.pause();
        setPlaybackState(PlaybackState.Paused);
        onPlaybackPaused();
        // A position is reported only when there is a player and a track.
        if (player != null && currentItem != null)
            positionChanged(player.getCurrentPosition());
        setNotificationText(getTrackTitle());
        updateNotification();
    }

    private void resume() {
        requestAudioFocus();
        // Without focus, or with nothing loaded, resume does nothing: the state stays Paused and
        // no error is broadcast.
        if (focusState != FocusState.Focused || player == null || currentItem == null)
            return;
        player.resume();
        // Reuses the prepared steps: the state becomes Playing and the notification goes back to
        // the foreground.
        onPrepared(null);
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing)
            pause(true);
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused)
            resume();
    }

    /**
     * Moves to the next track, and plays it unless stopped.
     */
    void skip() {
        if (playlist == null)
            return;
        playlist.moveToNext(Playlist.MoveTrigger.MANUAL);
        moved();
    }

    void rewind() {
        if (playlist == null)
            return;
        playlist.moveToPrevious();
        moved();
    }

    private void moved() {
        // While Preparing, Playing or Paused, the new track plays, so a paused service starts
        // playing; when stopped, only the track change is broadcast so clients can show the new
        // selection.
        if (playbackState != PlaybackState.Stopped && playlist.getCurrentItem() != null)
            playItem(playlist.getCurrentItem(), playlist.folder);
        else
            sendLocalBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
    }

    void stop() {
        stopPlayback();
        // stopSelf comes after playback stops; a service that still has bound clients is not
        // destroyed until they unbind.
        stopSelf();
    }

    void stopPlayback() {
        // reset keeps the player for reuse, and only onDestroy releases it.
        if (player != null)
            player.stop();
        currentItem = null;
        pausedByFocusLoss = false;
        abandonAudioFocus();
        // stopForeground(true) also removes the notification.
        stopForeground(true);
        setNowPlayingText(getString(R.string.no_track));
        setPlaybackState(PlaybackState.Stopped);
        onPlaybackStopped();
    }

    /**
     * Plays the stream or file at the intent's data URI, outside the playlist.
     */
    void handleUrl(Intent intent) {
        String url = intent.getDataString();
        if (url == null)
            return;
        String title = intent.getStringExtra(EXTRA_TITLE);
        // The item is a STREAM with a null folder and is not in the playlist; its title falls back
        // to the URL.
        playItem(new AudioItem(title != null ? title : url, url, null, TrackType.STREAM), null);
    }

    /**
     * A transient loss keeps the focus request, so stopping still abandons it.
     */
    void onFocusLost(boolean transientLoss) {
        // After a permanent loss the next play must request focus again.
        if (!transientLoss)
            focusState = FocusState.NoFocus;
        if (playbackState == PlaybackState.Playing) {
            pause(true);
            // The flag is set after pause, so onFocusGained can tell a focus-loss pause from a
            // user's pause; a track still preparing is not paused.
            pausedByFocusLoss = true;
        }
    }

    /**
     * A track paused by a focus loss plays on only with auto-resume.
     */
    void onFocusGained() {
        focusState = FocusState.Focused;
        if (pausedByFocusLoss && autoResume && playbackState == PlaybackState.Paused)
            resume();
        // The flag is cleared whether or not playback resumed, so a later gain never resumes it.
        pausedByFocusLoss = false;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /**
     * -1 when nothing is loaded.
     */
    int getCurrentPosition() {
        // Also -1 while stopped.
        return player != null && currentItem != null && playbackState != PlaybackState.Stopped ? player.getCurrentPosition() : -1;
    }

    boolean isPlaying() {
        return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing;
    }

    boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    boolean isStreaming() {
        return isPlaying() && currentItem != null && currentItem.isRemote();
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        // The mode is kept here too, so getRepeatMode has a value while no playlist is held.
        repeatMode = mode;
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    Playlist.RepeatMode getRepeatMode() {
        // The held playlist's mode wins over the stored one.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    boolean hasCurrentTrack() {
        return currentItem != null;
    }

    PlaybackState getPlaybackState() {
        return playbackState;
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder around this instance.
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
        focusListener = new AudioFocusHelper(this, this);
        nowPlayingText = getString(R.string.no_track);
        // The service is registered last, so handOver reaches it only after it is fully set up.
        runningServices.add(this);
    }

    @Override
    public void onDestroy() {
        // The service is removed first, so no playlist arrives during teardown.
        runningServices.remove(this);
        // stopPlayback releases focus and leaves the foreground before the player is released.
        if (playbackState != PlaybackState.Stopped)
            stopPlayback();
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Intents with any other action are ignored.
            if (getPlayAction().equals(action))
                play(intent);
            else if (getPauseAction().equals(action))
                pause(true);
            else if (getStopAction().equals(action))
                stop();
            else if (getSkipAction().equals(action))
                skip();
            else if (getRewindAction().equals(action))
                rewind();
        }
        // START_NOT_STICKY keeps the system from restarting the service after it is killed; the
        // null check still guards onStartCommand.
        return START_NOT_STICKY;
    }
}
