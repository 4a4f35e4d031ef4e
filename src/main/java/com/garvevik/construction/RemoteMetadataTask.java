/*
 * Points the base task's retriever at a URL; MetadataTask does the rest of the reading.
 */
package com.garvevik.construction;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a sound at a URL. */
final class RemoteMetadataTask extends MetadataTask<String> {

    RemoteMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String uri) {
        // An empty header map, so the request carries no extra headers.
        retriever.setDataSource(uri, new HashMap<String, String>());
    }
}
