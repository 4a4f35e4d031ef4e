/*
 * Holds an ordered list of AudioItems with playlist details and a cursor on the current track, and
 * moves that cursor by the repeat and shuffle modes. Builder collects tracks from parallel string
 * arrays and builds a playlist with no current track. Expander does the same from resources and
 * can be cancelled from another thread. Serializer turns a playlist into JSON and back through the
 * app's private files, and the Serializer constructor of Playlist rebuilds a playlist from JSON
 * that read has loaded.
 */
package com.garvevik.construction;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A queue of sounds with a current index, a repeat mode and a shuffle mode.
 */
public class Playlist {

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** MANUAL is a user's next; AUTO is the end of a sound, where the repeat mode applies. */
    enum Advance { MANUAL, AUTO }

    enum Type { MANUAL }

    /**
     * Shared by all playlists and made lazily by init, which next calls before it shuffles.
     */
    private static Random random;

    String id;
    String name;
    String title;
    String author;
    String description;
    String artwork;
    String folder;
    String ownerClassName;
    Type type;
    Builder.Source source;
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Final, so the list object never changes; its contents are changed in place.
     */
    final List<AudioItem> items = new ArrayList<>();
    /**
     * Neither constructor sets it and Serializer doesn't write it, so it always starts at 0.
     */
    int playbackPosition;
    /**
     * -1 means no current track; getItem and isCurrent treat any index outside the list the same
     * way.
     */
    private int currentIndex = -1;

    private Playlist(Builder builder) {
        id = builder.id;
        name = builder.name;
        title = builder.title;
        author = builder.author;
        description = builder.description;
        artwork = builder.artwork;
        folder = builder.folder;
        ownerClassName = builder.ownerClassName;
        type = builder.type;
        source = builder.source;
        repeatMode = builder.repeatMode;
        shuffleMode = builder.shuffleMode;
        // The builder's tracks go into this playlist's own list, so later additions to the builder
        // don't reach it; the current index stays -1.
        items.addAll(builder.items);
    }

    /** The playlist that a serializer has read. */
    Playlist(Serializer loader, Context context) throws IOException {
        // The loader's read must have completed; its json is used directly.
        JSONObject json = loader.json;
        try {
            // optString with a null fallback gives null for missing keys, and Serializer leaves
            // null values out, so they come back null.
            id = json.optString("id", null);
            name = json.optString("name", null);
            title = json.optString("title", null);
            author = json.optString("author", null);
            description = json.optString("description", null);
            artwork = json.optString("artwork", null);
            folder = json.optString("folder", null);
            ownerClassName = json.optString("ownerClassName", null);
            // valueOf needs an exact constant name; an unknown name throws
            // IllegalArgumentException, which becomes an IOException below, as do missing items or
            // kinds.
            type = json.has("type") ? Type.valueOf(json.getString("type")) : null;
            source = json.has("source") ? Builder.Source.valueOf(json.getString("source")) : null;
            repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            // A saved index is restored as is, even past the end; isValidIndex guards every use
            // through getItem and isCurrent.
            currentIndex = json.optInt("currentIndex", -1);
            // items and every track's kind are required; uri, title and description may be
            // missing.
            JSONArray tracks = json.getJSONArray("items");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                items.add(new AudioItem(track.optString("uri", null), track.optString("title", null),
                        track.optString("description", null), AudioItem.Kind.valueOf(track.getString("kind"))));
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    /** Playlists are expandable (kept in a file and refreshed from the resources) where the app says so. */
    static boolean isExpandable(Context context) {
        // Read from a boolean resource, so it can differ by build or configuration.
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /** Sets up what shuffling needs; safe to call again. */
    static synchronized void init() {
        // Synchronized so that two first calls can't each create a Random.
        if (random == null) {
            random = new Random();
        }
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        // Any index out of range, -1 included, gives null rather than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean isCurrent(int index) {
        // With no current track, asking about -1 still gives false.
        return index == currentIndex && isValidIndex(index);
    }

    /** The key of a track in the audio cache: its uri. */
    String getTrackKey(int index) {
        AudioItem item = getItem(index);
        // Null for an index out of range.
        return item != null ? item.uri : null;
    }

    /** Both name the same playlist. */
    boolean isSameAs(Playlist other) {
        // Playlists without an id never match anything, not even themselves.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Moves to the next track and returns true, or returns false where there is none. At the end
     * of a sound ONE_TRACK stays on it; past the last track only ALL_TRACKS wraps to the first.
     */
    boolean next(Advance advance) {
        // With no tracks nothing moves and the index stays as it was.
        if (items.isEmpty()) {
            return false;
        }
        // A manual next under ONE_TRACK still moves on; only the automatic advance repeats, and
        // only while a valid track is current.
        if (advance == Advance.AUTO && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            init();
            // Any index may come up, the current one included, and the repeat mode never ends the
            // run, so with tracks present shuffle always returns true.
            currentIndex = random.nextInt(items.size());
            return true;
        }
        // From -1 this goes to 0. A manual next at index 2 of 3 tracks returns false under OFF or
        // ONE_TRACK and wraps to 0 under ALL_TRACKS.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /** Moves to the previous track; before the first only ALL_TRACKS wraps to the last. */
    boolean previous() {
        // The shuffle mode isn't consulted; going back is always one step in list order.
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        // From index 0 or -1 under ALL_TRACKS this goes to the last track; otherwise the index is
        // left unchanged.
        if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
            return true;
        }
        return false;
    }

    /**
     * Collects the playlist's fields and tracks; build copies them into a new Playlist, so one
     * builder can build several.
     */
    static class Builder {

        enum Source { RESOURCES }

        String id;
        String name;
        String title;
        String author;
        String description;
        String artwork;
        String folder;
        String ownerClassName;
        Type type;
        Source source;
        RepeatMode repeatMode = RepeatMode.OFF;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        final List<AudioItem> items = new ArrayList<>();

        Builder(Context context) {
        }

        /** One track per entry of the four parallel arrays; a track type names an AudioItem.Kind. */
        Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Every other array must be at least as long as files, or this throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; i++) {
                addTrack(files[i], titles[i], descriptions[i], trackTypes[i]);
            }
            return this;
        }

        void addTrack(String file, String title, String description, String trackType) {
            // The track type must equal a Kind name exactly, case included, or valueOf throws
            // IllegalArgumentException.
            items.add(new AudioItem(file, title, description, AudioItem.Kind.valueOf(trackType)));
        }

        Playlist build() {
            return new Playlist(this);
        }
    }

    /**
     * Builds a playlist from the resource arrays; cancel stops it between tracks.
     */
    static class Expander extends Builder {

        enum State { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * Volatile, so a cancel from another thread is seen by the loop in expand.
         */
        volatile State state = State.PENDING;

        Expander(String id, String name) {
            // Builder's constructor does nothing with the context, so null is passed.
            super(null);
            this.id = id;
            this.name = name;
            source = Source.RESOURCES;
        }

        Builder expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = State.RUNNING;
            // The cancel check runs before each track, so a cancel takes effect after the track
            // being added.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                addTrack(files[i], titles[i], descriptions[i], trackTypes[i]);
            }
            // A cancelled run keeps the state CANCELLED and still returns this builder with the
            // tracks added so far.
            if (!isCancelled()) {
                state = State.DONE;
            }
            return this;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files, with the time it was written.
     */
    static class Serializer {

        enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        volatile State state = State.PENDING;
        long timestamp;
        /**
         * Filled by the Playlist constructor or by read; the no-argument constructor leaves it
         * null until a read succeeds.
         */
        private JSONObject json;

        Serializer() {
        }

        Serializer(Playlist playlist) {
            json = new JSONObject();
            try {
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("title", playlist.title);
                json.put("author", playlist.author);
                json.put("description", playlist.description);
                json.put("artwork", playlist.artwork);
                json.put("folder", playlist.folder);
                json.put("ownerClassName", playlist.ownerClassName);
                // A null value removes the key rather than storing JSON null, so an absent type or
                // source is simply left out.
                json.put("type", playlist.type != null ? playlist.type.name() : null);
                json.put("source", playlist.source != null ? playlist.source.name() : null);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("kind", item.kind.name()));
                }
                json.put("items", tracks);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Throws FileNotFoundException when there is no such file. */
        void read(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Stops early on a cancel; a 0 or -1 read ends the loop.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                if (isCancelled()) {
                    // A cancelled read returns normally with json and timestamp as they were, so
                    // the caller tells it apart by isCancelled.
                    return;
                }
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // The file must hold a timestamp; without it getLong throws and the read counts as
                // FAILED.
                timestamp = json.getLong("timestamp");
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                // Only JSON errors set FAILED; other IOExceptions, a missing file among them, pass
                // through with the state still RUNNING.
                throw new IOException(e);
            }
        }

        void write(Context context, String filename) throws IOException {
            state = State.RUNNING;
            // MODE_PRIVATE replaces any earlier file of the same name.
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                timestamp = System.currentTimeMillis();
                // The timestamp is added to the held JSON, so the file and this object carry the
                // same time; the Playlist constructor ignores the key.
                json.put("timestamp", timestamp);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }
    }
}
