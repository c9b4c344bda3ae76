/*
 * Holds a track list with a current index (-1 for none), a position and play modes, and moves the
 * index for previous and next according to the repeat mode. PlaylistLoader turns a playlist into a
 * JSON object with a save timestamp and back again, using private app files. PlaylistExpander
 * fills a track list from parallel string arrays and builds a Playlist from it. Both helpers can
 * be cancelled from another thread through a volatile state that their loops poll. The copy
 * constructor takes the playlist out of a loader, so it needs a finished load.
 */
package com.mivorio.dev230101.app214460;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Ordered list of tracks with a current index and the repeat and shuffle modes. PlaylistLoader
 * reads and writes it as JSON in the app's files directory; PlaylistExpander builds it from the
 * resource arrays.
 */
public class Playlist {

    enum PlaylistType {
        MANUAL
    }

    enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * MANUAL is a move the user asked for; TRACK_ENDED follows a track that played to its end.
     */
    enum MoveTrigger {
        MANUAL,
        TRACK_ENDED
    }

    PlaylistType type = PlaylistType.MANUAL;
    String id;
    String title;
    String folder;
    String description;
    String sourceUrl;
    String ownerClassName;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Callers see this list directly; the copy constructor shares the loader's list rather than
     * copying it.
     */
    List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * toJson never writes this and fromJson never reads it, so it does not survive a save and
     * load.
     */
    AudioService.PlaybackState savedState;
    /**
     * -1 means no current track; getCurrentItem then returns null.
     */
    int currentIndex = -1;
    long currentPosition;

    /**
     * Used only by fromJson and PlaylistExpander.build, which fill the fields themselves.
     */
    private Playlist() {
    }

    /**
     * loader.playlist is null until load succeeds or the loader is built with a playlist, so one
     * of those must come first; savedState is not copied.
     */
    Playlist(PlaylistLoader loader, Context context) {
        Playlist loaded = loader.playlist;
        type = loaded.type;
        id = loaded.id;
        title = loaded.title;
        folder = loaded.folder;
        description = loaded.description;
        sourceUrl = loaded.sourceUrl;
        ownerClassName = loaded.ownerClassName;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        items = loaded.items;
        currentIndex = loaded.currentIndex;
        currentPosition = loaded.currentPosition;
    }

    /**
     * The modes and index start from the field initializers, so there is nothing to repair here.
     */
    static void checkDefaults() {
    }

    /**
     * True when the screen's playlist goes through the playlist manager rather than being built
     * straight from the resource arrays.
     */
    static boolean isExpandable(Context context) {
        // The flag comes from a boolean resource, so it can differ by resource qualifier.
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    int size() {
        return items != null ? items.size() : 0;
    }

    /**
     * Same logical playlist: the ids match. A null other is never the same.
     */
    boolean isSameAs(Playlist other) {
        // A playlist with a null id matches only itself, so two playlists without ids are never
        // the same.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    AudioItem getItem(int index) {
        // An out-of-range index, including -1, gives null rather than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Before the first track, ALL_TRACKS wraps to the last one; otherwise it stays on the first.
     */
    void moveToPrevious() {
        int size = size();
        if (size == 0) {
            currentIndex = -1;
            return;
        }
        // Clamping to size pulls an index past the end back to the last track: with 3 tracks and
        // index 5, previous is 2. Index 0 or -1 gives a negative value, which wraps to 2 under
        // ALL_TRACKS and becomes 0 otherwise.
        int previous = Math.min(currentIndex, size) - 1;
        if (previous < 0)
            previous = repeatMode == RepeatMode.ALL_TRACKS ? size - 1 : 0;
        currentIndex = previous;
    }

    /**
     * After a track ends, ONE_TRACK stays on it. Past the last track, ALL_TRACKS wraps to the
     * first; otherwise a manual move stays on the last track and an ended track leaves no current
     * index (-1), so nothing follows.
     */
    void moveToNext(MoveTrigger trigger) {
        int size = size();
        if (size == 0) {
            currentIndex = -1;
            return;
        }
        // The valid-index check lets a playlist with no current track (-1) still advance under
        // ONE_TRACK.
        if (trigger == MoveTrigger.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return;
        // From -1 the next index is 0, so an ended playlist restarts at the first track on the
        // next move. With 3 tracks at index 2 and OFF, TRACK_ENDED gives -1 and MANUAL keeps 2.
        int next = currentIndex + 1;
        if (next >= size) {
            if (repeatMode == RepeatMode.ALL_TRACKS)
                next = 0;
            else
                next = trigger == MoveTrigger.MANUAL ? size - 1 : -1;
        }
        currentIndex = next;
    }

    /**
     * putOpt leaves null fields out, and fromJson reads missing optional keys back as null. The
     * enum names are always written because fromJson requires them, so every track needs a
     * non-null type.
     */
    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", type.name());
        json.putOpt("id", id);
        json.putOpt("title", title);
        json.putOpt("folder", folder);
        json.putOpt("description", description);
        json.putOpt("sourceUrl", sourceUrl);
        json.putOpt("ownerClassName", ownerClassName);
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("currentIndex", currentIndex);
        json.put("currentPosition", currentPosition);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            JSONObject track = new JSONObject();
            track.putOpt("title", item.title);
            track.putOpt("artist", item.artist);
            track.putOpt("album", item.album);
            track.putOpt("year", item.year);
            track.putOpt("uri", item.uri);
            track.putOpt("description", item.description);
            track.put("type", item.type.name());
            tracks.put(track);
        }
        json.put("items", tracks);
        return json;
    }

    /**
     * A missing required key raises JSONException, and an unknown enum name raises
     * IllegalArgumentException from valueOf; load turns both into IOException. Tracks keep the
     * order they have in the file.
     */
    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.type = PlaylistType.valueOf(json.getString("type"));
        playlist.id = json.optString("id", null);
        playlist.title = json.optString("title", null);
        playlist.folder = json.optString("folder", null);
        playlist.description = json.optString("description", null);
        playlist.sourceUrl = json.optString("sourceUrl", null);
        playlist.ownerClassName = json.optString("ownerClassName", null);
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.currentIndex = json.getInt("currentIndex");
        playlist.currentPosition = json.getLong("currentPosition");
        JSONArray tracks = json.getJSONArray("items");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            // The constructor takes title, uri, description and type in that order; artist, album
            // and year are set afterwards.
            AudioItem item = new AudioItem(track.optString("title", null), track.optString("uri", null),
                    track.optString("description", null), TrackType.valueOf(track.getString("type")));
            item.artist = track.optString("artist", null);
            item.album = track.optString("album", null);
            item.year = track.optString("year", null);
            playlist.items.add(item);
        }
        return playlist;
    }

    /**
     * Reads and writes a playlist file. The file holds the playlist and the time it was saved.
     */
    static class PlaylistLoader {

        enum LoadState {
            IDLE,
            LOADING,
            LOADED,
            SAVING,
            SAVED,
            CANCELLING,
            CANCELLED,
            FAILED
        }

        /**
         * Written from the main thread to cancel a load running on a worker thread.
         */
        volatile LoadState state = LoadState.IDLE;
        /**
         * When the loaded file was saved, in epoch milliseconds.
         */
        long timestamp;
        /**
         * Null until load succeeds or the one-argument constructor supplies it; save needs it set.
         */
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLING || state == LoadState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file, and IOException when it cannot
         * be read as a playlist. A cancel during the read leaves the state CANCELLED.
         */
        void load(Context context, String filename) throws IOException {
            // Setting LOADING here replaces any cancel made before load starts, so only a cancel
            // during the read or the parse takes effect.
            state = LoadState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int count;
                // Cancellation is polled before each read, so a cancel stops reading within one
                // 8192-byte chunk.
                while (!isCancelled() && (count = in.read(buffer)) != -1)
                    bytes.write(buffer, 0, count);
            } catch (FileNotFoundException e) {
                state = LoadState.FAILED;
                throw e;
            }
            // A cancelled read returns without parsing, so playlist and timestamp keep their
            // earlier values and the state stays as the canceller set it.
            if (isCancelled())
                return;
            try {
                // save wrote the bytes as UTF-8, so they are decoded the same way.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json.getJSONObject("playlist"));
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                throw new IOException("Unreadable playlist file " + filename, e);
            }
            // A cancel that lands during parsing is kept instead of being replaced by LOADED,
            // although playlist has already been set.
            if (state == LoadState.LOADING)
                state = LoadState.LOADED;
        }

        void save(Context context, String filename) throws IOException {
            state = LoadState.SAVING;
            // MODE_PRIVATE replaces any existing file of that name with one only this app can
            // read.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONObject json = new JSONObject();
                // The save time is stored beside the playlist so that load can return it in
                // timestamp.
                json.put("timestamp", System.currentTimeMillis());
                json.put("playlist", playlist.toJson());
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Unable to write playlist file " + filename, e);
            }
            state = LoadState.SAVED;
        }
    }

    /**
     * Builds a playlist from the parallel track arrays: files, titles, descriptions and type
     * names.
     */
    static class PlaylistExpander {

        enum ExpandState {
            IDLE,
            FROM_RESOURCES,
            EXPANDING,
            EXPANDED,
            CANCELLING,
            CANCELLED
        }

        String id;
        String title;
        PlaylistType type = PlaylistType.MANUAL;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClassName;
        /**
         * Copied as it is into the built playlist; -1 leaves that playlist without a current
         * track.
         */
        int currentIndex = -1;
        long currentPosition;
        /**
         * Written from the main thread by cancel while expand runs on a worker thread.
         */
        volatile ExpandState expandState = ExpandState.IDLE;
        /**
         * Private, so tracks enter only through setTracks.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        /**
         * The playlist takes the title of the activity that builds it.
         */
        PlaylistExpander(Context context) {
            // Any other context leaves title null.
            if (context instanceof Activity)
                title = ((Activity) context).getTitle().toString();
        }

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Stops adding tracks once cancelled.
         */
        void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            // files sets the count, so titles, descriptions and types must each be at least as
            // long, or an index exception is thrown; a cancel keeps the tracks added so far.
            for (int i = 0; i < files.length && !isCancelled(); i++)
                items.add(new AudioItem(titles[i], files[i], descriptions[i], TrackType.fromName(types[i])));
        }

        /**
         * setTracks, as a cancellable step that goes from EXPANDING to EXPANDED.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            expandState = ExpandState.EXPANDING;
            setTracks(files, titles, descriptions, types);
            // Only an uncancelled run becomes EXPANDED; a cancel during setTracks leaves CANCELLED
            // and a partial list.
            if (expandState == ExpandState.EXPANDING)
                expandState = ExpandState.EXPANDED;
            return this;
        }

        void cancel() {
            // Goes straight to CANCELLED; the loops treat both CANCELLED and CANCELLING as
            // cancelled.
            expandState = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return expandState == ExpandState.CANCELLING || expandState == ExpandState.CANCELLED;
        }

        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.type = type;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            // A copy, so later setTracks calls leave the tracks of this playlist unchanged.
            playlist.items = new ArrayList<AudioItem>(items);
            playlist.currentIndex = currentIndex;
            playlist.currentPosition = currentPosition;
            return playlist;
        }
    }
}
