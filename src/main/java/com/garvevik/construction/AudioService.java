/*
 * Plays a playlist's sounds with one MediaPlayer at a time, driven by start commands. PLAY starts
 * or resumes a track; when it names another playlist along with a load PendingIntent, the service
 * sends that intent and parks the request until handOn passes the loaded playlist back. Each play
 * call releases the old player and prepares a new one asynchronously, moving from PREPARING to
 * PLAYING. Completion advances as the playlist says and errors release the player. Every state
 * change, track change and error is broadcast locally, and bound clients read state through the
 * getters.
 */
package com.garvevik.construction;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist with one MediaPlayer. Clients bind for its state and drive it with the PLAY,
 * PAUSE, STOP, NEXT and PREVIOUS actions; it tells of changes through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    static final String EXTRA_PREFIX = "com.garvevik.construction.extra.";
    /**
     * Extras of the PLAY command: the track index, the playlist id and a PendingIntent that loads
     * that playlist.
     */
    static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    /**
     * Broadcast actions are this prefix plus STATE_CHANGED, TRACK_CHANGED,
     * NOW_PLAYING_TEXT_CHANGED or ERROR.
     */
    static final String BROADCAST_PREFIX = "com.garvevik.construction.broadcast.";

    enum State { STOPPED, PREPARING, PLAYING, PAUSED }

    /** The service that waits for a playlist to be loaded before it plays. */
    private static AudioService waitingService;

    /**
     * Copied as PLAYER_TYPE into each STATE_CHANGED broadcast.
     */
    int playerType;
    private Playlist playlist;
    private boolean playlistVisible;
    private MediaPlayer player;
    private State state = State.STOPPED;
    /**
     * The id and index of a PLAY request deferred until that playlist is loaded; the id is cleared
     * once handOn matches it.
     */
    private String waitingPlaylistId;
    private int waitingTrackIndex;
    private LocalBroadcastManager broadcastManager;

    static void onPlaylistLoaded(Playlist playlist) {
        // A loaded and an expanded playlist take the same path through handOn.
        handOn(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        handOn(playlist);
    }

    /** Plays the waiting track once the playlist the waiting service asked for is there. */
    private static void handOn(final Playlist loaded) {
        // Posted to the main looper, so the waiting service's fields and player are touched on the
        // main thread whichever thread reported the load.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = waitingService;
                // A playlist with another id, or with no id, is ignored, and the request keeps
                // waiting.
                if (service != null && loaded != null && loaded.id != null && loaded.id.equals(service.waitingPlaylistId)) {
                    // Clearing the waiter first means a later load of the same playlist does not
                    // replay the request.
                    waitingService = null;
                    service.waitingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.play(service.waitingTrackIndex);
                }
            }
        });
    }

    String getActionPrefix() {
        // Every action is this prefix plus its name, and onStartCommand compares against the
        // getters built from it.
        return "com.garvevik.construction.audio.action.";
    }

    String getPlayAction() {
        return getActionPrefix() + "PLAY";
    }

    String getPauseAction() {
        return getActionPrefix() + "PAUSE";
    }

    String getStopAction() {
        return getActionPrefix() + "STOP";
    }

    String getNextAction() {
        return getActionPrefix() + "NEXT";
    }

    String getPreviousAction() {
        return getActionPrefix() + "PREVIOUS";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and only returns the start mode.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Defers only when the request names a playlist, brings a load intent, and that
            // playlist is not the current one; otherwise it plays from the current playlist.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another playlist is named: have it loaded, then play.
                waitingPlaylistId = playlistId;
                waitingTrackIndex = index;
                // Only one service waits at a time, and this one replaces any earlier waiter.
                waitingService = this;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the wait, so nothing will hand this service a
                    // playlist.
                    waitingService = null;
                }
            } else if (state == State.PAUSED && playlist != null && playlist.isCurrent(index)) {
                player.start();
                setState(State.PLAYING);
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // PAUSE while preparing or stopped is ignored.
            if (state == State.PLAYING) {
                player.pause();
                setState(State.PAUSED);
            }
        } else if (getStopAction().equals(action)) {
            release();
        } else if (getNextAction().equals(action)) {
            // MANUAL marks a user request; when next returns false, nothing changes.
            if (playlist != null && playlist.next(Playlist.Advance.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        }
        // Not sticky: the system does not restart the service after its process is killed unless
        // commands are pending.
        return START_NOT_STICKY;
    }

    /** Plays the track at index, or the first one where index names none. */
    void play(int index) {
        // An absent or empty playlist leaves the current player untouched.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // For example, index 7 in a five-track playlist, or -1, plays track 0.
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        playlist.setCurrentIndex(index);
        // The old player is released before the new one is made, so only one player holds
        // resources.
        closePlayer();
        AudioItem item = playlist.getItem(index);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // The descriptor is closed once setDataSource returns, which the MediaPlayer
                // allows.
                try (AssetFileDescriptor afd = getAssets().openFd(item.assetPath(playlist.folder))) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Preparation is asynchronous, and onPrepared starts playback and moves PREPARING to
            // PLAYING.
            player.prepareAsync();
            setState(State.PREPARING);
        } catch (IOException | RuntimeException e) {
            closePlayer();
            setState(State.STOPPED);
            broadcastError(getString(R.string.error_unable_to_play, item.title));
        }
        // Sent whether or not preparation started, since the current index has changed either way.
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED"));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(State.PLAYING);
    }

    /** At the end of a sound the playlist's repeat mode says what plays next. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // AUTO lets the playlist apply its repeat mode; a false result releases the player and
        // stops.
        if (playlist != null && playlist.next(Playlist.Advance.AUTO)) {
            play(playlist.getCurrentIndex());
        } else {
            release();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AudioItem item = getCurrentItem();
        release();
        broadcastError(getString(R.string.error_unable_to_play, item != null ? item.title : ""));
        // Returning true marks the error as handled, so the player does not also call
        // onCompletion.
        return true;
    }

    /** Stops and frees the player. */
    void release() {
        closePlayer();
        setState(State.STOPPED);
    }

    private void closePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        // Every transition, even to the same state, is broadcast with the state's name and the
        // player type.
        state = newState;
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", state.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries the default category, so receivers' filters must list it to
        // match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        closePlayer();
        // The static waiter is cleared only if it is this service, so a destroyed service is never
        // handed a playlist.
        if (waitingService == this) {
            waitingService = null;
        }
        super.onDestroy();
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setPlaylistVisible(boolean visible) {
        playlistVisible = visible;
    }

    AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    /** The position in the current sound in milliseconds, or -1 when nothing is loaded. */
    int getCurrentPosition() {
        // Only PLAYING or PAUSED read the player; while preparing or stopped the answer is -1,
        // which getPlaybackPosition turns into 0.
        return player != null && (state == State.PLAYING || state == State.PAUSED) ? player.getCurrentPosition() : -1;
    }

    int getPlaybackPosition() {
        return Math.max(getCurrentPosition(), 0);
    }

    boolean isPlaying() {
        // Preparing counts as playing, so a track that is still loading reads as playing.
        return state == State.PLAYING || state == State.PREPARING;
    }

    boolean isPaused() {
        return state == State.PAUSED;
    }

    boolean isStopped() {
        return state == State.STOPPED;
    }

    boolean isStreaming() {
        AudioItem item = getCurrentItem();
        // True only while a LIVE_STREAM item is playing or preparing.
        return isPlaying() && item != null && item.kind.isLiveStream();
    }

    boolean hasNowPlaying() {
        // Paused or preparing counts; only STOPPED, or no current item, answers false.
        return !isStopped() && getCurrentItem() != null;
    }

    String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        // Falls back to the no_track string when there is no item or the item has no title.
        return item != null && item.title != null ? item.title : getString(R.string.no_track);
    }

    Playlist.RepeatMode getRepeatMode() {
        // The modes live on the playlist. Without one, repeat reads OFF and the setter does
        // nothing, so no default is stored.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist, shuffle reads SEQUENTIAL and the setter does nothing.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    void setShuffleMode(Playlist.ShuffleMode mode) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
    }
}
