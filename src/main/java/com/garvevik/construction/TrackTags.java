/*
 * Holds the artist, album and year read from a sound file, fixed once built.
 */
package com.garvevik.construction;

/** The tags read from a sound file. */
final class TrackTags {
    final String artist;
    final String album;
    final String year;

    TrackTags(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
