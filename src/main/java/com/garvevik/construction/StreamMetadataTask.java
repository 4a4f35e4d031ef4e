/*
 * Fetches a stream's status through TrackInfoFetcher instead of reading tags.
 */
package com.garvevik.construction;

/** Reads a live stream's status page. */
final class StreamMetadataTask extends MetadataTask<String> {

    /** Told how the fetch of the status page went. */
    TrackInfoFetcher.Listener statusListener;

    StreamMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        // Replaces the retriever read, so tags stay null and the result goes to the listener
        // unless tagsCallback is set; statusListener may be null and is passed on as is.
        return new TrackInfoFetcher(statusListener).fetch(uris[0]);
    }
}
