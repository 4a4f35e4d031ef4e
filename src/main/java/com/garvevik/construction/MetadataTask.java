/*
 * Base of background tasks that read a sound's metadata with MediaMetadataRetriever. A subclass
 * supplies setDataSource, and doInBackground reads artist, album and year into a field.
 * onPostExecute then runs on the main thread: it hands those tags to tagsCallback when one is set,
 * and otherwise passes the task's result to the listener.
 */
package com.garvevik.construction;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a sound's metadata off the main thread. A stream's result goes to the listener; a
 * file's tags go to tagsCallback where one is set.
 */
abstract class MetadataTask<P> extends AsyncTask<P, Void, StreamMetadata> {

    interface Listener {
        void onMetadataResult(StreamMetadata info);
    }

    private final Listener listener;
    /**
     * Set before execute; it decides which callback onPostExecute uses.
     */
    TrackTagsCallback tagsCallback;
    private TrackTags tags;

    MetadataTask(Listener listener) {
        this.listener = listener;
    }

    /** Gives the retriever the sound to read; the tag reading tasks say how. */
    void setDataSource(MediaMetadataRetriever retriever, P source) throws IOException {
        // Left as is, the throw is caught in doInBackground and the tags stay null.
        throw new UnsupportedOperationException();
    }

    /** Reads the sound's tags; null where there are none. */
    @Override
    protected StreamMetadata doInBackground(P... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, sources[0]);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // Tags are kept when any one of the three is present.
            if (artist != null || album != null || year != null) {
                tags = new TrackTags(artist, album, year);
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                // Runs on success and failure alike, so the retriever is released either way.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // This reading always returns null, so the listener gets null unless a subclass overrides
        // doInBackground.
        return null;
    }

    @Override
    protected void onPostExecute(StreamMetadata info) {
        if (tagsCallback != null) {
            // tags is written on the background thread and read here; AsyncTask makes that write
            // visible to onPostExecute.
            tagsCallback.onTagsRead(tags);
        } else {
            listener.onMetadataResult(info);
        }
    }
}
