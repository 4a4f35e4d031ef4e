/*
 * Declares how a cache entry's state is set by url and how changes are reported by file name.
 */
package com.garvevik.construction;

/** Takes the state of a url's cache entry. */
public interface StatusListener {

    /** Told each time an entry's state changes. */
    interface StatusCallback {
        void onStatusChanged(String filename, CacheItem.State status);
    }

    void setItemStatus(String from, CacheItem.State status);
}
