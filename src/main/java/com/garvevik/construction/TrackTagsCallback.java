/*
 * Receives a sound file's tags once they have been read.
 */
package com.garvevik.construction;

/** Told of a sound file's tags, null where none could be read. */
interface TrackTagsCallback {
    void onTagsRead(TrackTags info);
}
