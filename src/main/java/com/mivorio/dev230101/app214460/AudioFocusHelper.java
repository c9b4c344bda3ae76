/*
 * Connects AudioManager's focus API to AudioService. It has two request and abandon pairs, one
 * taking an AudioFocusRequest and one using this object as listener on the music stream, and each
 * returns whether the system granted the call. Focus changes arrive in onAudioFocusChange, which
 * maps them to the service's onFocusGained or onFocusLost.
 */
package com.mivorio.dev230101.app214460;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Requests and abandons audio focus for an AudioService, and tells it when focus is lost or
 * regained.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private final AudioManager audioManager;
    private final AudioService service;

    AudioFocusHelper(Context context, AudioService service) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.service = service;
    }

    /**
     * True when focus is granted.
     */
    boolean requestFocus(AudioFocusRequest request) {
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean requestFocus(int durationHint) {
        // This object is registered as the listener, so only abandonFocus() with no argument,
        // which passes the same object, releases this request.
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
            service.onFocusGained();
        else
            service.onFocusLost(focusChange != AudioManager.AUDIOFOCUS_LOSS);
    }
}
