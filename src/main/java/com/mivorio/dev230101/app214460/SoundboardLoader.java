package com.mivorio.dev230101.app214460;

/**
 * Loader tied to the audio cache service; the soundboard screen only holds and drops it.
 */
public class SoundboardLoader {
}
