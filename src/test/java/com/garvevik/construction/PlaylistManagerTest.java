/*
 * Runs Audio75006_PlaylistManager's LOAD, EXPAND, SAVE and CANCEL intents by calling
 * onHandleIntent directly. It then checks the broadcasts the manager sends, its static current
 * playlist, its saved status and the playlist file in private storage. setUp deletes that file and
 * starts recording the five broadcast actions. handle clears that recording, runs one intent,
 * idles the main looper so the broadcasts arrive, and reduces them to action:status strings. Other
 * tests reach the manager through the screen or AudioService.
 */
package com.garvevik.construction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Loading, expanding, saving and cancelling the screen's playlist. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of both the manager's actions (P + "action.LOAD") and its broadcasts (P +
     * "broadcast.ERROR").
     */
    private static final String P = "com.garvevik.construction.Audio75006.PlaylistManager.";
    private static final String X = "com.garvevik.construction.PlaylistManager.extra.";
    private static final String FILE = "Audio75006_playlist.json";
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000: the maximum age load passes and the unit for
     * file ages.
     */
    private static final long DAY = 86400000L;

    private Host host;
    private Audio75006_PlaylistManager manager;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.app.deleteFile(FILE);
        manager = Robolectric.buildService(Audio75006_PlaylistManager.class).create().get();
        broadcasts = host.record(P + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
    }

    /**
     * Makes one ASSET track per title, at sounds/ plus the lower-cased title, so "Saw" gives
     * sounds/saw.wav, under the id the player asks for. With no titles the playlist is empty,
     * which is the start the expand tests need, since a null current playlist makes EXPAND fail.
     */
    private static Playlist playlist(String... titles) {
        Playlist.Builder builder = new Playlist.Builder(null);
        builder.id = "Audio75006/playlist_0";
        for (String title : titles) {
            builder.addTrack("sounds/" + title.toLowerCase() + ".wav", title, "", "ASSET");
        }
        return builder.build();
    }

    /** Saves a playlist file dated age milliseconds ago. */
    private void writeFile(Playlist playlist, long age) throws Exception {
        new Playlist.Serializer(playlist).write(host.app, FILE);
        File file = host.app.getFileStreamPath(FILE);
        // Rewrites every "timestamp":digits to now minus age, so age 1000 dates the file one
        // second back and a negative age dates it in the future.
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                .replaceAll("\"timestamp\":\\d+", "\"timestamp\":" + (System.currentTimeMillis() - age));
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    private Intent intent(String action, String filename) {
        return new Intent(P + "action." + action, null, host.app, Audio75006_PlaylistManager.class).putExtra(X + "FILENAME", filename);
    }

    private Intent load(String filename) {
        return intent("LOAD", filename).putExtra(X + "MAX_AGE_MILLISECS", DAY);
    }

    private Intent expand() {
        return intent("EXPAND", FILE).putExtra(X + "SAVE_AFTER_EXPANDING", true)
                .putExtra(X + "FILES_RES_ID", R.array.Audio75006_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio75006_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio75006_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio75006_track_types);
    }

    /** Handles the intent and returns the broadcasts it sent, as action:status. */
    private List<String> handle(Intent intent) {
        broadcasts.clear();
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> result = new ArrayList<>();
        for (Intent b : broadcasts) {
            String status = b.getStringExtra(X + "STATUS");
            // P + "broadcast.PLAYLIST_NOT_LOADED" with STATUS STALE becomes
            // "PLAYLIST_NOT_LOADED:STALE"; a broadcast without STATUS keeps only its name.
            result.add(b.getAction().substring((P + "broadcast.").length()) + (status != null ? ":" + status : ""));
        }
        return result;
    }

    @Test
    public void loadTellsFreshFromStaleMissingAndUnreadable() throws Exception {
        writeFile(playlist("Saw", "Hammer"), 1000);
        assertEquals(List.of("PLAYLIST_LOADED"), handle(load(FILE)));
        assertEquals("Saw", Audio75006_PlaylistManager.getCurrentPlaylist().getItem(0).title);

        // A file twenty-five hours old is past the one-day limit, and a timestamp an hour ahead is
        // refused as STALE too, so the accepted age is expected to run from zero up to the limit.
        writeFile(playlist("Saw"), DAY + 3600000L);
        assertEquals(List.of("PLAYLIST_NOT_LOADED:STALE"), handle(load(FILE)));
        writeFile(playlist("Saw"), -3600000L);
        assertEquals(List.of("PLAYLIST_NOT_LOADED:STALE"), handle(load(FILE)));
        assertEquals(List.of("PLAYLIST_NOT_LOADED:NOT_FOUND"), handle(load("other.json")));
        try (FileOutputStream out = host.app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("{not json".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(List.of("PLAYLIST_NOT_LOADED:ERROR_LOADING"), handle(load(FILE)));
        // An empty file name sends a general ERROR instead of PLAYLIST_NOT_LOADED, though with the
        // same ERROR_LOADING status.
        assertEquals(List.of("ERROR:ERROR_LOADING"), handle(load("")));
    }

    @Test
    public void screenListsALoadedFileWithTheUsersRepeatMode() throws Exception {
        writeFile(playlist("Saw", "Hammer"), 1000);
        host.app.getSharedPreferences("com.garvevik.construction.SoundBoardActivity", Context.MODE_PRIVATE)
                .edit().putString("REPEAT_MODE", "ALL_TRACKS").commit();
        Audio75006 screen = host.launch().get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Two rows, not the three of the arrays, show that the screen used the file. The repeat
        // mode comes from the screen's preferences and must reach SoundboardService's playlist.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service(SoundboardService.class).getPlaylist().repeatMode);
    }

    @Test
    public void expandBuildsThePlaylistFromTheArraysAndSavesIt() throws Exception {
        Audio75006_PlaylistManager.setCurrentPlaylist(playlist());
        // EXPAND fills the current playlist from the four resource arrays and, with
        // SAVE_AFTER_EXPANDING, writes FILE, hence two broadcasts in that order. The file read
        // back has Drill at index 1.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expand()));
        assertEquals(3, Audio75006_PlaylistManager.getCurrentPlaylist().size());
        assertEquals(PlaylistStatus.SAVED, Audio75006_PlaylistManager.readStatus(host.app));
        Playlist.Serializer saved = new Playlist.Serializer();
        saved.read(host.app, FILE);
        assertEquals("Drill", new Playlist(saved, host.app).getItem(1).title);

        Audio75006_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist nothing is expanded, and only ERROR_EXPANDING is sent.
        assertEquals(List.of("ERROR:ERROR_EXPANDING"), handle(expand()));
    }

    /**
     * Starts AudioService on track 2 of Audio75006/playlist_0, together with a PendingIntent that
     * starts the manager's load of FILE for when the service lacks that playlist. settle lets the
     * load and the start run.
     */
    private AudioService playWaitingForThePlaylist() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Intent play = new Intent("com.garvevik.construction.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra("com.garvevik.construction.extra.TRACK_INDEX", 2)
                .putExtra("com.garvevik.construction.extra.PLAYLIST_ID", "Audio75006/playlist_0")
                .putExtra("com.garvevik.construction.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(host.app, 1, Audio75006_PlaylistManager.createLoadIntent(host.app, FILE), 0));
        service.onStartCommand(play, 0, 1);
        host.settle();
        return service;
    }

    @Test
    public void aPlayerWithoutThePlaylistHasItLoadedOrExpandedThenPlays() throws Exception {
        // The file is five days old, far past the one day load() allows, yet the player is
        // expected to get it and play track 2, Drill. So the load from createLoadIntent does not
        // reject the file for its age.
        writeFile(playlist("Hammer", "Saw", "Drill"), 5 * DAY);
        AudioService service = playWaitingForThePlaylist();
        assertTrue(service.isPlaying());
        assertEquals("Drill", service.getCurrentItem().title);

        // Without the file the service stays without a playlist. An EXPAND handled later must
        // still reach it and start track 2 of the arrays, Saw.
        host.app.deleteFile(FILE);
        service = playWaitingForThePlaylist();
        assertNull(service.getPlaylist());
        Audio75006_PlaylistManager.setCurrentPlaylist(playlist());
        handle(expand());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals("Saw", service.getCurrentItem().title);
    }

    @Test
    public void refreshShowsTheSpinnerUntilExpanded() throws Exception {
        Audio75006 screen = host.launch().get();
        // The refresh item's action view is a ProgressBar right after the tap, and null again once
        // settle lets the expand finish.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.refresh).getActionView() instanceof ProgressBar);
        host.settle();
        assertNull(toolbar.getMenu().findItem(R.id.refresh).getActionView());
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrTellsWhyNot() {
        Audio75006_PlaylistManager.setCurrentPlaylist(playlist("Drill"));
        assertEquals(List.of("PLAYLIST_SAVED"), handle(intent("SAVE", FILE)));
        assertTrue(host.app.getFileStreamPath(FILE).exists());
        // An empty file name or a null current playlist each give ERROR_SAVING instead of
        // PLAYLIST_SAVED.
        assertEquals(List.of("ERROR:ERROR_SAVING"), handle(intent("SAVE", "")));
        Audio75006_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(List.of("ERROR:ERROR_SAVING"), handle(intent("SAVE", FILE)));
    }

    @Test
    public void cancelDropsALoadOrAnExpand() throws Exception {
        writeFile(playlist("Saw"), 1000);
        Playlist before = playlist("Drill");
        Audio75006_PlaylistManager.setCurrentPlaylist(before);
        // The cancel goes in through onStartCommand, not handle, and is expected to hold for both
        // the load and the expand after it. The same playlist instance stays current, so neither
        // of them replaced it.
        manager.onStartCommand(intent("CANCEL", null), 0, 1);
        assertEquals(List.of("ERROR:CANCELLED_LOADING"), handle(load(FILE)));
        assertEquals(List.of("ERROR:CANCELLED_EXPANDING"), handle(expand()));
        assertEquals(before, Audio75006_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void restartExpandsAfterExpandedAndReloadsAfterSaved() throws Exception {
        ActivityController<Audio75006> controller = host.launch();
        // Stopping and settling leaves SAVED in the manager's preferences, and a restart with
        // SAVED starts a LOAD.
        controller.stop();
        host.settle();
        assertEquals(PlaylistStatus.SAVED, Audio75006_PlaylistManager.readStatus(host.app));
        controller.restart();
        assertEquals(P + "action.LOAD", shadowOf(host.app).getNextStartedService().getAction());
        host.settle();

        controller.stop();
        host.settle();
        // Forcing STATUS to EXPANDED in those preferences makes the next restart start an EXPAND
        // instead.
        host.app.getSharedPreferences("com.garvevik.construction.Audio75006.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDED").commit();
        controller.restart();
        assertEquals(P + "action.EXPAND", shadowOf(host.app).getNextStartedService().getAction());
    }
}
