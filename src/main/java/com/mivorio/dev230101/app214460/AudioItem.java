/*
 * Value object for a playlist track: text fields, a uri and a TrackType that says how the uri is
 * read. It is Parcelable so it can travel in intents and bundles, and writeToParcel and the parcel
 * constructor must keep the same field order. equals compares every field while hashCode uses only
 * the uri.
 */
package com.mivorio.dev230101.app214460;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The uri is an asset path relative to the playlist's folder, a file
 * path, or a URL, as the type says.
 */
public class AudioItem implements Parcelable {

    /**
     * Every call to empty() returns this one object, so callers must not change its fields.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

    String title;
    String artist;
    String album;
    String year;
    String uri;
    String description;
    TrackType type;

    AudioItem(String title, String uri, String description, TrackType type) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.type = type;
    }

    private AudioItem(Parcel in) {
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        uri = in.readString();
        description = in.readString();
        // The type travels as its enum name, and valueOf reads it back, so both ends must share
        // the same TrackType constants.
        type = TrackType.valueOf(in.readString());
    }

    /**
     * Shared item whose uri is null, so it never matches a track.
     */
    static AudioItem empty() {
        return EMPTY;
    }

    static boolean isSame(AudioItem a, AudioItem b) {
        return ObjectUtils.equal(a, b);
    }

    /**
     * Comparison key for a uri: trimmed, lower case, without a trailing slash.
     */
    static String normalizeUri(String uri) {
        String key = uri.trim().toLowerCase(Locale.US);
        while (key.endsWith("/"))
            key = key.substring(0, key.length() - 1);
        return key;
    }

    boolean hasWebUri() {
        if (uri == null)
            return false;
        String key = uri.toLowerCase(Locale.US);
        return key.startsWith("http://") || key.startsWith("https://");
    }

    boolean isRemote() {
        return type == TrackType.REMOTE || type == TrackType.STREAM;
    }

    boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * Path of an asset track in the app's assets: relative to folder, or to the assets' root when
     * folder is null or empty.
     */
    String assetPath(String folder) {
        // For example, folder "music" and uri "a.mp3" give "music/a.mp3".
        return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(title, other.title) && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album) && ObjectUtils.equal(year, other.year)
                && ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(description, other.description)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // Equal items have equal uris, so hashing by uri alone agrees with equals; items that
        // differ only in other fields share a hash.
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in the parcel constructor.
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
