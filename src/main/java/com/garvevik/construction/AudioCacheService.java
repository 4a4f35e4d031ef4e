/*
 * Keeps the in-memory audio cache map for the current cache file and drives background helper
 * services that download files, save and load cache files, and record downloads in other cache
 * files, learning their outcomes from local broadcasts. A download starts in download(), which
 * queues the item, raises a foreground notification, counts it in activeDownloads and tracks its
 * URL in pendingUrls. FileDownloaderReceiver or AudioCacheUpdaterReceiver later updates the item,
 * drops the URL and decrements the count, and when the count reaches zero it saves changes and
 * leaves the foreground state. Saves and loads go through startSaver and loadCache, where
 * savingFile and loadingFile hold the file in flight and pendingLoad defers a load until a save of
 * the same file ends. A static registry maps cache file names to maps, and lastChangeTime compared
 * with lastSaveTime decides whether there is anything to save.
 */
package com.garvevik.construction;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements StatusListener {

    /**
     * Reads the flag that markNotFound writes into the private preferences, under the prefix
     * followed by the file name, so "songs" is looked up as "notfound_songs". An empty name
     * returns false without opening the preferences. The name must not be null, because its length
     * is read first. A name that was never marked also returns false.
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            SharedPreferences sharedPrefs =  context.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                result = sharedPrefs.getBoolean(NOT_FOUND_PREFS_KEY + filename, false);
            }
        }
        return result;
    }

    /**
     * The four receivers are non-null only while registered. onCreate creates and registers each
     * one only if its field is null, and onDestroy unregisters each one and nulls the field, so a
     * second onCreate on the same instance does not register twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Names the private SharedPreferences file that holds the not-found flags. NOT_FOUND_PREFS_KEY
     * is joined to a cache file name to form one boolean key per file.
     */
    private static final @NonNull String SHARED_PREFS_KEY = "AudioCacheService";
    private static final @NonNull String NOT_FOUND_PREFS_KEY = "notfound_";

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when a client binds
     * again after every client has unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind call gets a new binder wrapping this service instance.
        return new ServiceBinder<>(this);
    }

    /**
     * Handles broadcasts from the downloader service. An event is acted on only when its cache
     * file name equals currentFile or the current map already holds the URL, so events for other
     * maps do not change this one, with one exception: a finished download for another file is
     * still forwarded to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            // Unpack intent
            String extraAction = intent.getAction();

            String filename = intent.getStringExtra(AUDIO_CACHE_FILENAME_EXTRA);
            // A missing file name extra counts as not current, because null never equals
            // currentFile.
            boolean isForCurrentFile = filename != null && filename.equals(currentFile);
            // A download reported as started is added to pendingUrls even if it was not started by
            // download(). pendingUrls is a set, so a URL that download() already tracked is stored
            // only once. activeDownloads is not incremented here, which is why the decrements
            // below clamp at zero.
            if (DOWNLOADER_DOWNLOADING_ACTION.equals(extraAction)) {
                String from = intent.getStringExtra(FROM_URI_EXTRA);
                if (from != null && from.length() > 0 && (isForCurrentFile || cache.hasItem(from))) {
                    String to = intent.getStringExtra(TO_PATH_EXTRA);

                    cache.setItemStatus(from, CacheItem.State.DOWNLOADING);
                    trackPending(from);
                    broadcastDownloading(from, to);
                }
            }
            if (DOWNLOADER_DOWNLOADED_ACTION.equals(extraAction)) {
                String from = intent.getStringExtra(FROM_URI_EXTRA);
                if (from != null && from.length() > 0) {
                    if (isForCurrentFile || cache.hasItem(from)) {
                        String to = intent.getStringExtra(TO_PATH_EXTRA);

                        // The finished item is marked retained before its status changes to
                        // DOWNLOADED, so listeners reacting to the status change see it as
                        // retained.
                        cache.setRetained(from, true);
                        cache.setItemStatus(from, CacheItem.State.DOWNLOADED);

                        // Autoplay sends the PendingIntent that came with the download request. If
                        // it was cancelled, the send fails and nothing plays.
                        boolean autoplay = intent.getBooleanExtra(AUTOPLAY_EXTRA, false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(AUTOPLAY_INTENT_EXTRA);
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException ce) {
                                    // Nothing to play if the autoplay intent was cancelled
                                }
                            }
                        }

                        // Whether the download counted as pending must be read before the URL is
                        // removed from the set, because afterwards isPending would always return
                        // false for it.
                        boolean pending = isForCurrentFile || isPending(from);
                        // An emptied set is replaced by null. isPending and trackPending both
                        // accept null, so no other code has to test for an empty set.
                        if (pendingUrls != null) {
                            pendingUrls.remove(from);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(from, to);

                        // activeDownloads pairs with startForegroundNotification, which adds one
                        // per download that download() starts. It is clamped at zero. When the
                        // last one finishes, the cache is saved if it changed and the foreground
                        // notification is removed.
                        if (pending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads belonging to another cache file are handed to the updater service.
                    // It receives every extra of the downloader broadcast, with the file name, key
                    // and path set again under the updater's own extra names. The updater then
                    // reports back to AudioCacheUpdaterReceiver.
                    if (! isForCurrentFile) {
                        // Let the updater record the download in the cache file it belongs to
                        String to = intent.getStringExtra(TO_PATH_EXTRA);
                        if (from != null && from.length() > 0) {
                            // Nothing is forwarded unless both the cache file name and the
                            // destination path are non-empty, because the updater would have
                            // neither a file to write nor a path to record.
                            if (filename != null && ! filename.isEmpty() && to != null && ! to.isEmpty()) {
                                Intent serviceIntent = new Intent(SET_DOWNLOADED_ACTION, null, getApplicationContext(), AudioCacheUpdater.class);
                                if (intent != null) {
                                    serviceIntent.putExtras(intent.getExtras());
                                }
                                serviceIntent.putExtra(AUDIO_CACHE_FILENAME_EXTRA, filename);
                                serviceIntent.putExtra(KEY_EXTRA, from);
                                serviceIntent.putExtra(PATH_EXTRA, to);
                                ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                            }
                        }
                    }
                }
            }
            else if (DOWNLOADER_PROGRESS_ACTION.equals(extraAction)) {
                String from = intent.getStringExtra(FROM_URI_EXTRA);
                if (from != null && from.length() > 0 && (isForCurrentFile || cache.hasItem(from))) {
                    long progressBytes = intent.getLongExtra(PROGRESS_BYTES_EXTRA, 0);
                    long totalBytes = intent.getLongExtra(TOTAL_BYTES_EXTRA, 0);

                    String filePath = intent.getStringExtra(TO_PATH_EXTRA);
                    // Shows only the last path segment. "/data/audio/track1.mp3" gives
                    // "track1.mp3", and "C:\x\y.mp3" gives "y.mp3" because '\' is searched for
                    // only when no '/' is present. A path with no separator is shown whole, and a
                    // missing path shows "".
                    String fileName = "";
                    if (filePath != null) {
                        fileName = filePath;
                        int sepIndex = fileName.lastIndexOf('/');
                        if (sepIndex < 0) {
                            sepIndex = fileName.lastIndexOf('\\');
                        }
                        if (sepIndex >= 0) {
                            fileName = fileName.substring(sepIndex + 1);
                        }
                    }

                    // The builder is shared, so this text and progress stay on it for later
                    // notifications. setProgress takes max before current with a determinate bar,
                    // so 1250000 of 5000000 bytes draws a bar one quarter full.
                    NotificationCompat.Builder builder = buildNotification();
                    Notification notification = builder
                            .setContentText(fileName)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    // Uses the same id that startForeground uses, so this replaces the foreground
                    // notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if (DOWNLOADER_CANCELLED_ACTION.equals(extraAction)) {
                String from = intent.getStringExtra(FROM_URI_EXTRA);
                if (from != null && from.length() > 0 && (isForCurrentFile || cache.hasItem(from))) {
                    cache.setItemStatus(from, CacheItem.State.CANCELLED);
                    if (isForCurrentFile || isPending(from)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(from);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if (DOWNLOADER_ERROR_ACTION.equals(extraAction)) {
                String from = intent.getStringExtra(FROM_URI_EXTRA);
                if (from != null && from.length() > 0 && (isForCurrentFile || cache.hasItem(from))) {
                    cache.setItemStatus(from, CacheItem.State.ERROR);

                    String message = intent.getStringExtra(ERROR_MESSAGE_EXTRA);
                    if (message != null && message.length() > 0) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ERROR_ACTION);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(FILE_EXTRA, message);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else {
                        broadcastError();
                    }
                    // An error ends the download, so a pending one releases its slot in
                    // activeDownloads, and the last slot triggers the save and the end of the
                    // foreground state.
                    if (isForCurrentFile || isPending(from)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(from);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the saver service's results. Only a result whose file name equals savingFile is
     * used; results for an earlier save that a later one replaced are ignored. Every outcome
     * clears savingFile and then starts any load that was deferred while the save ran.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            // Unpack intent
            String extraAction = intent.getAction();
            if (SAVER_SAVED_ACTION.equals(extraAction)) {
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                if (filename != null && filename.equals(savingFile)) {
                    // lastSaveTime only advances on a successful save, and only to the time the save
                    // started, so a change made while it ran still counts. After a cancel or an
                    // error, hasChanged() stays true and the next saveIfChanged tries again.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFile = "";
                    // savingFile is cleared first so that loadCache does not defer this file
                    // again. pendingLoad is set only by loadCache, when a load is asked for the
                    // file being saved.
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadCache(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
            else if (SAVER_CANCELLED_ACTION.equals(extraAction)) {
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadCache(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
            else if (SAVER_ERROR_ACTION.equals(extraAction)) {
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadCache(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader service's results. In a merge-and-delete load, an older cache file is
     * folded into the current map. In a plain load, the map loaded for currentFile becomes the
     * current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            // Unpack intent
            String extraAction = intent.getAction();
            if (LOADER_LOADED_ACTION.equals(extraAction)) {
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(MERGE_AND_DELETE_EXTRA, false);
                    if (mergeAndDelete) {
                        // Merge the loaded cache into the current one, then delete its file
                        boolean handled = false;
                        AudioCacheMap targetCache = null;
                        // Merging needs a map already registered under the loaded name, and that
                        // name must differ from currentFile. Otherwise nothing changes and no
                        // LOADED broadcast is sent.
                        if (filename != null && filename.length() > 0 && ! filename.equals(currentFile)) {
                            targetCache = AudioCacheService.getCache(filename);
                        }
                        if (targetCache != null)  {
                            if (targetCache != null) {
                                targetCache.evictionCallback = deleteCallback;
                                targetCache.statusCallback = statusCallback;
                                // The current map's contents are merged into the loaded map, which
                                // then becomes the current map. It is registered under
                                // currentFile, so a later lookup of the current file returns the
                                // merged map.
                                if (targetCache != cache && cache != null) {
                                    targetCache.mergeFrom(cache);
                                }
                                cache = targetCache;
                                registerCache(currentFile, cache);
                            }
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. The old file is deleted in the background, and the delete
                            // result is not checked.
                            File audioCacheFileName = getFileStreamPath(filename);
                            String filePath = audioCacheFileName.getAbsolutePath();
                            if (audioCacheFileName.exists()) {
                                new FileDeleter(new FileDeleter.DeleteCallback() {
                                    @Override
                                    public void onDeleted(boolean success) {
                                        // Ignore
                                    }
                                }).execute(filePath);
                            }
                            // Once merged, the old file is flagged in preferences so
                            // isMarkedNotFound reports it, and its registry entry is dropped so
                            // the map is reachable only as the current one.
                            markNotFound(AudioCacheService.this, filename);
                            unregisterCache(filename);
                            handled = true;
                        }
                        if (handled) {
                            // Bumping lastChangeTime makes hasChanged() true, so the next
                            // saveIfChanged writes the merged contents to the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else {
                        // A plain load is used only if it is for currentFile. switchCache then
                        // takes the map registered under that name and merges the outgoing map
                        // into it. loadingFile is cleared only in this branch.
                        if (filename.equals(currentFile)) {
                            switchCache(filename, true);
                            if (filename.equals(pendingLoad)) {
                                pendingLoad = "";
                            }
                            // The load counts as a change, so hasChanged() becomes true and the
                            // next saveIfChanged writes the loaded map back.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            }
            else if (LOADER_CANCELLED_ACTION.equals(extraAction)) {
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if (FILE_NOT_FOUND.equals(extraAction)) {
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                boolean mergeAndDelete = intent.getBooleanExtra(MERGE_AND_DELETE_EXTRA, false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            else if (LOADER_ERROR_ACTION.equals(extraAction)) {
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                boolean mergeAndDelete = intent.getBooleanExtra(MERGE_AND_DELETE_EXTRA, false);
                if (! mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the updater service's reports for downloads that were forwarded to another cache
     * file. The current map's item status is not changed here. pending is decided only by
     * pendingUrls, since these reports carry no cache file name to compare.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            // Unpack intent
            String extraAction = intent.getAction();
            if (UPDATER_SAVED_ACTION.equals(extraAction)) {
                String from = intent.getStringExtra(KEY_EXTRA);
                if (from != null && from.length() > 0) {
                    String to = intent.getStringExtra(PATH_EXTRA);

                    boolean autoplay = intent.getBooleanExtra(AUTOPLAY_EXTRA, false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(AUTOPLAY_INTENT_EXTRA);
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException ce) {
                                // Nothing to play if the autoplay intent was cancelled
                            }
                        }
                    }

                    // Read before removal, for the same reason as in the downloader receiver: once
                    // the URL leaves the set, isPending would return false.
                    boolean pending = isPending(from);
                    if (pendingUrls != null) {
                        pendingUrls.remove(from);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    broadcastDownloaded(from, to);

                    if (pending) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if (UPDATER_CANCELLED_ACTION.equals(extraAction)) {
                String from = intent.getStringExtra(KEY_EXTRA);
                if (from != null && from.length() > 0 && isPending(from)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(from);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if (UPDATER_ERROR_ACTION.equals(extraAction)) {
                String from = intent.getStringExtra(KEY_EXTRA);
                if (from != null && from.length() > 0 && isPending(from)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(from);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Actions this service sends to its clients through the local broadcast manager.
     */
    private static final @NonNull String LOADED_ACTION = "com.garvevik.construction.AudioCache.broadcast.LOADED";
    private static final @NonNull String SAVED_ACTION = "com.garvevik.construction.AudioCache.broadcast.SAVED";
    private static final @NonNull String CANCELLED_ACTION = "com.garvevik.construction.AudioCache.broadcast.CANCELLED";
    private static final @NonNull String DOWNLOADING_ACTION = "com.garvevik.construction.AudioCache.broadcast.DOWNLOADING";
    private static final @NonNull String ALREADY_IN_CACHE_ACTION = "com.garvevik.construction.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final @NonNull String DOWNLOADED_ACTION = "com.garvevik.construction.AudioCache.broadcast.DOWNLOADED";
    private static final @NonNull String DELETED_ACTION = "com.garvevik.construction.AudioCache.broadcast.DELETED";
    private static final @NonNull String ERROR_ACTION = "com.garvevik.construction.AudioCache.broadcast.ERROR";
    /**
     * Extra keys used both in this service's own broadcasts and in the intents it sends to the
     * helper services.
     */
    private static final @NonNull String FILENAME_EXTRA = "com.garvevik.construction.extra.FILENAME";
    private static final @NonNull String MERGE_AND_DELETE_EXTRA= "com.garvevik.construction.extra.MERGE_AND_DELETE";
    private static final @NonNull String FILE_NOT_FOUND= "com.garvevik.construction.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final @NonNull String STATUS_CHANGE_ACTION = "com.garvevik.construction.AudioCache.broadcast.STATUS_CHANGE";
    private static final @NonNull String KEY_EXTRA = "com.garvevik.construction.extra.KEY";
    private static final @NonNull String PATH_EXTRA = "com.garvevik.construction.extra.PATH";
    /**
     * STATUS_EXTRA carries a CacheItem.State name as a string. FILE_EXTRA carries a URL, a message
     * or "", depending on the broadcast.
     */
    public static final @NonNull String STATUS_EXTRA = "com.garvevik.construction.extra.STATUS";
    public static final @NonNull String FILE_EXTRA = "com.garvevik.construction.extra.FILE";
    public static final @NonNull String ERROR_MESSAGE_EXTRA = "com.garvevik.construction.extra.ERROR_MESSAGE";

    /**
     * Actions accepted by onStartCommand. SET_ITEM_ACTION is accepted and ignored.
     * SET_DOWNLOADED_ACTION is sent to the updater service, not received here.
     */
    private static final @NonNull String SAVE_CACHE_ACTION = "com.garvevik.construction.AudioCache.action.SAVE_CACHE";
    private static final @NonNull String LOAD_CACHE_ACTION = "com.garvevik.construction.AudioCache.action.LOAD_CACHE";
    private static final @NonNull String SET_ITEM_ACTION = "com.garvevik.construction.AudioCache.action.SET_ITEM";
    private static final @NonNull String SET_DOWNLOADED_ACTION = "com.garvevik.construction.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final @NonNull String DOWNLOAD_ACTION = "com.garvevik.construction.AudioCache.action.DOWNLOAD";
    private static final @NonNull String DELETE_ACTION = "com.garvevik.construction.AudioCache.action.DELETE";

    /**
     * START_ACTION starts the service without doing anything else.
     */
    private static final @NonNull String START_ACTION = "com.garvevik.construction.AudioCache.action.START";
    private static final @NonNull String FROM_URI_EXTRA = "com.garvevik.construction.extra.FROM_URI";
    private static final @NonNull String TO_PATH_EXTRA = "com.garvevik.construction.extra.TO_PATH";
    private static final @NonNull String ONLY_IF_CHANGED_EXTRA = "com.garvevik.construction.extra.ONLY_IF_CHANGED";
    private static final @NonNull String OVERWRITE_EXTRA = "com.garvevik.construction.extra.OVERWRITE";

    /**
     * Extras attached to download requests, and read back from the downloader's broadcasts.
     */
    private static final @NonNull String AUTOPLAY_INTENT_EXTRA = "com.garvevik.construction.extra.AUTOPLAY_INTENT";
    private static final @NonNull String ACCEPT_HEADER_EXTRA = "com.garvevik.construction.extra.ACCEPT_HEADER";
    private static final @NonNull String AUTOPLAY_EXTRA = "com.garvevik.construction.extra.AUTOPLAY";
    private static final @NonNull String AUDIO_CACHE_FILENAME_EXTRA = "com.garvevik.construction.extra.AUDIO_CACHE_FILENAME";
    private static final @NonNull String TIMESTAMP_EXTRA = "com.garvevik.construction.extra.TIMESTAMP";
    private static final @NonNull String UNACCEPTABLE_TYPES_EXTRA = "com.garvevik.construction.extra.UNACCEPTABLE_MIME_TYPES";
    private static final @NonNull String PROGRESS_BYTES_EXTRA = "com.garvevik.construction.extra.PROGRESS_BYTES";
    private static final @NonNull String TOTAL_BYTES_EXTRA = "com.garvevik.construction.extra.TOTAL_BYTES";

    /**
     * Actions the downloader broadcasts, all handled by FileDownloaderReceiver.
     */
    private static final @NonNull String DOWNLOADER_DOWNLOADED_ACTION = "com.garvevik.construction.FileDownloader.broadcast.DOWNLOADED";
    private static final @NonNull String DOWNLOADER_DOWNLOADING_ACTION = "com.garvevik.construction.FileDownloader.broadcast.DOWNLOADING";
    private static final @NonNull String DOWNLOADER_PROGRESS_ACTION = "com.garvevik.construction.FileDownloader.broadcast.PROGRESS";
    private static final @NonNull String DOWNLOADER_CANCELLED_ACTION = "com.garvevik.construction.FileDownloader.broadcast.CANCELLED";
    private static final @NonNull String DOWNLOADER_ERROR_ACTION = "com.garvevik.construction.FileDownloader.broadcast.ERROR";

    /**
     * Saver results; each carries the saved file name in FILENAME_EXTRA.
     */
    private static final @NonNull String SAVER_SAVED_ACTION = "com.garvevik.construction.AudioCacheSaver.broadcast.SAVED";
    private static final @NonNull String SAVER_CANCELLED_ACTION = "com.garvevik.construction.AudioCacheSaver.broadcast.CANCELLED";
    private static final @NonNull String SAVER_ERROR_ACTION = "com.garvevik.construction.AudioCacheSaver.broadcast.ERROR";

    /**
     * Loader results. FILE_NOT_FOUND also belongs to this group and is registered with the loader
     * receiver.
     */
    private static final @NonNull String LOADER_LOADED_ACTION = "com.garvevik.construction.AudioCacheLoader.broadcast.LOADED";
    private static final @NonNull String LOADER_CANCELLED_ACTION = "com.garvevik.construction.AudioCacheLoader.broadcast.CANCELLED";
    private static final @NonNull String LOADER_ERROR_ACTION = "com.garvevik.construction.AudioCacheLoader.broadcast.ERROR";

    /**
     * Updater results, keyed by KEY_EXTRA instead of a file name.
     */
    private static final @NonNull String UPDATER_SAVED_ACTION = "com.garvevik.construction.AudioCacheUpdater.broadcast.SAVED";
    private static final @NonNull String UPDATER_CANCELLED_ACTION = "com.garvevik.construction.AudioCacheUpdater.broadcast.CANCELLED";
    private static final @NonNull String UPDATER_ERROR_ACTION = "com.garvevik.construction.AudioCacheUpdater.broadcast.ERROR";

    /**
     * The notification channel is created under this id in onCreate on Android O and later; on
     * older versions the builder ignores it.
     */
    private static final @NonNull String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Passed as the first constructor argument to every AudioCacheMap created here, and returned
     * by getDefaultCacheSize.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Built once by buildNotification and reused, so text and progress set on it stay for later
     * builds.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * URLs whose download outcome is still awaited. The set is null rather than empty when nothing
     * is pending.
     */
    private Set<String> pendingUrls;
    /**
     * Number of foreground download slots in use. Each call to startForegroundNotification adds
     * one, and finished, cancelled or failed pending downloads remove one, never going below zero.
     */
    private int activeDownloads;
    /**
     * Called once per download that download() starts. Every call reuses one notification id, so
     * several downloads share one notification.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Compares times in milliseconds. With a change at 1000 and a save at 900, it returns true. A
     * save started at 1200 that succeeds sets lastSaveTime to 1200, and it returns false until the
     * next change.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Set by the status callback and by loads. Compared with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only by a successful save, to saveStartTime.
     */
    private long lastSaveTime;
    /**
     * Set when a save is started, and copied into lastSaveTime if that save succeeds.
     */
    private long saveStartTime;
    /**
     * Name of the file being saved, or "" when no save is in flight. A second save of the same
     * name is skipped while this holds it.
     */
    private String savingFile;
    /**
     * Name of the file being loaded, or "" when no load is in flight. A second load of the same
     * name is skipped while this holds it.
     */
    private String loadingFile;

    /**
     * Cache file whose map is held in cache. It stays "" until switchCache sets it, and while it
     * is empty, saveIfChanged writes nothing.
     */
    String currentFile = "";
    /**
     * A load asked for while the same file was being saved; the saver receiver starts it. "" means
     * none.
     */
    private String pendingLoad = "";

    /**
     * Saves the current map under currentFile only when hasChanged(). startSaver skips the call if
     * currentFile is empty or is already being saved.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(currentFile, cache);
        }
    }

    /**
     * Set in onCreate. Every broadcast and receiver registration here goes through it, so it stays
     * within this app's process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Writes the flag that isMarkedNotFound reads. apply() stores it asynchronously, but later
     * reads through the same preferences already see the new value. Null or empty names are
     * ignored.
     */
    private static void markNotFound(final @NonNull Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPrefs =  context.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putBoolean(NOT_FOUND_PREFS_KEY + filename, true);
                    editor.apply();
                }
            }
        }
    }

    private void broadcastSaved(final @NonNull String filename) {
        broadcast(SAVED_ACTION, filename);
    }

    /**
     * The destination path may be null when the downloader sent none.
     */
    private void broadcastDownloading(final @NonNull String from, final String to) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(DOWNLOADING_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FROM_URI_EXTRA, from);
        broadcastIntent.putExtra(TO_PATH_EXTRA, to);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent by download() when the item is already available and its file still exists, instead of
     * starting a download.
     */
    private void broadcastAlreadyInCache(final @NonNull String from, final @NonNull String to) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ALREADY_IN_CACHE_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FROM_URI_EXTRA, from);
        broadcastIntent.putExtra(TO_PATH_EXTRA, to);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastDownloaded(final @NonNull String from, final String to) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(DOWNLOADED_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FROM_URI_EXTRA, from);
        broadcastIntent.putExtra(TO_PATH_EXTRA, to);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastDeleted(final @NonNull String from, final @NonNull String to) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(DELETED_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FROM_URI_EXTRA, from);
        broadcastIntent.putExtra(TO_PATH_EXTRA, to);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends ERROR_ACTION with an empty FILE_EXTRA when there is no message or URL to name.
     */
    private void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILE_EXTRA, "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The state is sent as its enum name, so a DOWNLOADED item arrives as the string "DOWNLOADED"
     * under STATUS_EXTRA.
     */
    private void broadcastStatusChanged(final @NonNull String filename, final @NonNull CacheItem.State state) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(STATUS_CHANGE_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS_EXTRA, state.name());
        broadcastIntent.putExtra(FILE_EXTRA, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Unlike broadcastError, this sends the URL in FILE_EXTRA and the message under
     * ERROR_MESSAGE_EXTRA.
     */
    private void broadcastFileError(final @NonNull String filename, final @NonNull String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(ERROR_MESSAGE_EXTRA, errorMessage);
        broadcastIntent.putExtra(FILE_EXTRA, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends a broadcast carrying only the file name under FILENAME_EXTRA; broadcastSaved uses it.
     */
    private void broadcast(final @NonNull String event, final @NonNull String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(event);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILENAME_EXTRA, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    static final int getDefaultCacheSize() { return DEFAULT_CACHE_SIZE; }

    /**
     * Given to each map this service makes or takes over, to report file deletions. On success it
     * broadcasts DELETED; on failure it broadcasts an error whose localized message includes the
     * file path.
     */
    private AudioCacheMap.EvictionCallback deleteCallback = new AudioCacheMap.EvictionCallback() {
        @Override
        public void onFileDeleted(String from, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(from, filePath);
            }
            else {
                broadcastFileError(from, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Created with the instance, before onCreate runs. onCreate replaces it only if it is null or
     * AudioCacheMap.EMPTY, switchCache and the loader receiver swap it, and onDestroy sets it to
     * null.
     */
    AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);

    /**
     * Attached as statusCallback to every map this service makes current. Each status change
     * counts as an unsaved change, is broadcast to clients, and is passed to listener when one is
     * set.
     */
    private StatusListener.StatusCallback statusCallback = new StatusListener.StatusCallback() {
        @Override
        public void onStatusChanged(String filename, CacheItem.State status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(filename, status);
            if (listener != null) {
                listener.onStatusChanged(filename, status);
            }
        }
    };

    private StatusListener.StatusCallback listener;

    /**
     * The broadcast manager is fetched first because every receiver registration below uses it.
     */
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityChecker.init(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Android O and later require a channel before a notification can be posted. Low
        // importance, hidden on the lock screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Makes sure a usable map exists and that its status changes reach statusCallback.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
        }
        cache.statusCallback = statusCallback;

        if (downloaderReceiver == null) {
            // Register broadcast filters
            final IntentFilter intentFilter = new IntentFilter(DOWNLOADER_DOWNLOADED_ACTION);
            intentFilter.addAction(DOWNLOADER_DOWNLOADING_ACTION);
            intentFilter.addAction(DOWNLOADER_PROGRESS_ACTION);
            intentFilter.addAction(DOWNLOADER_CANCELLED_ACTION);
            intentFilter.addAction(DOWNLOADER_ERROR_ACTION);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            // Register broadcast filters
            final IntentFilter intentFilter = new IntentFilter(SAVER_SAVED_ACTION);
            intentFilter.addAction(SAVER_CANCELLED_ACTION);
            intentFilter.addAction(SAVER_ERROR_ACTION);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Clears any save name left from an earlier registration, so the first save is not
                // skipped as already running.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            // Register broadcast filters
            final IntentFilter intentFilter = new IntentFilter(LOADER_LOADED_ACTION);
            intentFilter.addAction(FILE_NOT_FOUND);
            intentFilter.addAction(LOADER_CANCELLED_ACTION);
            intentFilter.addAction(LOADER_ERROR_ACTION);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Likewise clears any stale load name, so the first load is not skipped.
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            // Register broadcast filters
            final IntentFilter intentFilter = new IntentFilter(UPDATER_SAVED_ACTION);
            intentFilter.addAction(UPDATER_CANCELLED_ACTION);
            intentFilter.addAction(UPDATER_ERROR_ACTION);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Receivers are removed before the final save, so the result of that save is never received
     * here and lastSaveTime is not updated. savingFile is cleared first so that save is not
     * skipped as already running.
     */
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // The map may stay reachable through the static registry, so its callbacks are detached
        // and it no longer calls into this destroyed service.
        if (cache != null) {
            cache.statusCallback = null;
            cache.evictionCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Static, so it is shared by every instance of the service in the process and kept across
     * onDestroy. It is created lazily on the first registration.
     */
    static private Map<String, AudioCacheMap> registry;

    /**
     * Empty or null keys are ignored. A null value removes the key, because ConcurrentHashMap does
     * not accept null values. Registering a name again replaces its map.
     */
    static public void registerCache(final String key, final AudioCacheMap value) {
        if (key != null && key.length() > 0) {
            if (registry == null) {
                registry = new ConcurrentHashMap<>();
            }
            if (registry != null) {
                if (value != null) {
                    registry.put(key, value);
                }
                else {
                    registry.remove(key);
                }
            }
        }
    }

    static private void unregisterCache(final String key) {
        if (key != null && key.length() > 0) {
            if (registry != null) {
                registry.remove(key);
            }
        }
    }

    /**
     * Returns null for an empty key, before any registration, or when the name is unknown.
     */
    static public AudioCacheMap getCache(final String key) {
        AudioCacheMap result = null;
        if (key != null && key.length() > 0 && registry != null) {
            result = registry.get(key);
        }
        return result;
    }

    /**
     * Makes the map for newCacheFile current. If none is registered, a new empty map is registered
     * and a load is started, and its LOADED result is accepted because currentFile is set here
     * before the broadcast arrives. If one is registered, it gets this service's callbacks and,
     * when mergeCacheContents is true, the outgoing map's contents.
     */
    void switchCache(final String newCacheFile, boolean mergeCacheContents) {
        AudioCacheMap newCache = getCache(newCacheFile);
        if (newCache == null) {
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
            cache.statusCallback = statusCallback;
            registerCache(newCacheFile, cache);
            loadCache(newCacheFile);
        }
        else {
            newCache.evictionCallback = deleteCallback;
            newCache.statusCallback = statusCallback;
            if (mergeCacheContents && cache != null && newCache != cache) {
                newCache.mergeFrom(cache);
            }
            cache = newCache;
        }
        currentFile = newCacheFile;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Handles commands sent with startService. Each must carry an action, which is compared with
     * equals on the action string.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String extraAction = intent.getAction();
        if (extraAction.equals(START_ACTION)) {
            // Do nothing
        } else if (extraAction.equals(SAVE_CACHE_ACTION)) {
            String filename = intent.getStringExtra(FILENAME_EXTRA);
            // Save current file if no filename provided
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            boolean save = false;
            // With ONLY_IF_CHANGED, the save happens only when hasChanged(); without it, the save
            // always happens.
            boolean onlyIfChanged = intent.getBooleanExtra(ONLY_IF_CHANGED_EXTRA, false);
            if (onlyIfChanged) {
                save = hasChanged();
            }
            else {
                save = true;
            }
            if (save) {
                saveCache(filename);
            }
        } else if (extraAction.equals(LOAD_CACHE_ACTION)) {
            String filename = intent.getStringExtra(FILENAME_EXTRA);
            // Load current file if no filename provided
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            loadCache(filename);
        } else if (extraAction.equals(SET_ITEM_ACTION)) {
            // Not handled
        } else if (extraAction.equals(DOWNLOAD_ACTION)) {
            String from = intent.getStringExtra(FROM_URI_EXTRA);
            boolean overwrite = intent.getBooleanExtra(OVERWRITE_EXTRA, false);
            boolean autoplay = intent.getBooleanExtra(AUTOPLAY_EXTRA, false);
            PendingIntent pendingIntent = intent.getParcelableExtra(AUTOPLAY_INTENT_EXTRA);
            // A missing overwrite or autoplay extra reads as false, and a missing PendingIntent as
            // null.
            download(from, overwrite, autoplay, pendingIntent);
        } else if (extraAction.equals(DELETE_ACTION)) {
            String from = intent.getStringExtra(FROM_URI_EXTRA);
            deleteCached(from);
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service to
        // redeliver commands.
        return START_NOT_STICKY;
    }

    /**
     * Always writes the current map, under whatever name is given, so saving under a new name also
     * registers the current map under that name.
     */
    void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * The map is registered under the name before the saver starts. savingFile and saveStartTime
     * are recorded so the saver receiver can match the result and date it. Starting a save under a
     * different name while another runs replaces savingFile, and the earlier save's result is then
     * ignored.
     */
    private void startSaver(String filename, AudioCacheMap saveCache) {
        if (filename != null && filename.length() > 0) {
            if (saveCache != null) {
                if (! filename.equals(savingFile)) {
                    Intent newIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                    registerCache(filename, saveCache);
                    newIntent.putExtra(FILENAME_EXTRA, filename);
                    savingFile = filename;
                    saveStartTime = System.currentTimeMillis();
                    ContextCompat.startForegroundService(AudioCacheService.this, newIntent);
                }
            }
        }
    }

    /**
     * Loads are deferred while the same file is being saved, and skipped while it is already
     * loading. Starting a load also clears a matching deferred load, so it does not run twice.
     */
    void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (filename.equals(savingFile)) {
                // Started by the saver's receiver once the save has ended.
                pendingLoad = filename;
            } else if (! filename.equals(loadingFile)) {
                Intent newIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                newIntent.putExtra(FILENAME_EXTRA, filename);
                loadingFile = filename;
                startService(newIntent);
                if (filename.equals(pendingLoad)) {
                    pendingLoad = "";
                }
            }
        }
    }

    /**
     * Returns true only when there is a current map, a non-empty URL, a network connection and an
     * available item. It can return true even when the delete runs later in the background or no
     * path is known. When the file exists, the item is marked not retained and READY only after a
     * successful delete; a missing file is marked so at once, with no DELETED broadcast.
     */
    public boolean deleteCached(final String from) {
        boolean result = false;
        if (cache != null && from != null && from.length() > 0) {
            if (ConnectivityChecker.isConnected()) {
                if (cache.isAvailable(from)) {
                    final String path = cache.getPath(from);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            new FileDeleter(new FileDeleter.DeleteCallback() {
                                @Override
                                public void onDeleted(boolean success) {
                                    if (success) {
                                        cache.setRetained(from, false);
                                        cache.setItemStatus(from, CacheItem.State.READY);
                                        broadcastDeleted(from, path);
                                    }
                                    else {
                                        broadcastFileError(from, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        }
                        else {
                            cache.setRetained(from, false);
                            cache.setItemStatus(from, CacheItem.State.READY);
                        }
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(LOADED_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILENAME_EXTRA, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(CANCELLED_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILENAME_EXTRA, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * These getters fall back to "", false or an empty item when cache is null, as it is after
     * onDestroy.
     */
    public String getCacheDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    public CacheItem getCacheItem(final String from) {
        return cache != null ? cache.getItem(from) : CacheItem.empty();
    }

    public boolean isDownloaded(final String from) {
        return cache != null ? cache.hasItem(from) : false;
    }

    public boolean isCached(final String from) {
        return cache != null ? cache.isAvailable(from) : false;
    }

    public String getFilePath(final String from) {
        return cache != null ? cache.getPath(from) : "";
    }

    public String getFileName(final String from) {
        return cache != null ? cache.getName(from) : "";
    }

    /**
     * Returns true when the URL is already pending, already cached or now queued. It returns false
     * for an empty URL, a missing map or no network connection. The overwrite argument only
     * decides whether an existing cached file is reused; the downloader is always sent an
     * overwrite value of false.
     */
    public boolean download(final String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(from)) {
            return true;
        }
        if (cache != null && from != null && from.length() > 0) {
            // Without overwrite, an available item whose file still exists is set READY and
            // announced as already in cache, with no notification. If its file is gone, it is
            // downloaded again.
            if (! overwrite && cache.isAvailable(from)) {
                // Already in cache; only download again if the file is gone
                String filePath = cache.getPath(from);
                File file = new File(filePath);
                if (file.exists()) {
                    cache.setItemStatus(from, CacheItem.State.READY);
                    broadcastAlreadyInCache(from, filePath);
                    return true;
                }
            }
            if (ConnectivityChecker.isConnected()) {
                Notification notification = buildNotification()
                        .setContentText("")
                        .build();
                // The foreground slot is taken before the download starts, so a later finish,
                // cancel or error finds a slot to release.
                startForegroundNotification(notification);
                cache.setItemStatus(from, CacheItem.State.QUEUED);
                // The directory is created before the path is made, so the downloader can write
                // into it.
                File targetDir = new File(cache.getDirectory());
                targetDir.mkdirs();
                String filePath = cache.createPath(from);
                cache.setItemPath(from, filePath);

                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra(FROM_URI_EXTRA, from);
                intent.putExtra(TO_PATH_EXTRA, cache.getPath(from));
                intent.putExtra(ACCEPT_HEADER_EXTRA, "audio/*");
                intent.putExtra(AUTOPLAY_EXTRA, autoplay);
                // The receiver compares this name with currentFile to tell downloads for the
                // current map from downloads for another cache file.
                intent.putExtra(AUDIO_CACHE_FILENAME_EXTRA, currentFile);
                intent.putExtra(TIMESTAMP_EXTRA, System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(AUTOPLAY_INTENT_EXTRA, autoplayIntent);
                }
                intent.putExtra(OVERWRITE_EXTRA, false);

                // Asks the downloader to refuse HTML responses.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra(UNACCEPTABLE_TYPES_EXTRA, unacceptableMimeTypes);

                startService(intent);

                // Tracked only after the downloader is started. Any later request for the same URL
                // returns early at the top of this method.
                trackPending(from);

                return true;
            }
        }
        return false;
    }

    /**
     * Creates the set on first use, since an empty set is stored as null.
     */
    void trackPending(String from) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(from);
    }

    /**
     * Null-safe for both the set and the URL.
     */
    boolean isPending(String from) {
        return pendingUrls != null && from != null && pendingUrls.contains(from);
    }

    public void setItemStatus(final String from, final CacheItem.State status) {
        if (cache != null) {
            cache.setItemStatus(from, status);
        }
    }

    /**
     * A plain download request: no overwrite, no autoplay and no PendingIntent.
     */
    public boolean queueDownload(final String from) {
        return download(from, false, false, null);
    }

    /**
     * Like the other setters, this passes the value to the current map and does nothing when there
     * is none.
     */
    public void setItemSize(final String from, final int size) {
        if (cache != null) {
            cache.setItemSize(from, size);
        }
    }

    public void setItemRetained(final String from, boolean retain) {
        if (cache != null) {
            cache.setRetained(from, retain);
        }
    }

    /** Where playback of the track resumes, kept in its cache entry. */
    public void setPlaybackPosition(final String from, final int milliseconds) {
        if (cache != null) {
            cache.setPlaybackPosition(from, milliseconds);
        }
    }

    public void setItemState(final String from, final int size, final CacheItem.State status) {
        if (cache != null) {
            cache.setItemState(from, size, status);
        }
    }

    /**
     * Creates the shared builder once with a fixed title, icon and category, marked ongoing and
     * alerting only once. Callers then add their own text or progress.
     */
    private NotificationCompat.Builder buildNotification() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

}
