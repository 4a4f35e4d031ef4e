/*
 * Saves a registered audio cache while running as a foreground service. onHandleIntent looks up
 * the map that AudioCacheService holds under the FILENAME extra. write serializes that map into
 * the app's private file of the same name, and the outcome is broadcast locally along with the
 * file name. AudioCacheUpdater reuses write and notification, and AudioCacheLoader.read reads the
 * same layout back.
 */
package com.garvevik.construction;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.Map;

/**
 * Writes the cache map registered under FILENAME to that file in the app's files, then
 * broadcasts SAVED, or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    static final String FILENAME_EXTRA = "com.garvevik.construction.extra.FILENAME";
    private static final String BROADCAST_PREFIX = "com.garvevik.construction.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /** The quiet notification of the cache's foreground work. */
    static Notification notification(Context context) {
        // Uses the audio_cache channel id, the system download icon and the channel's title string
        // as its text.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .build();
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        // Takes a snapshot under the map's lock first, so the count written matches the entries
        // written even if the map changes during output.
        List<Map.Entry<String, CacheItem>> entries = map.entries();
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            // The count comes first, then key and CacheItem pairs, the layout that
            // AudioCacheLoader.read expects; entries go out least recently used first.
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries) {
                out.writeUTF(entry.getKey());
                out.writeObject(entry.getValue());
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs in the foreground for the service's life, with the same notification id that
        // AudioCacheUpdater uses.
        startForeground(R.id.audio_cache_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(FILENAME_EXTRA);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        // A file name with no registered map is reported as ERROR without the file being touched.
        if (map != null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(FILENAME_EXTRA, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
