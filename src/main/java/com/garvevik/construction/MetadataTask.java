package com.garvevik.construction;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads a sound's metadata off the main thread. A stream's result goes to the listener; a
 * file's tags go to tagsCallback where one is set.
 */
abstract class MetadataTask<P> extends AsyncTask<P, Void, StreamMetadata> {

    interface Listener {
        void onMetadataResult(StreamMetadata info);
    }

    private final Listener listener;
    TrackTagsCallback tagsCallback;
    private TrackTags tags;

    MetadataTask(Listener listener) {
        this.listener = listener;
    }

    /** Reads the tags from a retriever that has its data source; null where there are none. */
    final void readTags(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (artist != null || album != null || year != null) {
            tags = new TrackTags(artist, album, year);
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata info) {
        if (tagsCallback != null) {
            tagsCallback.onTagsRead(tags);
        } else {
            listener.onMetadataResult(info);
        }
    }
}
