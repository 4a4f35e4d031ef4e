/*
 * Feeds a MediaMetadataRetriever from an asset's file descriptor, so the MetadataTask base can
 * read the sound's tags.
 */
package com.garvevik.construction;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a sound in the app's assets. */
final class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    AssetMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor file) throws IOException {
        // The try closes the passed descriptor once the retriever has its offset and length, so
        // the task consumes the file it is given.
        try (AssetFileDescriptor afd = file) {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
    }
}
