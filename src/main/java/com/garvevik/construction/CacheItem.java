/*
 * A Serializable record of one url's cache entry. AudioCacheSaver writes it whole,
 * AudioCacheLoader reads it whole, and AudioCacheMap changes it field by field.
 */
package com.garvevik.construction;

import java.io.Serializable;

/**
 * The audio cache's entry for one url: where its file is, whether it is kept (cached), its
 * download or playback state and where playback resumes.
 */
public class CacheItem implements Serializable {
    /**
     * A fixed version id, so saved items keep reading back while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    enum State { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    private static final CacheItem EMPTY = new CacheItem();

    /** The full path of the cached file, or null. */
    String fileName;
    boolean cached;
    State state = State.NONE;
    int size;
    int playbackPosition;

    static CacheItem empty() {
        return EMPTY;
    }
}
