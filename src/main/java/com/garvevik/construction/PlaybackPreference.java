/*
 * The two choices that PodcastPreferences reads from the default preferences.
 */
package com.garvevik.construction;

/** Whether remote sounds are streamed or downloaded first. */
enum PlaybackPreference {
    STREAM,
    DOWNLOAD
}
