/*
 * Describes one sound of a playlist and carries it between components as a Parcelable. The uri,
 * title, description and kind are fixed and define equality. Album, artist and year are filled in
 * later and travel in the parcel, but they are not part of equals. Helpers normalize uris for
 * comparison, build an asset path under a playlist folder and classify the kind for playback and
 * caching.
 */
package com.garvevik.construction;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One sound of a playlist. Its kind comes from the track types array: ASSET for a sound in the
 * app's assets, REMOTE for a file at a URL, LIVE_STREAM for a live stream.
 */
public class AudioItem implements Parcelable {

    enum Kind {
        ASSET,
        REMOTE,
        LIVE_STREAM;

        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * The shared empty item has null text and the ASSET kind.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, Kind.ASSET);

    final String uri;
    final String title;
    final String description;
    final Kind kind;
    String album;
    String artist;
    String year;

    AudioItem(String uri, String title, String description, Kind kind) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.kind = kind;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    /** Trimmed, without a trailing slash; "" for null. */
    static String normalizeUri(String uri) {
        String result = uri == null ? "" : uri.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /** The same item, or two items whose normalized uris match ignoring case. */
    static boolean isSame(AudioItem a, AudioItem b) {
        // Compares uris only, unlike equals; an item with a null uri matches only itself.
        return a == b || (a != null && b != null && a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri)));
    }

    /** Where an asset is: the playlist's folder, where there is one, in front of the uri. */
    String assetPath(String folder) {
        // Example: folder 'sounds' and uri 'a.mp3' give 'sounds/a.mp3'; a null or empty folder
        // gives the uri alone.
        return folder != null && !folder.isEmpty() ? folder + '/' + uri : uri;
    }

    boolean isAsset() {
        return kind == Kind.ASSET;
    }

    boolean isRemote() {
        // Live streams count as remote too, since every kind other than ASSET is remote.
        return !isAsset();
    }

    boolean isCacheable() {
        // Only REMOTE files are cacheable; assets and live streams are not.
        return kind == Kind.REMOTE;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Album, artist and year are left out, so items that differ only there are equal and hash
        // alike.
        return Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
                && Objects.equals(description, other.description) && kind == other.kind;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, title, description, kind);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the reads in createFromParcel; the kind is written by
        // its enum name.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(kind.name());
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so the three strings are read in the order
            // they were written; a kind name that is not a constant makes valueOf throw.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Kind.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
