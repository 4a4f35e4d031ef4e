/*
 * Holds one parse of a stream status line, with a shared empty instance for when nothing has been
 * read.
 */
package com.garvevik.construction;

/**
 * What a live stream's status page (7.html) tells: the comma-separated fields current listeners,
 * status, peak listeners, maximum listeners, unique listeners, bitrate and song title.
 */
public class StreamMetadata {

    /**
     * One instance shared by every caller; its title is the empty string, not null.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata();

    int currentListeners;
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String songTitle = "";

    static StreamMetadata empty() {
        return EMPTY;
    }

    /** The page's body text parsed; null where it is not such a status line. */
    static StreamMetadata parse(String html) {
        // Drops every tag, across line breaks too, leaving only the body text.
        String body = html.replaceAll("(?s)<[^>]*>", "").trim();
        // The limit of 7 keeps commas in the title: "12,1,40,100,30,128,Song, Part 2" gives the
        // title "Song, Part 2".
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        StreamMetadata info = new StreamMetadata();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            // Any count that isn't an integer fails the whole parse.
            return null;
        }
        info.songTitle = fields[6].trim();
        return info;
    }

    String getSongTitle() {
        return songTitle;
    }
}
