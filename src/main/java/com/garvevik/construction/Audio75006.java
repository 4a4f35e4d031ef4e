/*
 * Shows a soundboard playlist in a RecyclerView and plays its tracks through a bound AudioService,
 * with an AudioCacheService for downloads and cached files. onStart binds both services and
 * registers three local broadcast receivers, and onStop undoes all of it. Service callbacks and
 * broadcasts from Audio75006_PlaylistManager keep the shared playlist field, the list adapter and
 * the service queue in step. The playlist is either built straight from bundled string-array
 * resources or, when expandable, is loaded, expanded and saved as a JSON file by the manager,
 * which takes the playlist through a static setter. Context menu entries set a track as ringtone,
 * notification or alarm sound after two permission steps, share it, or manage its cache entry.
 */
package com.garvevik.construction;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Gets row clicks and context menu creation through the PlaylistAdapter callbacks, and its own
 * player buttons through onClick. Playback follows the screen: onPause, onUserLeaveHint and
 * onDestroy send the stop action unless a configuration change is underway, so sound does not keep
 * going after the user leaves.
 */
public class Audio75006 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    /** 
     * Receiver for AudioService broadcast messages.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles an Intent broadcast by the AudioService.
         *
         * @param context Context in which Receiver is running.
         * @param intent Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is read first, but every broadcast is dropped below unless the service
            // queue is the playlist this screen shows, so events from another queue never touch
            // this list or its status text.
            final String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            // A state change redraws every row, because each row shows its track's playback and
            // cache state and which track is current.
            if ("com.garvevik.construction.broadcast.STATE_CHANGED".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.garvevik.construction.broadcast.POSITION_CHANGED".equals(action)) {
                // When seekBar is null the position is not shown and only refreshPlayerControls
                // runs, which returns false without any effect in this activity.
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing, and the same value
                    // drives both the seek bar and the formatted time text, so the two never
                    // disagree.
                    int position = intent.getIntExtra("com.garvevik.construction.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(DurationFormatter.format(position));
                } else {
                    refreshPlayerControls();
                }
            } else if ("com.garvevik.construction.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                refreshNowPlayingText();
            } else if (!"com.garvevik.construction.broadcast.TRACK_CHANGED".equals(action)
                    && "com.garvevik.construction.broadcast.ERROR".equals(action)) {
                // Only ERROR broadcasts reach this branch, since TRACK_CHANGED is excluded by the
                // condition above. A null message leaves the previous status text in place.
                String error = intent.getStringExtra("com.garvevik.construction.extra.ERROR_MESSAGE");
                if (error != null) {
                    setStatusText(error);
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService;
     * onReceive reads the action but changes no state of the activity.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.garvevik.construction.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.garvevik.construction.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Calls refreshCacheStatus for every broadcast it receives, whatever the action.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshCacheStatus();
        }
    }

    /**
     * Handles results of Audio75006_PlaylistManager. The playlist itself is read from the
     * manager's static getCurrentPlaylist(), not from the broadcast intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.garvevik.construction.Audio75006.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // runAfterLoad is decided against the old playlist, before the field is replaced:
                // the loaded playlist goes to the service only when the service queue is null or
                // already this screen's playlist, so another screen's queue is left alone.
                boolean runAfterLoad = false;
                if (audioService != null) {
                    Playlist queue = audioService.getPlaylist();
                    if (queue == null || queue.isSameAs(playlist)) {
                        runAfterLoad = true;
                    }
                }

                // The modes are read before the playlist field is replaced, so the loaded playlist
                // takes on the user's current repeat and shuffle settings rather than whatever was
                // stored in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio75006_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncPlaylistWithService may already hand the playlist to the service,
                    // carrying over the current index and playback position; the explicit
                    // setPlaylist below repeats that only when runAfterLoad was set.
                    syncPlaylistWithService(playlist);

                    refreshList();
                    // The loaded playlist is written back at once through the manager's SAVE
                    // action, now carrying the current modes.
                    savePlaylist();

                    if (runAfterLoad) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }

                    refreshPlaylistTitle();
                    refreshPlayerControls();
                    refreshCacheStatus();
                }
            } else if ("com.garvevik.construction.Audio75006.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist, the playlist is rebuilt from resources by the
                // expand path, whose result arrives later as PLAYLIST_EXPANDED and shows the
                // refresh spinner meanwhile.
                expandPlaylist();
            } else if ("com.garvevik.construction.Audio75006.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case, except nothing is saved here, since
                // expandPlaylist already asks the manager to save after expanding, and the refresh
                // spinner is hidden even when the manager returned no playlist.
                boolean runAfterLoad = false;
                if (audioService != null) {
                    Playlist queue = audioService.getPlaylist();
                    if (queue == null || queue.isSameAs(playlist)) {
                        runAfterLoad = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expanded = Audio75006_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshList();

                    if (runAfterLoad) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }

                    refreshCacheStatus();
                }

                hideRefreshSpinner();
            } else if (!"com.garvevik.construction.Audio75006.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.garvevik.construction.Audio75006.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR broadcasts get here, PLAYLIST_SAVED being excluded by the condition.
                // The STATUS extra names a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException for any string that is not one.
                String status = intent.getStringExtra("com.garvevik.construction.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        // Only a failed expansion has a visible effect: it clears the spinner that
                        // expandPlaylist showed, which would otherwise stay up.
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /** 
     * Task that synchronizes the audio cache with the actual cached files.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        /**
         * The activity whose playlist and services the task checks; doInBackground dereferences
         * it, so it has to be set before execute.
         */
        Audio75006 activity;
        /**
         * Cancellation needs no cleanup here, because onPostExecute checks isCancelled itself
         * before touching the list.
         */
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final Object doInBackground(Object... params) {
            // Turns true whenever a cache entry's status or retained flag was changed, and tells
            // onPostExecute that the list must be redrawn.
            boolean result = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Files count as present only while external storage is mounted, read-only
                // included; otherwise every cached entry is treated as missing and loses its
                // retained flag.
                final String state = Environment.getExternalStorageState();
                final boolean mounted = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

                // Read once per run; queued downloads are sent again only when a connection
                // exists.
                boolean hasConnection = ConnectivityChecker.isConnected();

                if (activity.audioService != null) {
                    // When the service plays a different queue, isSameQueue is false and
                    // playingItem is AudioItem.empty(), so no track of this playlist is taken as
                    // playing and any PLAYING or STREAMING entry is reset below.
                    boolean isSameQueue = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem = null;
                    if (isSameQueue) {
                        playingItem = activity.audioService.getCurrentItem();
                    } else {
                        playingItem = AudioItem.empty();
                    }

                    // isCancelled is checked before each track, so the cancel in onStop ends the
                    // loop between tracks rather than after the whole list.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;
                        // Two items are the same track when both uris are non-null and equal after
                        // AudioItem.normalizeUri, ignoring case. A null uri on either side, or a
                        // null playingItem, means the track is not playing.
                        boolean isAlreadyPlaying = (!(playingItem == null || item.uri == null || playingItem.uri == null) &&
                                (AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(playingItem.uri))));
                        // Only entries that the cache service reports as downloaded are checked
                        // against the file system and their states adjusted.
                        if (activity.cacheService.isDownloaded(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            // A cached entry whose file is gone, whose file name is empty, or
                            // whose storage is unmounted loses its retained flag, and the row must
                            // redraw.
                            if (cacheItem.cached) {
                                boolean exist = (mounted && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) && new File(
                                        activity.cacheService.getFilePath(url)).exists();
                                if (!exist) {
                                    activity.cacheService.setItemRetained(url, false);
                                    result = true;
                                }
                            } else {
                                // A DOWNLOADED entry not yet marked cached becomes retained when
                                // its file exists and is reset to NONE otherwise; either way the
                                // row changes, so result is set.
                                if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    boolean cachedFileExists = (mounted && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                            && new File(activity.cacheService.getFilePath(url)).exists();

                                    if (cachedFileExists) {
                                        activity.cacheService.setItemRetained(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.State.NONE);
                                    }
                                    
                                    result = true;
                                }
                            }

                            // A QUEUED entry is queued again only for cacheable, non-live items
                            // while online. A PLAYING or STREAMING entry that is not this queue's
                            // current item is set to STOPPED, clearing a playing state left over
                            // from earlier.
                            if (hasConnection && cacheItem.state == CacheItem.State.QUEUED) {
                                if (item.isCacheable() && !item.kind.isLiveStream()) {
                                    activity.cacheService.queueDownload(item.uri);
                                }
                            } else if (cacheItem.state == CacheItem.State.PLAYING || cacheItem.state == CacheItem.State.STREAMING) {
                                if (!isSameQueue || !isAlreadyPlaying) {
                                    activity.cacheService.setItemStatus(url, CacheItem.State.STOPPED);
                                    result = true;
                                }
                            }
                        }

                        // The current item of this queue gets its state from the service:
                        // STREAMING or PLAYING while playing, PAUSED while paused, and unchanged
                        // when the service is stopped.
                        if (isSameQueue && isAlreadyPlaying) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.State.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.State.PLAYING);
                                }
                                result = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(url, CacheItem.State.PAUSED);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run; playing states and
                    // queued downloads are left as they are.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;
                        if (activity.cacheService.isDownloaded(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            if (cacheItem.cached) {
                                boolean exist = (mounted && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) && new File(
                                        activity.cacheService.getFilePath(url)).exists();
                                if (!exist) {
                                    activity.cacheService.setItemRetained(url, false);
                                    result = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    boolean cachedFileExists = (mounted && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                            && new File(activity.cacheService.getFilePath(url)).exists();

                                    if (cachedFileExists) {
                                        activity.cacheService.setItemRetained(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.State.NONE);
                                    }
                                    
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }

            // The Boolean is unboxed again in onPostExecute, which casts the Object result back.
            return Boolean.valueOf(result);
        }

        @Override
        protected final void onPostExecute(Object okToUpdate) {
            // A cancelled task never touches the list, and the adapter is redrawn only when at
            // least one entry changed.
            if (!isCancelled()) {
                if (((Boolean)okToUpdate).booleanValue()) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    private static boolean firstLaunch = true;

    /**
     * Shared by all instances; isParentReachable passes it this activity and the "material"
     * string.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Index of this class in the activity_000_classes array, found in onCreate; it stays -1 when
     * no entry matches and is then passed as is to ActivityTitles.getTitle for the share fallback
     * text.
     */
    int activityIndex = -1;

    /**
     * Request code 1, 2 or 3 of a set-sound request waiting for a permission, or -1 when none
     * waits; always set and cleared together with pendingItemIndex.
     */
    private int pendingPermissionCode = -1;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * True once the cache connection reports in and false after disconnect or onStop; onStart
     * binds the cache service whenever it is false.
     */
    private boolean cacheBound;

    /**
     * Cancelled and cleared in onStop so a running sync stops with the activity.
     */
    private CacheSyncTask cacheSyncTask;

    private PlaybackPreference playbackPreference = PlaybackPreference.STREAM;
    private Toast toast = null;
    private int lastFlags = -536870913;
    private int previousFlags = -536870913;
    /**
     * serviceBound is set by the connection callback, bindRequested as soon as bindService is
     * called; onStart binds only when both are false, so a bind still in flight is not made twice.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * These flags decide which entries onCreateItemContextMenu adds, and onContextItemSelected
     * checks the same flags, so an entry that is switched off does nothing even if selected.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = false;
    /**
     * When set, the options menu keeps the share item as an always-shown action with an icon;
     * otherwise the share item is removed from the menu.
     */
    private boolean showShareAction = false;

    private View trackInfoView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Flipped on every run of blinkTask, so the time text alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Used to post dialog removal and the track info display back onto the main thread, because
     * the metadata tasks report through their own callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation at creation; onPause compares it with the current rotation to tell a rotation from
     * really leaving the screen.
     */
    private int displayRotation = -1;

    /**
     * Track index from the AutoPlayTrack intent extra, or -1. Whichever of the service connection
     * and refreshList first finds both a playlist and a bound service plays it and resets it to
     * -1, so it plays once.
     */
    private int autoPlayTrack = -1;

    /**
     * Adopts the service queue when it already holds an equivalent playlist, so the list shows the
     * service's live state; when the queue is null or empty it gives this playlist to the service
     * instead; a different non-empty queue is left as it is.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceRef; the playlist branch below checks
            // audioService for null before using it.
            ServiceBinder sb = (ServiceBinder) binder;
            audioService = (AudioService) sb.serviceRef.get();
            serviceBound = true;
            refreshPlayerControls();
            if (playlist != null &&  audioService != null) {
                Playlist queue = audioService.getPlaylist();
                if (queue != null && queue.size() != 0) {
                    // With an equivalent playlist, the service's own instance replaces the local
                    // one and goes into the adapter, so current index and per-track states are
                    // shared between the two.
                    if (playlist.isSameAs(queue)) {
                        playlist = queue;
                        audioService.playerType = 1;
                        // refreshCacheStatus always returns false, so setPlaylistVisible receives
                        // false here.
                        audioService.setPlaylistVisible(refreshCacheStatus());
                        refreshCacheStatus();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(queue);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setPlaylistVisible(refreshCacheStatus());
                }
                refreshCacheStatus();

                // Auto play waits for the service: a requested track wins, otherwise
                // pendingAutoPlay starts track 0; both flags are cleared so the start happens only
                // once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioService is kept and only serviceBound drops; onStop still unbinds because
            // bindRequested stays set from onStart.
            serviceBound = false;
        }
    };

    /**
     * Points the cache service at this screen's cache file and merges a playlist-specific cache
     * file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // cacheFile is a fixed non-empty name, so the length check below always passes.
            final String cacheFile = "audio_cache.dat";
            ServiceBinder sb = (ServiceBinder) binder;
            cacheService = (AudioCacheService) sb.serviceRef.get();
            cacheBound = true;

            AudioCacheService service = cacheService;
            if (cacheFile.length() > 0) {
                // When the service has a loaded cache for another file, that file is saved before
                // switching: with no current file name switchCache is called with true, with an
                // existing one with false. With no cache loaded it switches with false.
                if (service.cache != null) {
                    if (!cacheFile.equals(service.currentFile)) {
                        if (service.currentFile == null || service.currentFile.length() <= 0) {
                            service.switchCache(cacheFile, true);
                        } else {
                            service.saveCache(service.currentFile);
                            service.switchCache(cacheFile, false);
                        }
                    }
                } else {
                    service.switchCache(cacheFile, false);
                }
            }

            // The playlist cache file is merged into the active cache and then deleted, through
            // AudioCacheLoader, unless the service has marked it not found or it is already the
            // active file.
            final String playlistCacheFile = "Audio75006_cache.dat";
            AudioCacheService mergeService = cacheService;
            if (playlistCacheFile.length() > 0 && !AudioCacheService.isMarkedNotFound(mergeService, playlistCacheFile)
                    && !playlistCacheFile.equals(mergeService.currentFile)) {
                Intent intent = new Intent(mergeService, AudioCacheLoader.class);
                intent.putExtra("com.garvevik.construction.extra.FILENAME", playlistCacheFile);
                intent.putExtra("com.garvevik.construction.extra.MERGE_AND_DELETE", true);
                mergeService.startService(intent);
            }
            refreshCacheStatus();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheService stays set here and is cleared in onStop; playlistTask is dropped with
            // the connection.
            cacheBound = false;
            playlistTask = null;
            refreshCacheStatus();
        }
    };

    // Toggles the visibility of the current time text on each run.
    private PeriodicTask blinkTask = new PeriodicTask(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Shows the service position on the seek bar and time text, then reposts itself every 1000 ms
     * only while the service plays, so it stops on its own when playback ends.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 still goes to the bar as is, but the time text shows 0:00
                    // instead of a formatted value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(DurationFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                } else {
                    refreshPlayerControls();
                }
            }
        }
    };

    /**
     * Builds "title (album, artist, year)" from only the parts that are present: title "Drill",
     * album "Site", artist "Crew" and no year give "Drill (Site, Crew)", and with none of the
     * three just "Drill". Remote items add a space and their uri. With no title, the uri alone is
     * used, or an empty string. The result is always passed through the listening_to format
     * string, also for a null item.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText = item.title + " (";
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            nowPlayingText += artist;
                            if (hasYear) {
                                nowPlayingText += ", " + year;
                            }
                        } else if (hasYear) {
                            nowPlayingText += year;
                        }
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText = item.title;
                }

                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    nowPlayingText = item.uri;
                } else {
                    nowPlayingText = "";
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Stores the request first so the rationale dialog and onRequestPermissionsResult can finish
     * it. Request codes 1, 2 and 3 map to the RingtoneManager types ringtone, notification and
     * alarm that setAsSound takes.
     */
    private void setSoundAfterPermission(final int requestCode, int soundItemIndex) {
        pendingPermissionCode = requestCode;
        pendingItemIndex = soundItemIndex;
        // WRITE_EXTERNAL_STORAGE is checked at every call; when it is already granted the sound is
        // set at once and the pending pair cleared.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // After an earlier refusal a rationale dialog comes first: OK requests the permission
            // with the stored code, while Cancel or dismissing it clears the pending pair so
            // nothing is left waiting.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio75006.this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
                                            pendingPermissionCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionCode = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingPermissionCode = -1;
                            pendingItemIndex = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // Any code other than the three types does nothing here, but the pending pair is still
            // cleared below.
            switch (requestCode) {
                case 1:
                    setAsSound(soundItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(soundItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(soundItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Set false in onCreate; the service connection and refreshList read it, and each clears it
     * after starting track 0.
     */
    private boolean pendingAutoPlay;
    /**
     * Set by onRetainCustomNonConfigurationInstance during a configuration change and cleared at
     * the end of onPause; while set, onDestroy and onUserLeaveHint leave playback running.
     */
    private boolean configChanging;

    /**
     * The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. onCreate and
     * onRestart pass a max age of one day.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        final String action = "com.garvevik.construction.Audio75006.PlaylistManager.action.LOAD";
        Intent playlistIntent = new Intent(action, null, this, Audio75006_PlaylistManager.class);
        playlistIntent.putExtra("com.garvevik.construction.PlaylistManager.extra.FILENAME", "Audio75006_playlist.json");
        playlistIntent.putExtra("com.garvevik.construction.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(playlistIntent);
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Text of the track info dialog, filled by showTrackInfo and kept across recreation by
     * onSaveInstanceState and onCreate under matching keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose metadata is being fetched while the loading dialog shows; null once the fetch
     * ends, fails or is cancelled. It is saved across recreation so the fetch can start again.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task; cancelled when the loading dialog is cancelled or the activity is
     * destroyed, and cleared when its result arrives.
     */
    MetadataTask infoTask;
    /**
     * The uri whose stream metadata is not fetched again; isNewStreamUri compares against it. It
     * is kept across recreation under the key "LastBad7Html", which must stay the same in
     * onCreate and onSaveInstanceState.
     */
    volatile String lastBadStreamUri;
    /**
     * Last status message, shown in the track title view and restored in onCreate.
     */
    private String statusText;

    /**
     * True when the playlist is managed by Audio75006_PlaylistManager rather than built straight
     * from resources; it turns on the refresh action, the onRestart reload and the save in onStop.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner was asked for before the refresh menu item existed; onCreateOptionsMenu
     * shows the spinner then. It is saved across recreation.
     */
    private boolean refreshing;
    /**
     * Whether the options menu keeps the refresh item; removed from the menu when false.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is meant to be up; cleared by its OK and cancel handlers
     * and saved across recreation.
     */
    boolean showingTrackInfo;

    /**
     * The playlist on screen; after onServiceConnected it may be the very instance the audio
     * service holds.
     */
    private Playlist playlist;

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indexes are ignored and start nothing.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
    }

    private StatusListener playlistTask;

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Each entry uses its group id as the action type and its item id as the track index,
        // which onContextItemSelected reads back.
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(trackIndex)) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (showRingtoneMenu) {
            // The ringtone entry needs phone service; hasPhoneService also counts a missing
            // TelephonyManager as having it.
            if (hasPhoneService()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (showNotificationMenu) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmMenu) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareMenu) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio75006_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write settings screen opened by requestWriteSettingsThenSound. On return
        // the waiting request goes on to the storage permission step, or is dropped if writing
        // settings is still not allowed.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingItemIndex != -1) {
                    setSoundAfterPermission(pendingPermissionCode, pendingItemIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View btn) {
        if (btn == null) {
            return;
        }

        int id = btn.getId();
        Intent intent;
        // Play first hands this playlist to the service, so the service plays from this screen's
        // list, at the playlist's current index or at 0 without a playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.garvevik.construction.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.garvevik.construction.extra.PLAYER_TYPE", 1);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist, previous and next go to the service; otherwise
            // only the local current index moves and the list redraws, without starting playback.
            if (isPlayingPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.Advance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between the two modes and shows a toast with the new state; the mode
            // is applied to the service and playlist but not stored in preferences.
            Playlist.ShuffleMode mode = getShuffleMode();
            String shuffleStatus;
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                shuffleStatus = getString(R.string.audio_shuffle_is_on);
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                shuffleStatus = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(mode, shuffleStatus);
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and each choice is stored
            // through setRepeatMode.
            Playlist.RepeatMode mode = getRepeatMode();

            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
                        getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
                        getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, 
                        getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateItemContextMenu; an id of -1 goes to the
        // base class untouched.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // The group id selects the action. Types 1 to 3 first need the write settings permission;
        // without it the settings screen is offered and the request resumes in onActivityResult.
        int type = item.getGroupId();
        Intent intent;
        switch (type) {
            case 1:
                if (!showRingtoneMenu) {
                    break;
                }
                if (canWriteSettings()) {
                    setSoundAfterPermission(1, trackIndex);
                } else {
                    requestWriteSettingsThenSound(1, trackIndex);
                }
                break;

            case 2:
                if (!showNotificationMenu) {
                    break;
                }
                if (canWriteSettings()) {
                    setSoundAfterPermission(2, trackIndex);
                } else {
                    requestWriteSettingsThenSound(2, trackIndex);
                }
                break;

            case 3:
                if (!showAlarmMenu) {
                    break;
                }
                if (canWriteSettings()) {
                    setSoundAfterPermission(3, trackIndex);
                } else {
                    requestWriteSettingsThenSound(3, trackIndex);
                }
                break;

            case 4:
                if (!showShareMenu) {
                    break;
                }
                // Share sends the formatted text of the chosen track, falling back to the activity
                // title when that text is empty; a missing playlist or item only shows an error
                // toast.
                intent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String nowPlayingText = formatNowPlaying(audioItem);
                        if (nowPlayingText.length() == 0) {
                            nowPlayingText = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }

                break;

            // Show the track info.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Showing the loading dialog runs onPrepareDialog, which starts the
                        // metadata fetch for pendingItem.
                        pendingItem = audioItem;
                        showDialog(Dialog_Loading_Track);
                    }
                }

                break;

            // Cache the track, then play it.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.kind.isLiveStream()) {
                        // Two fresh request codes keep the play and load PendingIntents apart from
                        // earlier ones, since with flags 0 a PendingIntent matching an existing
                        // one by request code and intent would be reused with its old extras.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.garvevik.construction.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.garvevik.construction.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.garvevik.construction.extra.PLAYER_TYPE", 1);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.garvevik.construction.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.garvevik.construction.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio75006_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.garvevik.construction.extra.TITLE", title);
                        }
                        // The play intent also carries the playlist id, the manager's action
                        // prefix and a PendingIntent for the manager's load of the saved playlist
                        // file.
                        Intent loadIntent = Audio75006_PlaylistManager.createLoadIntent(this, "Audio75006_playlist.json");
                        playIntent.putExtra("com.garvevik.construction.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With a bound cache the download starts directly with autoplay;
                            // otherwise the cache service is started with a DOWNLOAD intent
                            // carrying the same play PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                intent = new Intent("com.garvevik.construction.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garvevik.construction.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.garvevik.construction.extra.AUTOPLAY", true);
                                intent.putExtra("com.garvevik.construction.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Cache the track.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.kind.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                        } else {
                            intent = new Intent("com.garvevik.construction.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garvevik.construction.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.garvevik.construction.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Cancel a queued or running download.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        AudioCacheService service = cacheService;
                        String url = audioItem.uri;
                        // Only QUEUED or DOWNLOADING entries are cancelled, through
                        // FileDownloader, naming the active cache file and the current time in the
                        // intent.
                        if (service.cache != null && url != null && url.length() > 0) {
                            CacheItem.State state = service.cache.getState(url);
                            if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                                intent = new Intent("com.garvevik.construction.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                                intent.putExtra("com.garvevik.construction.extra.FROM_URI", url);
                                intent.putExtra("com.garvevik.construction.extra.TIMESTAMP", System.currentTimeMillis());
                                intent.putExtra("com.garvevik.construction.extra.AUDIO_CACHE_FILENAME", service.currentFile);
                                service.startService(intent);
                            }
                        }
                    }
                }
                break;
            }

            // Play the track.
            case 14:
            case 15: {
                playTrack(trackIndex);
                break;
            }

            // Pause the track.
            case 16:
                // Pause and stop act only when the chosen track is the current track of the
                // service's queue; the playlist is marked not visible to the service before the
                // action is sent.
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrent(trackIndex)) {
                            audioService.playerType = 1;
                            audioService.setPlaylistVisible(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }

                break;

            // Stop the track.
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrent(trackIndex)) {
                            audioService.playerType = 1;
                            audioService.setPlaylistVisible(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }

                break;

            // Reset the playback position of the track.
            case 18: {
                boolean needUpdate = false;
                if (audioService != null && playlist != null) {
                    // For the current track of the service's queue the player is released before
                    // the stored position is reset to 0; for any other track only the stored
                    // position is reset, which needs a bound cache. Either way the list redraws.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                        audioService.playerType = 1;
                        audioService.setPlaylistVisible(false);
                        audioService.release();
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getTrackKey(trackIndex), 0);
                        }
                        needUpdate = true;
                    } else if (cacheService != null) {
                        cacheService.setPlaybackPosition(playlist.getTrackKey(trackIndex), 0);
                        needUpdate = true;
                    }

                    if (needUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            // Remove the track from the cache.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            // With a bound cache the file is deleted directly; otherwise a DELETE
                            // intent starts the cache service to do it.
                            cacheService.deleteCached(audioItem.uri);
                        } else {
                            intent = new Intent("com.garvevik.construction.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garvevik.construction.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }
        // Every handled type, even an entry that was switched off and did nothing, reports the
        // item as consumed.
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Receivers register with this manager in onStart, so it must exist before then.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio75006_activity_title);
        recyclerView = findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip relayout of itself when only row contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The class is looked up by package prefix plus array entry. With package
        // com.garvevik.construction, the entry "Audio75006" matches this class. If no entry
        // matches, activityIndex stays -1 and that value reaches ActivityTitles.getTitle.
        if (activityIndex == -1) {
            String[] activityClassNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String packagePrefix = getPackageName() + ".";
            int numClasses = activityClassNames.length;
            for (int i = 0; i < numClasses; ++i) {
                if (className.equals(packagePrefix + activityClassNames[i])) {
                    activityIndex = i;
                    break;
                }
            }
        }

        boolean restoredMetadata;
        if (bundle != null) {
            // On recreation, an open info dialog or a pending metadata item marks
            // restoredMetadata, which changes the max age passed to the playlist load below.
            restoredMetadata = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredMetadata;
            lastBadStreamUri = bundle.getString("LastBad7Html");
            pendingItem = bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoredMetadata = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            // refreshing brings back a spinner that onCreateOptionsMenu shows once the menu
            // exists.
            refreshing = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoredMetadata = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack names a track to start once the service is bound; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;
        // If the manager is already loading or expanding, its broadcast will deliver the playlist,
        // so no new request is made and only the spinner is brought back while it expands.
        final boolean isPlaylistUsed = Audio75006_PlaylistManager.isLoadingOrExpanding(this);
        if (!isPlaylistUsed) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is one day on a normal start and 0 when track info is being
                // restored.
                long maxAgeInMilliseconds = (!showingTrackInfo && !restoredMetadata) ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAgeInMilliseconds);
            } else {
                // A fixed playlist is built from four parallel string arrays of files, titles,
                // descriptions and types, with the stored repeat mode and, since no playlist
                // exists yet, the service's or the sequential shuffle mode.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio75006/playlist_0";
                builder.source = Playlist.Builder.Source.RESOURCES;
                Resources res = getResources();
                builder.addTracks(res.getStringArray(R.array.Audio75006_track_files), res.getStringArray(R.array.Audio75006_track_titles),
                        res.getStringArray(R.array.Audio75006_track_descriptions), res.getStringArray(R.array.Audio75006_track_types));
                builder.type = Playlist.Type.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                this.playlist = builder.build();

                refreshList();
            }
        } else {
            // Without saved state the expandable flag is read again; with saved state the values
            // restored above stand.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            boolean isExpandingPlaylist = Audio75006_PlaylistManager.isExpanding(this);
            if (isExpandingPlaylist) {
                showRefreshSpinner();
            }
        }

        // Volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout bannerAdContainer = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, bannerAdContainer);

        // Stored once at creation for the rotation check in onPause.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Ids for the legacy showDialog API: the loading dialog starts the fetch in onPrepareDialog
     * and the info dialog shows its result.
     */
    final static int Dialog_Loading_Track = 3;
    final static int Dialog_Track_Info = 2;

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        android.support.v7.app.AlertDialog alertDialog;
        ProgressDialog progressDialog;
        Dialog dialog;
        switch (dialogId) {
            case Dialog_Track_Info:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog, refreshTrackInfoView and
                // onSaveInstanceState can reach its fields.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                alertDialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

                dialog = alertDialog;
                break;

            case Dialog_Loading_Track:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                
                // Cancelling stops the fetch and removes the dialog, so the next showDialog builds
                // and prepares it afresh and starts a new fetch; without a running task the dialog
                // only closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingItem = null;
                                    removeDialog(Dialog_Loading_Track);
                                }
                            }
                        });
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // The share item stays as an always-shown action only when showShareAction is set;
        // otherwise it is removed.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                //Mark the share action as always showing.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept only when the refresh action is wanted; showRefreshSpinner puts
        // a ProgressBar into it, and a spinner asked for earlier is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout bannerAdContainer = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, bannerAdContainer);
    }

    @Override
    public void onDestroy() {
        // Playback stops when the activity ends for good, but continues through a configuration
        // change.
        if (audioService != null) {
            if (!configChanging) {
                if (audioService.isPlaying()) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean processed = false;
        switch (item.getItemId()) {
            // goto_current_track always reports that there is no current track in this activity.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                processed = true;
                break;

            case R.id.refresh:
                // The list position is saved first, so restoreListPosition returns to it when the
                // rebuilt playlist arrives.
                saveListPosition();
                expandPlaylist();

                processed = true;
                break;

            case R.id.share:
                intent = null;
                String nowPlayingText = "";
                // While something plays, the service's now-playing text is shared, plus the uri
                // for a remote item; the no_track text counts as nothing. Otherwise the playlist's
                // current item is formatted. Empty text falls back to the activity title.
                if (audioService != null && audioService.hasNowPlaying()) {
                    String textToDisplay = audioService.getNowPlayingText();
                    if (textToDisplay != null && textToDisplay.length() > 0 && !textToDisplay.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, textToDisplay);
                    }
                    final AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += item2.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        nowPlayingText = formatNowPlaying(audioItem);
                    }
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);

                processed = true;
                break;

            // Repeat items need a playlist to count as handled; the shuffle items below apply even
            // without one.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                processed = true;
                break;

            default:
                break;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (audioService != null && audioService.isPlaying()) {
            // Only a playing service is considered, and the rotation is compared with the one
            // saved in onCreate.
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                // Stop playback unless the activity is only being rotated.
                if (displayRotation == rotation) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }
        
        // Saved on every pause so restoreListPosition can scroll back after a restart or
        // recreation.
        saveListPosition();

        // Cleared here; a configuration change sets it again in
        // onRetainCustomNonConfigurationInstance, before onDestroy reads it.
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case Dialog_Track_Info:
                // Each optional field shows its heading, divider and text only when non-empty, and
                // is gone otherwise; the title falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView view = trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        view.setText(title);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    view = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    view = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    view = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    view = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout, restoring
                            // trackInfoScrollY saved in onSaveInstanceState, or 0 for a fresh
                            // result.
                            ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                }
                break;

            case Dialog_Loading_Track:
                if (pendingItem != null) {
                    // Live-stream metadata is fetched only when the uri differs from
                    // lastBadStreamUri. Otherwise the dialog gets empty metadata straight away.
                    if (pendingItem.kind.isLiveStream()) {
                        if (isNewStreamUri(pendingItem.uri)) {
                            final AudioItem current = pendingItem;
                            StreamMetadataTask task = new StreamMetadataTask(new MetadataTask.Listener() {
                                @Override
                                public final void onMetadataResult(StreamMetadata info) {
                                    showTrackInfo(current, info);
                                }
                            });
                            infoTask = task;
                            task.statusListener = new TrackInfoLoadListener(this, current);
                            task.execute(new String[] { pendingItem.uri });
                        } else {
                            showTrackInfo(pendingItem, StreamMetadata.empty());
                        }
                    } else {
                        final AudioItem current = pendingItem;
                        MetadataTask.Listener callback = new MetadataTask.Listener() {
                            @Override
                            public final void onMetadataResult(StreamMetadata info) {
                                showTrackInfo(current, info);
                            }
                        };
                        // Asset tracks are opened from the app's assets, under the playlist folder
                        // when one is set: folder "sounds" and uri "a.mp3" give "sounds/a.mp3".
                        if (current.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            infoTask = task;
                            task.tagsCallback = new TrackInfoReadyCallback(this, current);
                            try {
                                String uri = current.uri;
                                String playlistFolder = playlist.folder;
                                if (playlistFolder != null && !"".equals(playlistFolder)) {
                                    uri = playlistFolder + '/' + uri;
                                }
                                task.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(Dialog_Loading_Track);
                                        }
                                    });
                                }
                                return;
                            }
                        } else {
                            RemoteMetadataTask task = new RemoteMetadataTask(callback);
                            infoTask = task;
                            task.tagsCallback = new TrackInfoReadyCallback(this, current);
                            task.execute(new String[] { pendingItem.uri });
                        }
                    }
                } else {
                    // Without a pending item there is nothing to fetch, so the dialog is closed on
                    // the next turn of the message loop.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(Dialog_Loading_Track);
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override 
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the current repeat mode, OFF unless the mode is
        // ONE_TRACK or ALL_TRACKS.
        MenuItem mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int modeId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                mi = sm.findItem(modeId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Track index of the waiting set-sound request, or -1 when none waits.
     */
    private int pendingItemIndex = -1;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are this activity's set-sound requests; the sound is set only if the first
        // result is a grant. The pending pair is cleared in every case, other codes included.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return, the manager's last status decides the refresh: EXPANDED expands again, SAVED
        // reloads with a one-day limit, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio75006_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the teardown as a configuration change for onDestroy and onUserLeaveHint.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadStreamUri);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // offset is written.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View childView = trackInfoView.findViewById(R.id.scrollview);
                if (childView != null) {
                    trackInfoScrollY = childView.getScrollY();
                    bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", refreshing);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);

        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playbackPreference = PodcastPreferences.getPlaybackPreference(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The soundboard service is bound with player type 1, the same type this activity sets
            // on the service everywhere else.
            bindService(new Intent("com.garvevik.construction.soundboard.action.START", null, this,
                    SoundboardService.class).putExtra("com.garvevik.construction.extra.PLAYER_TYPE", 1),
                        playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered once per start; onStop unregisters and nulls it,
        // so the next start registers it again.
        if (audioServiceReceiver == null) {
            final String action = "com.garvevik.construction.broadcast.STATE_CHANGED";
            IntentFilter intentFilter = new IntentFilter(action);

            intentFilter.addAction("com.garvevik.construction.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.garvevik.construction.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.garvevik.construction.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.garvevik.construction.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            final String action = "com.garvevik.construction.SetRingtoneService.RINGTONE_SET";
            IntentFilter intentFilter = new IntentFilter(action);

            intentFilter.addAction("com.garvevik.construction.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            final String action = "com.garvevik.construction.Audio75006.PlaylistManager.broadcast.PLAYLIST_LOADED";
            IntentFilter intentFilter = new IntentFilter(action);

            intentFilter.addAction("com.garvevik.construction.Audio75006.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.garvevik.construction.Audio75006.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.garvevik.construction.Audio75006.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.garvevik.construction.Audio75006.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Audio75006_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // A running cache sync is cancelled; its loop checks isCancelled between tracks.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A binding still waiting for its connection, or whose service disconnected, is released
        // too. bindRequested is cleared together with it so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // onStart leaves a cache binding, connected or still on its way, so it is always released.
        unbindService(cacheConnection);
        cacheBound = false;
        cacheService = null;
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // View references are dropped so the next lookups find them again after a restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    private int toolbarColor;

    @Override
    protected void onToolbarSwatchReady(int color, int lightColor) {
        // A color of -1 is ignored and the previous toolbar color kept.
        if (color != -1) {
            toolbarColor = color;
        } 
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving the screen by a user action stops playback at once, unless a configuration
        // change is in progress.
        if (audioService != null) {
            if (!configChanging) {
                if (audioService.isPlaying()) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies the mode to the service and the playlist and stores its name under REPEAT_MODE,
     * which getRepeatMode reads back first. A toast shows statusText when one is given, reusing
     * one Toast so repeated taps replace its text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.garvevik.construction.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the stored mode is in place before the next
                // getRepeatMode call.
                editor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) {
            if (statusText != null && statusText.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(statusText);
                    toast.show();
                }
            }
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; dismissing
     * without a button goes to cancelListener.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog choiceDialog = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create();

        choiceDialog.show();
    }

    /**
     * Called from the metadata callbacks; the task and pending item are cleared at once, and the
     * dialog work runs on the main thread through handler.
     */
    void showTrackInfo(AudioItem item, StreamMetadata info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(Dialog_Loading_Track);
                    String description;
                    // Stream metadata puts the song title under the track title after a blank
                    // line, so "Radio" and song "Tune" give "Radio", two line breaks, then "Tune",
                    // and lists status, listeners and bitrate; null or the empty instance gives
                    // the plain title. Artist, album and year are always blank here.
                    if (info != null && info != StreamMetadata.empty()) {
                        String systemNewline = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + systemNewline + systemNewline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        description = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + systemNewline
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + systemNewline
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + systemNewline
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + systemNewline
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        description = "";
                    }

                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(Dialog_Track_Info);

                    isNewStreamUri(item.uri);
                }
            });
        }
    }

    /** Ends the metadata fetch that the loading dialog waited for. */
    void resetTrackInfoState() {
        infoTask = null;
        pendingItem = null;
        showingTrackInfo = false;
    }

    /** The track info dialog opens scrolled to its top. */
    void prepareTrackInfoView() {
        trackInfoScrollY = 0;
    }

    /** Shows the current title in a track info dialog that is already up. */
    void refreshTrackInfoView() {
        if (showingTrackInfo && trackInfoView != null) {
            TextView view = trackInfoView.findViewById(R.id.title_text);
            if (view != null) {
                view.setText(trackInfoTitle);
            }
        }
    }

    /**
     * True for any non-null uri other than lastBadStreamUri. While lastBadStreamUri is null,
     * every non-null uri counts as new.
     */
    private boolean isNewStreamUri(String uri) {
        return uri != null && (!uri.equals(lastBadStreamUri));
    }

    /**
     * The view is looked up on first use and cached.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Used when the app cannot write system settings. OK opens the system screen for this package
     * with request code 50, which onActivityResult picks up; Cancel or dismissing drops the
     * pending request.
     */
    private void requestWriteSettingsThenSound(final int type, int trackIndex) {
        pendingPermissionCode = type;
        pendingItemIndex = trackIndex;
        showChoiceDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.garvevik.construction"));
                            Audio75006.this.startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionCode = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingPermissionCode = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    /**
     * Below API level M writing settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * statusText is kept so onSaveInstanceState can restore the message; the view is looked up
     * once and cached until onStop or playTrack clears it.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Marks the track current in the playlist, then starts it through the service. The item comes
     * from the adapter, so without an adapter, item or bound service only the index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setPlaylistVisible(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.garvevik.construction.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // trackTitleView is dropped so setStatusText looks it up again.
            trackTitleView = null;
            // If the service is not marked bound, the play intent itself is also used to bind, so
            // onServiceConnected follows.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

    }

    /**
     * type is a RingtoneManager type: ringtone, notification or alarm. Writable external storage is
     * required, live streams are refused, and ringtones are refused without phone service.
     */
    private void setAsSound(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.kind.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The service gets the item, the playlist folder and the
                            // RingtoneManager type; SetRingtoneReceiver listens for its
                            // RINGTONE_SET and ERROR broadcasts.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.garvevik.construction.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.garvevik.construction.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.garvevik.construction.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the ringtone, notification and alarm types are valid. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        
        return getString(id);
    }

    /**
     * A missing TelephonyManager counts as phone service; only PHONE_TYPE_NONE means none.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Unlike the check in CacheSyncTask, read-only media does not count as mounted here.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Hands the manager a playlist with no tracks added, carrying this screen's id, type, modes
     * and class, through the static setter, plus the resource ids of the four track arrays, and
     * asks it to save after expanding. The result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        final String action = "com.garvevik.construction.Audio75006.PlaylistManager.action.EXPAND";
        Intent playlistIntent = new Intent(action, null, getApplicationContext(), Audio75006_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio75006/playlist_0";
        builder.type = Playlist.Type.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio75006_PlaylistManager.setCurrentPlaylist(builder.build());

        // The four arrays are passed by resource id and must stay parallel, entry for entry, as in
        // onCreate.
        playlistIntent.putExtra("com.garvevik.construction.PlaylistManager.extra.FILES_RES_ID", R.array.Audio75006_track_files);
        playlistIntent.putExtra("com.garvevik.construction.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio75006_track_titles);
        playlistIntent.putExtra("com.garvevik.construction.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio75006_track_descriptions);
        playlistIntent.putExtra("com.garvevik.construction.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio75006_track_types);
        playlistIntent.putExtra("com.garvevik.construction.PlaylistManager.extra.FILENAME", "Audio75006_playlist.json");
        playlistIntent.putExtra("com.garvevik.construction.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);

        showRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * saved position.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist);
            recyclerView.setAdapter(adapter);
        } else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter)adapter).setPlaylist(playlist);
            }
        }

        restoreListPosition();
        if (playlist == null || audioService == null) {
            return;
        }
        // Auto play runs only when the service is stopped, or paused on another queue, so a track
        // already playing or paused here is not restarted; the request is dropped either way.
        if (autoPlayTrack >= 0) {
            boolean isSameQueue = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSameQueue)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            pendingAutoPlay = false;
        } else {
            if (pendingAutoPlay) {
                boolean isSameQueue = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameQueue)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /** The mode is applied to the service and the playlist, which getShuffleMode reads. */
    private void setShuffleMode(Playlist.ShuffleMode mode, String statusText) {
        if (audioService != null) {
            audioService.setShuffleMode(mode);
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        if (statusText != null && statusText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(statusText);
            toast.show();
        }
    }

    /**
     * The stored preference wins; since loadRepeatMode defaults to OFF whenever preferences exist,
     * the playlist and service fallbacks apply only if getSharedPreferences returned null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Shuffle is not stored, so it comes from the playlist, then the service, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.garvevik.construction.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            String key = "REPEAT_MODE";
            String defaultValue = Playlist.RepeatMode.OFF.name();
            mode = Playlist.RepeatMode.valueOf(prefs.getString(key, defaultValue));
        }
        return mode;
    }

    /**
     * Scrolls to the first fully visible row saved by saveListPosition, or to row 0 when none was
     * saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final String Preference_listIndex = "listIndex";
            int trackIndex = prefs.getInt(Preference_listIndex, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(trackIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        // When no row is fully visible the call returns -1, and row 0 is saved instead.
        int trackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (trackIndex == -1) {
            trackIndex = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                final String Preference_listIndex = "listIndex";
                editor.putInt(Preference_listIndex, trackIndex);
                editor.commit();
            }
        }
    }

    /**
     * True only when the service is bound and its queue matches the on-screen playlist by
     * isSameAs; the receivers and the prev and next buttons branch on it.
     */
    private boolean isPlayingPlaylist() {
        boolean result = false;
        if (audioService != null) {
            if (playlist != null) {
                Playlist queue = audioService.getPlaylist();
                if (playlist.isSameAs(queue)) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Without a menu item yet, the request is remembered in refreshing and replayed by
     * onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            refreshing = false;
        } else {
            refreshing = true;
        }
    }

    /**
     * Clears both the spinner and the remembered request, so a refresh asked for before the menu
     * existed is dropped too.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshing = false;
    }

    private void savePlaylist() {
        final String action = "com.garvevik.construction.Audio75006.PlaylistManager.action.SAVE";
        Intent intent = new Intent(action, null, this, Audio75006_PlaylistManager.class);
        intent.putExtra("com.garvevik.construction.PlaylistManager.extra.FILENAME", "Audio75006_playlist.json");
        // The manager takes the playlist through its static setCurrentPlaylist, so it is set before the
        // service is started. The intent carries only the file name.
        Audio75006_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the given playlist to the audio service, keeping the current track
     * selected when the service is already playing an equivalent playlist.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // With a null service queue the new playlist is simply handed over below.
            Playlist queue = audioService.getPlaylist();
            if (queue != null) {
                Playlist.init();
                // isSame compares the on-screen playlist with the queue by identity or field by
                // field, so a reloaded copy with equal items, ids and modes counts as the same.
                Playlist current = playlist;
                boolean isSame;
                if (current != queue) {
                    if (current instanceof Playlist) {
                        isSame = ObjectUtils.areEqual(queue.type, current.type)
                                && ObjectUtils.areEqual(queue.id, current.id)
                                && ObjectUtils.areEqual(queue.title, current.title)
                                && ObjectUtils.areEqual(queue.folder, current.folder)
                                && ObjectUtils.areEqual(queue.shuffleMode, current.shuffleMode)
                                && ObjectUtils.areEqual(queue.description, current.description)
                                && ObjectUtils.areEqual(queue.repeatMode, current.repeatMode)
                                && ObjectUtils.areEqual(queue.source, current.source)
                                && ObjectUtils.areEqual(queue.items, current.items)
                                && ObjectUtils.areEqual(queue.ownerClassName, current.ownerClassName);
                    } else {
                        isSame = false;
                    }
                } else {
                    isSame = true;
                }
                // When they differ, the new playlist must still match the queue by isSameAs;
                // otherwise the method returns and the service keeps its queue untouched.
                if (!isSame) {
                    if (!queue.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = queue.getCurrentIndex();
                    findIndex: {
                        // The queue's index is kept if it still points at the service's current
                        // item; otherwise the playing item is searched in the new playlist by
                        // equality, then by uri ignoring case, so an item found at position 4
                        // gives index 4. No match leaves -1, which isValidIndex rejects, leaving
                        // the current index as it was.
                        if (index == -1 || !AudioItem.isSame(queue.getItem(index), audioService.getCurrentItem())) {
                            AudioItem playingItem = audioService.getCurrentItem();
                            index = -1;
                            if (playingItem != null) {
                                // Look for the same item first, then for an item with the same URI.
                                if (newPlaylist.items != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (playingItem.equals(newPlaylist.items.get(i))) {
                                            index = i;
                                            break findIndex;
                                        }
                                    }
                                }
                                String uri = playingItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break findIndex;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback position is carried over whether or not the playlists matched field
                // by field.
                newPlaylist.playbackPosition = audioService.getPlaybackPosition();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    // The following hooks do nothing in this activity and always return false.
    private static boolean refreshPlayerControls() {
        return false;
    }

    private static boolean refreshNowPlayingText() {
        return false;
    }

    private static boolean refreshCacheStatus() {
        return false;
    }

    private static boolean refreshPlaylistTitle() {
        return false;
    }
}
