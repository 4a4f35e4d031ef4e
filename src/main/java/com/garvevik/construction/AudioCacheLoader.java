/*
 * Loads a saved audio cache in the background. The request's FILENAME extra names a file in the
 * app's private files, and read restores an AudioCacheMap from it in the layout that
 * AudioCacheSaver.write produces. onHandleIntent then registers the result with AudioCacheService
 * and broadcasts the outcome locally. AudioCacheUpdater also calls read directly.
 */
package com.garvevik.construction;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads a cache file into a new map, registers it under the file's name and broadcasts LOADED;
 * FILE_NOT_FOUND or ERROR when it cannot. MERGE_AND_DELETE rides along to the broadcast.
 */
public class AudioCacheLoader extends IntentService {

    private static final String MERGE_AND_DELETE_EXTRA = "com.garvevik.construction.extra.MERGE_AND_DELETE";
    private static final String BROADCAST_PREFIX = "com.garvevik.construction.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    static AudioCacheMap read(Context context, String filename) throws IOException {
        // The loaded map gets the default capacity and no eviction callback. put adds entries
        // without evicting, so a file holding more entries than the capacity still loads whole.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
            // The file starts with an entry count, followed by a key string and a serialized
            // CacheItem for each entry; a count of zero or less gives an empty map.
            for (int count = in.readInt(); count > 0; count--) {
                map.put(in.readUTF(), (CacheItem) in.readObject());
            }
        } catch (ClassNotFoundException | ClassCastException e) {
            // A missing class, or an object that is not a CacheItem, becomes an IOException, so
            // callers handle a single failure type.
            throw new IOException(e);
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.FILENAME_EXTRA);
        String result = "LOADED";
        try {
            // The map is registered only after a full read, so a failed read leaves any cache
            // already registered alone.
            AudioCacheService.registerCache(filename, read(this, filename));
        } catch (FileNotFoundException e) {
            // FileNotFoundException is an IOException, so it is caught first to get its own
            // result.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheSaver.FILENAME_EXTRA, filename);
        // The merge flag is not used here; it is copied from the request, as false when absent,
        // for the receiver.
        broadcast.putExtra(MERGE_AND_DELETE_EXTRA, intent.getBooleanExtra(MERGE_AND_DELETE_EXTRA, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
