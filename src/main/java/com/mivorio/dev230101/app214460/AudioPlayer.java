/*
 * Wraps one MediaPlayer for this object's lifetime. Each play call resets it, sets a new source
 * and prepares asynchronously, and the wrapping prepared listener starts playback before the
 * caller's listener runs. Completion and errors go straight to the caller's listeners. After
 * release, no other method may be called.
 */
package com.mivorio.dev230101.app214460;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Plays one item at a time through android.media.MediaPlayer. Playback starts as soon as the
 * source is prepared, and the prepared listener is told after that.
 */
public class AudioPlayer {

    enum PlayerCapability {
        SEEK_TO
    }

    private final Context context;
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private boolean liveStream;

    AudioPlayer(Context context, AudioAttributes attributes, final MediaPlayer.OnPreparedListener preparedListener,
                MediaPlayer.OnCompletionListener completionListener, MediaPlayer.OnErrorListener errorListener) {
        this.context = context;
        mediaPlayer.setAudioAttributes(attributes);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public final void onPrepared(MediaPlayer mp) {
                // Starting here means callers never call start after preparation; by the time
                // their listener runs, the track is already playing.
                mp.start();
                preparedListener.onPrepared(mp);
            }
        });
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnErrorListener(errorListener);
    }

    /**
     * A live stream cannot seek.
     */
    boolean supportsCapability(PlayerCapability capability) {
        // SEEK_TO is the only capability that can be true. liveStream is false until the first
        // play, so seeking counts as supported before any item is set.
        return capability == PlayerCapability.SEEK_TO && !liveStream;
    }

    /**
     * Starts preparing the item: an asset from folder (the assets' root when empty), a file by
     * path, or a URL.
     */
    void play(AudioItem item, String folder) throws IOException {
        // reset brings the player back to idle from any state, which setDataSource requires before
        // a new source is set.
        mediaPlayer.reset();
        liveStream = item.type.isLiveStream();
        if (item.isAsset()) {
            // MediaPlayer lets the caller close the descriptor once setDataSource returns, so the
            // try block closes it right away.
            try (AssetFileDescriptor afd = context.getAssets().openFd(item.assetPath(folder))) {
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
        } else {
            // A file path or a URL both go through setDataSource(String).
            mediaPlayer.setDataSource(item.uri);
        }
        // This returns at once; preparation ends in the prepared listener or the error listener.
        mediaPlayer.prepareAsync();
    }

    void seekTo(int position) {
        mediaPlayer.seekTo(position);
    }

    void pause() {
        // Calling pause only while playing avoids an illegal call while the player is preparing or
        // stopped.
        if (mediaPlayer.isPlaying())
            mediaPlayer.pause();
    }

    void resume() {
        // start after a pause continues from the paused position.
        mediaPlayer.start();
    }

    void stop() {
        mediaPlayer.reset();
    }

    int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    void release() {
        mediaPlayer.release();
    }
}
