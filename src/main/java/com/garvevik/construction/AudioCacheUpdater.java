/*
 * Records a finished download in a cache file while running as a foreground service. It takes the
 * map registered under the file name, or reads the map from that file, or starts an empty one when
 * the file does not exist. It then marks the key's entry and writes the whole map back with
 * AudioCacheSaver.write.
 */
package com.garvevik.construction;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY downloaded to PATH) in the cache file named by
 * AUDIO_CACHE_FILENAME, which need not be the one in use, then broadcasts SAVED with the
 * request's extras, or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String KEY_EXTRA = "com.garvevik.construction.extra.KEY";
    private static final String PATH_EXTRA = "com.garvevik.construction.extra.PATH";
    private static final String AUDIO_CACHE_FILENAME_EXTRA = "com.garvevik.construction.extra.AUDIO_CACHE_FILENAME";
    private static final String BROADCAST_PREFIX = "com.garvevik.construction.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AUDIO_CACHE_FILENAME_EXTRA);
        String key = intent.getStringExtra(KEY_EXTRA);
        String result = "SAVED";
        try {
            // A registered map is changed in place, so the cache in use sees the update at once as
            // well as on disk.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    // Only a missing file starts an empty map; any other read error falls through
                    // to ERROR.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // Sets the path, then retains the entry so eviction spares it, then sets DOWNLOADED,
            // which reaches the map's status callback if one is set.
            map.setItemPath(key, intent.getStringExtra(PATH_EXTRA));
            map.setRetained(key, true);
            map.setItemStatus(key, CacheItem.State.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        // All request extras, including key and path, are copied onto the result so that receivers
        // can match it to the download.
        broadcast.putExtras(intent);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
