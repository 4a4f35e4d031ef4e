/*
 * Reads the user's choice between streaming and downloading from the default shared preferences.
 */
package com.garvevik.construction;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {
    static final String PLAYBACK_PREFERENCE = "playback_preference";

    private PodcastPreferences() {
    }

    static PlaybackPreference getPlaybackPreference(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYBACK_PREFERENCE, PlaybackPreference.STREAM.name());
        // An unset preference gives STREAM; a stored string that names no constant makes valueOf
        // throw IllegalArgumentException.
        return PlaybackPreference.valueOf(name);
    }
}
