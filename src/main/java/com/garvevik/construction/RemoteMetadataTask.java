package com.garvevik.construction;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a sound at a URL. */
final class RemoteMetadataTask extends MetadataTask<String> {

    RemoteMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
