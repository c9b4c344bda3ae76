/*
 * Plays soundboard clips on top of AudioService. onStartCommand matches soundboard action strings
 * to the base class's play, pause, skip, stop, rewind and URL handlers. Playing while already
 * playing restarts the clip when the player can seek. Audio focus is requested as transient with
 * ducking allowed, and focusState records whether focus is held. A receiver is registered in
 * onCreate and unregistered in onDestroy, and it turns the becoming-noisy broadcast into a pause.
 */
package com.mivorio.dev230101.app214460;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    /**
     * Built once by buildFocusRequest and then reused, so requesting and abandoning focus on API
     * 26+ pass the same object.
     */
    protected AudioFocusRequest audioFocusRequest = null;

    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {

                Intent serviceIntent = new Intent("com.mivorio.dev230101.app214460.soundboard.action.PAUSE", null, context, AudioService.class);
                serviceIntent.putExtra("com.mivorio.dev230101.app214460.extra.IGNORE_PAUSE_IF_STOPPED", true);

                // The pause intent goes straight into this instance's onStartCommand, so it runs
                // synchronously inside onReceive and never reaches the system.
                SoundboardService.this.onStartCommand(serviceIntent, 0, 0);
            }
        }
    };

    @Override
    final void play(Intent intent) {

        // Restart from the beginning when already playing and the player can seek.
        if (playbackState == PlaybackState.Playing && player != null && player.supportsCapability(AudioPlayer.PlayerCapability.SEEK_TO)) {

            // Example: tapping a sound halfway through seeks it to 0, and super.play then plays it
            // again from the start.
            player.seekTo(0);

        }

        super.play(intent);
    }

    /**
     * This hook and the ones below are final and empty, so these base-class callbacks do nothing
     * for this service.
     */
    @Override
    protected final void onPositionChanged(String mediaID, long position) {
    }

    @Override
    protected final void onSourceChanged(String mediaID) {
    }

    @Override
    protected final void onPlaybackStarted() {
    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    protected final void onBufferingComplete() {
    }

    @Override
    final int getStreamType() {
        return 1;
    }

    @Override
    final int getServiceType() {
        return 2;
    }

    @Override
    public final String getPlayAction() {
        // These strings must stay identical to the ones compared in onStartCommand, or the
        // matching command is silently ignored.
        return "com.mivorio.dev230101.app214460.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev230101.app214460.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev230101.app214460.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev230101.app214460.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev230101.app214460.soundboard.action.REWIND";
    }

    @Override
    final void requestAudioFocus() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Focus is requested only when it is not already held. focusState changes only when
            // the request succeeds, so a failed request leaves it as it was.
            if ((focusState != FocusState.Focused) && (focusListener != null) && (focusListener.requestFocus(buildFocusRequest())))
                focusState = FocusState.Focused;
        }
        else if ((focusState != FocusState.Focused) && (focusListener != null) && (focusListener.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)))
            focusState = FocusState.Focused;
    }

    @Override
    final AudioFocusRequest buildFocusRequest() {

        // Callers check that focusListener is non-null before calling this. That check matters
        // because the builder throws on a null listener, and the listener is fixed into the cached
        // request.
        if (audioFocusRequest == null) {
            audioFocusRequest =
                    new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                            .setAudioAttributes(getAudioAttributes())
                            .setAcceptsDelayedFocusGain(true)
                            .setWillPauseWhenDucked(true)
                            .setOnAudioFocusChangeListener(focusListener)
                            .build();
        }

        return audioFocusRequest;
    }

    @Override
    final void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // On a failed abandon, focusState stays Focused, so a later call will try again.
            if ((focusState == FocusState.Focused) && (focusListener != null) && (focusListener.abandonFocus(buildFocusRequest())))
                focusState = FocusState.NoFocus;
        }
        else if ((focusState == FocusState.Focused) && (focusListener != null) && (focusListener.abandonFocus()))
            focusState = FocusState.NoFocus;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder that wraps this same service instance.
        return new LocalBinder<SoundboardService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {

            // Any exception is swallowed, so a failure to register does not stop the service from
            // being created.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));

        } catch (Exception exc) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {

            // Unregistering a receiver that was never registered throws. That exception is caught
            // here, so onDestroy still finishes.
            getApplicationContext().unregisterReceiver(noisyReceiver);

        } catch (Exception exc) {
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlaybackState(AudioService.PlaybackState.Playing);

        // Example: for a track titled "Bell", the notification reads "Bell (" + the playing string
        // + ")".
        setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");

        updateNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent is ignored, and the method still returns START_NOT_STICKY.
        if (intent != null) {

            final String action = intent.getAction();


            if ("com.mivorio.dev230101.app214460.soundboard.action.PLAY".equals(action)) {

                play(intent);

            } else if ("com.mivorio.dev230101.app214460.soundboard.action.PAUSE".equals(action)) {

                pause(true);

            } else if ("com.mivorio.dev230101.app214460.soundboard.action.SKIP".equals(action)) {

                skip();

            } else if ("com.mivorio.dev230101.app214460.soundboard.action.STOP".equals(action)) {

                stop();

            } else if ("com.mivorio.dev230101.app214460.soundboard.action.REWIND".equals(action)) {

                rewind();

            } else if ("com.mivorio.dev230101.app214460.soundboard.action.URL".equals(action)) {

                handleUrl(intent);

            } else if ("com.mivorio.dev230101.app214460.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {

                pauseIfPlaying();
            } else if ("com.mivorio.dev230101.app214460.soundboard.action.PLAY_IF_PAUSED".equals(action)) {

                // Any action not listed here falls through and does nothing.
                playIfPaused(intent);
            }
        }

		// START_NOT_STICKY stops the system from recreating the service after killing it, unless
		// there are start intents still pending.
		return START_NOT_STICKY;

    }
}
