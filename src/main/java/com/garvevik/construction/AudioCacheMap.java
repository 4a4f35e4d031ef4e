/*
 * Holds the audio cache's CacheItems, one per url, in an access-ordered LinkedHashMap guarded by
 * the map's own lock. Setters create an entry on first use through obtain, which then trims the
 * map to its capacity, sparing retained entries and the entry just made. Evicted entries have
 * their files deleted and the eviction callback told. Getters never return null and fall back to
 * the shared empty CacheItem, and status changes reach the status callback outside the lock.
 */
package com.garvevik.construction;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's entries, keyed by url, in least recently used order. Past its capacity the
 * least recently used entry that is not kept is evicted and its file deleted.
 */
public class AudioCacheMap {

    /** Told of each file deleted on eviction. */
    interface EvictionCallback {
        void onFileDeleted(String from, String filePath, boolean success);
    }

    /**
     * With capacity zero, every later eviction pass removes each entry that is neither retained
     * nor the one being created.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private final int capacity;
    /**
     * Access order: each get or put moves an entry to the end, so iteration runs from least to
     * most recently used. containsKey does not count as an access.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * The callbacks are volatile because they are read outside the lock; each user copies the
     * field to a local before the null check.
     */
    volatile EvictionCallback evictionCallback;
    volatile StatusListener.StatusCallback statusCallback;

    AudioCacheMap(int capacity, EvictionCallback evictionCallback) {
        this.capacity = capacity;
        this.evictionCallback = evictionCallback;
    }

    /** The folder of the cached files, on external storage. */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "com.garvevik.construction/audio_cache").getAbsolutePath();
    }

    /** A path in the cache folder for the url's file: its hash, then its last segment. */
    String createPath(String from) {
        String name = from.substring(from.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(from.hashCode()) + "_" + name).getAbsolutePath();
    }

    synchronized boolean hasItem(String from) {
        return from != null && items.containsKey(from);
    }

    synchronized CacheItem getItem(String from) {
        CacheItem item = from != null ? items.get(from) : null;
        // A null or unknown key yields the shared empty item, so callers never get null.
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.State getState(String from) {
        return getItem(from).state;
    }

    /** Kept, with a file path. */
    synchronized boolean isAvailable(String from) {
        CacheItem item = getItem(from);
        // An entry counts only when it is retained and has a non-empty path; the file itself is
        // not checked.
        return item.cached && item.fileName != null && item.fileName.length() > 0;
    }

    synchronized String getPath(String from) {
        String path = getItem(from).fileName;
        // Never null: no entry, or an entry without a path, gives the empty string, and getName
        // then gives the empty string too.
        return path != null ? path : "";
    }

    synchronized String getName(String from) {
        return new File(getPath(from)).getName();
    }

    void setItemStatus(String from, CacheItem.State status) {
        synchronized (this) {
            obtain(from).state = status;
        }
        // The state is written under the lock, but the callback runs after the lock is released,
        // so a listener runs without holding the map.
        StatusListener.StatusCallback callback = statusCallback;
        if (callback != null) {
            callback.onStatusChanged(from, status);
        }
    }

    synchronized void setRetained(String from, boolean retain) {
        obtain(from).cached = retain;
    }

    synchronized void setItemPath(String from, String path) {
        obtain(from).fileName = path;
    }

    synchronized void setItemSize(String from, int size) {
        obtain(from).size = size;
    }

    void setItemState(String from, int size, CacheItem.State status) {
        // Size is set before status, so a listener told of the new state already sees the new
        // size.
        setItemSize(from, size);
        setItemStatus(from, status);
    }

    synchronized void setPlaybackPosition(String from, int milliseconds) {
        obtain(from).playbackPosition = milliseconds;
    }

    /** Adds the other map's entries that this one lacks. */
    void mergeFrom(AudioCacheMap other) {
        // Iterates a copy of the other map's entries, locking this map once per entry. Keys
        // already present win, and the other map's CacheItem objects are put in as they are.
        for (Map.Entry<String, CacheItem> entry : other.entries()) {
            synchronized (this) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
        // Merging can push the map past its capacity, so one pass with no protected key trims it.
        evict(null);
    }

    /** A copy of the entries, least recently used first. */
    synchronized List<Map.Entry<String, CacheItem>> entries() {
        return new ArrayList<>(items.entrySet());
    }

    /** Puts an entry as it was read from a file. */
    synchronized void put(String from, CacheItem item) {
        items.put(from, item);
    }

    /**
     * Callers hold the lock. A missing key gets a fresh item, which is spared from the eviction
     * that its own insertion may trigger.
     */
    private CacheItem obtain(String from) {
        CacheItem item = items.get(from);
        if (item == null) {
            item = new CacheItem();
            items.put(from, item);
            evict(from);
        }
        return item;
    }

    /** Evicts down to the capacity, sparing kept entries and the one named keep. */
    private synchronized void evict(String keep) {
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        // Stops once the size fits or every entry has been checked; if retained entries alone
        // exceed the capacity, the map stays above it.
        while (items.size() > capacity && it.hasNext()) {
            Map.Entry<String, CacheItem> eldest = it.next();
            CacheItem item = eldest.getValue();
            // Example: with capacity 2, retained A, then B, C and a new D, A is skipped and B and
            // C are removed, leaving A and D.
            if (item.cached || eldest.getKey().equals(keep)) {
                continue;
            }
            it.remove();
            if (item.fileName != null && item.fileName.length() > 0) {
                File file = new File(item.fileName);
                // A file that is already gone counts as deleted. The callback hears of every
                // evicted entry that had a path, whether or not deletion succeeded.
                boolean success = !file.exists() || file.delete();
                EvictionCallback callback = evictionCallback;
                if (callback != null) {
                    callback.onFileDeleted(eldest.getKey(), item.fileName, success);
                }
            }
        }
    }
}
