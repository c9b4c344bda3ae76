/*
 * Names where a track's audio comes from.
 */
package com.mivorio.dev230101.app214460;

import java.util.Locale;

/**
 * Kind of a track, named in R.array.Audio20790_track_types: an asset of the playlist's folder, a
 * file by path, a remote file by URL, or a live stream by URL.
 */
public enum TrackType {
    ASSET,
    FILE,
    REMOTE,
    STREAM;

    /**
     * For example "asset" gives ASSET. An unknown name throws IllegalArgumentException.
     */
    static TrackType fromName(String name) {
        // Spaces and case are ignored, so " Remote " gives REMOTE; Locale.US keeps the
        // upper-casing independent of the device locale.
        return valueOf(name.trim().toUpperCase(Locale.US));
    }

    boolean isLiveStream() {
        return this == STREAM;
    }
}
