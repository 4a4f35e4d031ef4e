/*
 * Tests AudioCacheService through a fresh Host per test. setUp serves the bundled drill recording
 * at a drill URL and a saw URL and records the cache's local broadcasts. Each test sends intents
 * or calls the service, runs host.settle() to let the queued work finish, then checks the
 * broadcast names, CacheItem states and files on disk.
 */
package com.garvevik.construction;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Downloading, keeping, deleting, saving, loading and merging sound files. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefix of the service's action and broadcast names; the next constant prefixes its extra
     * keys.
     */
    private static final String A = "com.garvevik.construction.AudioCache.";
    private static final String X = "com.garvevik.construction.extra.";

    private Host host;
    private AudioCacheService cache;
    /**
     * Both served URLs answer with these bytes, so any downloaded file can be compared to them.
     */
    private byte[] drill;
    private String drillUrl;
    private String sawUrl;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        cache = host.service(AudioCacheService.class);
        try (InputStream in = host.app.getAssets().open("sounds/drill.wav")) {
            drill = in.readAllBytes();
        }
        drillUrl = host.serve("/drill.wav", "audio/wav", 200, drill);
        sawUrl = host.serve("/saw.wav", "audio/wav", 200, drill);
        broadcasts = host.record(A + "broadcast.", "LOADED", "SAVED", "CANCELLED", "DOWNLOADING", "ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "ERROR");
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Strips the broadcast prefix, so a DOWNLOADED broadcast reads as DOWNLOADED, and clears the
     * list so the next call sees only later broadcasts.
     */
    private List<String> events() {
        List<String> result = new ArrayList<>();
        for (Intent intent : broadcasts) {
            result.add(intent.getAction().substring((A + "broadcast.").length()));
        }
        broadcasts.clear();
        return result;
    }

    /**
     * An explicit intent to the service, whose action is the prefixed name and whose FROM_URI
     * extra holds the URL.
     */
    private Intent action(String name, String url) {
        return new Intent(A + "action." + name, null, host.app, AudioCacheService.class).putExtra(X + "FROM_URI", url);
    }

    /** The screen, listing the playlist file's sounds: the drill and the saw at their URLs. */
    private Audio75006 openWithRemoteSounds() throws IOException {
        // The drill is track 0 and the saw track 1, the indexes the context item tests pass.
        host.savePlaylist(new String[] {drillUrl, "Remote drill", "", "REMOTE"}, new String[] {sawUrl, "Remote saw", "", "REMOTE"});
        Audio75006 screen = host.launch().get();
        // Drops the broadcasts from launching so a test sees only its own.
        broadcasts.clear();
        return screen;
    }

    @Test
    public void downloadKeepsTheFileAndSendsTheAutoplayIntent() throws Exception {
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 1, new Intent("autoplay"), 0);
        // Started through the app, the intent waits in the started queue until settle delivers it.
        host.app.startService(action("DOWNLOAD", drillUrl).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", autoplay));
        host.settle();

        assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), events());
        CacheItem item = cache.getCacheItem(drillUrl);
        assertEquals(CacheItem.State.DOWNLOADED, item.state);
        assertTrue(item.cached);
        assertArrayEquals(drill, Files.readAllBytes(new File(cache.getFilePath(drillUrl)).toPath()));
        assertTrue(new File(cache.getFilePath(drillUrl)).getParent().equals(cache.getCacheDirectory()));
        // The autoplay PendingIntent fired: its broadcast is the first the app recorded.
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        // the download notification ends with the last download
        assertEquals(R.id.audio_download_notification, shadowOf(cache).getLastForegroundNotificationId());
        assertTrue(shadowOf(cache).isForegroundStopped());
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

        // Queueing a cached URL again still returns true, but the run ends in ALREADY_IN_CACHE and
        // the notification stays stopped.
        assertTrue(cache.queueDownload(drillUrl));
        host.settle();
        assertTrue(events().contains("ALREADY_IN_CACHE"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aRefusedOrFailedDownloadSendsItsError() throws Exception {
        String page = host.serve("/page.html", "text/html", 200, "<html></html>".getBytes());
        String missing = host.serve("/missing.wav", "audio/wav", 404, new byte[0]);
        // A 200 answer of the wrong type fails on its content type, and a 404 fails on its status
        // line.
        String[] messages = {"Download failed: text/html", "Download failed: 404 Not Found"};
        for (int i = 0; i < 2; i++) {
            String url = new String[] {page, missing}[i];
            cache.queueDownload(url);
            host.settle();
            // The error is the last broadcast; what came before it goes unchecked.
            Intent error = broadcasts.get(broadcasts.size() - 1);
            assertEquals(A + "broadcast.ERROR", error.getAction());
            assertEquals(messages[i], error.getStringExtra(AudioCacheService.FILE_EXTRA));
            assertEquals(CacheItem.State.ERROR, cache.getCacheItem(url).state);
            // Neither failure leaves a file at the item's path.
            assertFalse(new File(cache.getFilePath(url)).exists());
        }
    }

    @Test
    public void deleteRemovesTheFileOrTellsWhyNot() throws Exception {
        cache.queueDownload(drillUrl);
        host.settle();
        File file = new File(cache.getFilePath(drillUrl));
        host.app.startService(action("DELETE", drillUrl));
        host.settle();
        assertFalse(file.exists());
        assertTrue(events().contains("DELETED"));
        // Deleting keeps the entry, set back to READY.
        assertEquals(CacheItem.State.READY, cache.getCacheItem(drillUrl).state);

        // a folder that is not empty cannot be deleted
        File folder = new File(cache.getCacheDirectory(), "folder");
        new File(folder, "inside").mkdirs();
        // Points the saw's entry straight at the folder, with no download, so the delete meets a
        // directory that still holds a file.
        cache.cache.setItemPath(sawUrl, folder.getPath());
        cache.setItemRetained(sawUrl, true);
        cache.deleteCached(sawUrl);
        host.settle();
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(A + "broadcast.ERROR", error.getAction());
        // Delete errors carry their message under ERROR_MESSAGE, while the download errors above
        // used FILE_EXTRA.
        assertEquals("Unable to delete " + folder.getPath(), error.getStringExtra(X + "ERROR_MESSAGE"));
    }

    @Test
    public void saveAndLoadGoThroughTheFileAndALoadWaitsForTheSave() throws Exception {
        // Nothing wrote sounds.dat, so switching to it yields one ERROR broadcast.
        cache.switchCache("sounds.dat", false);
        host.settle();
        assertEquals(List.of("ERROR"), events());
        cache.setItemStatus(drillUrl, CacheItem.State.READY);
        // Kept to check below that loading swaps in a new map.
        AudioCacheMap before = cache.cache;

        // Called directly with start ids 1 and 2, so the services they start can be inspected
        // before either runs.
        cache.onStartCommand(new Intent(A + "action.SAVE_CACHE", null, host.app, AudioCacheService.class), 0, 1);
        cache.onStartCommand(new Intent(A + "action.LOAD_CACHE", null, host.app, AudioCacheService.class), 0, 2);
        // only the saver runs; the loader waits for it
        Intent started = shadowOf(host.app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), started.getComponent().getClassName());
        assertNull(shadowOf(host.app).getNextStartedService());
        // Starting the saver by hand and settling lets the save finish and the waiting load
        // follow.
        host.app.startService(started);
        host.settle();
        List<String> events = events();
        assertTrue(events.indexOf("SAVED") >= 0 && events.indexOf("SAVED") < events.indexOf("LOADED"));
        assertTrue(cache.cache != before);
        // The READY state set before saving survived the save and the load.
        assertEquals(CacheItem.State.READY, cache.getCacheItem(drillUrl).state);
    }

    @Test
    public void theScreenMergesThePlaylistCacheOnce() throws Exception {
        // Capacity 10 and no deletion listener. The shared file, named in Host's setup, holds the
        // drill; the screen's own file holds the saw.
        AudioCacheMap shared = new AudioCacheMap(10, null);
        shared.setItemStatus(drillUrl, CacheItem.State.READY);
        AudioCacheSaver.write(host.app, "audio_cache.dat", shared);
        AudioCacheMap own = new AudioCacheMap(10, null);
        own.setItemStatus(sawUrl, CacheItem.State.READY);
        AudioCacheSaver.write(host.app, "Audio75006_cache.dat", own);

        host.launch();
        assertTrue(cache.isDownloaded(drillUrl));
        assertTrue(cache.isDownloaded(sawUrl));
        // Once merged, the screen's own file is removed and marked not found, so a later launch
        // does not merge it again.
        assertFalse(host.app.getFileStreamPath("Audio75006_cache.dat").exists());
        assertTrue(AudioCacheService.isMarkedNotFound(host.app, "Audio75006_cache.dat"));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        cache.switchCache("first.dat", false);
        // The download is queued while first.dat is current and settled only after the switch to
        // second.dat, yet its result lands in first.dat.
        cache.queueDownload(drillUrl);
        cache.switchCache("second.dat", false);
        host.settle();
        assertEquals(CacheItem.State.DOWNLOADED, AudioCacheLoader.read(host.app, "first.dat").getItem(drillUrl).state);
        assertTrue(events().contains("DOWNLOADED"));
    }

    @Test
    public void pastItsCapacityTheLeastRecentlyUsedUnkeptEntryIsEvicted() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener logs each deleted entry's key, adding failed when its file
        // could not be deleted.
        AudioCacheMap map = new AudioCacheMap(2, (from, path, success) -> deleted.add(from + (success ? "" : " failed")));
        File[] files = new File[3];
        for (int i = 0; i < 3; i++) {
            files[i] = File.createTempFile("sound", ".wav");
            map.setItemPath("url" + i, files[i].getPath());
        }
        // The third path passes the capacity, so url0, the least recently set, is evicted and its
        // file deleted.
        assertEquals(List.of("url0"), deleted);
        assertFalse(files[0].exists());

        map.setRetained("url1", true);
        // url1 is older than url2 but kept, so adding url3 evicts url2 instead.
        map.setItemPath("url3", File.createTempFile("sound", ".wav").getPath());
        assertEquals(List.of("url0", "url2"), deleted);
        assertTrue(map.hasItem("url1"));
    }

    @Test
    public void contextItemsCacheCancelResetAndRemove() throws Exception {
        Audio75006 screen = openWithRemoteSounds();
        screen.onContextItemSelected(Host.contextItem(12, 0));
        host.settle();
        assertTrue(cache.getCacheItem(drillUrl).cached);

        screen.onContextItemSelected(Host.contextItem(12, 1));
        // The group 13 item, sent before any settle, cancels the saw's queued download.
        screen.onContextItemSelected(Host.contextItem(13, 1));
        host.settle();
        assertEquals(CacheItem.State.CANCELLED, cache.getCacheItem(sawUrl).state);

        cache.setPlaybackPosition(drillUrl, 5000);
        // This takes effect with no settle, so it acts on the entry at once.
        screen.onContextItemSelected(Host.contextItem(18, 0));
        assertEquals(0, cache.getCacheItem(drillUrl).playbackPosition);

        File file = new File(cache.getFilePath(drillUrl));
        // The group 19 item deletes the drill's file and clears cached.
        screen.onContextItemSelected(Host.contextItem(19, 0));
        host.settle();
        assertFalse(file.exists());
        assertFalse(cache.getCacheItem(drillUrl).cached);
    }

    @Test
    public void contextItemCachesThenPlays() throws Exception {
        Audio75006 screen = openWithRemoteSounds();
        // One item both downloads the saw and plays it through AudioService.
        screen.onContextItemSelected(Host.contextItem(11, 1));
        host.settle();
        assertTrue(cache.getCacheItem(sawUrl).cached);
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals("Remote saw", player.getCurrentItem().title);
    }

    @Test
    public void syncBringsTheEntriesInLineWithTheFiles() throws Exception {
        Audio75006 screen = openWithRemoteSounds();
        cache.queueDownload(drillUrl);
        host.settle();
        // Sets up two mismatches: the drill entry still claims its deleted file, and the saw file
        // is written by hand and marked DOWNLOADED.
        new File(cache.getFilePath(drillUrl)).delete();
        cache.cache.setItemPath(sawUrl, cache.cache.createPath(sawUrl));
        Files.write(new File(cache.getFilePath(sawUrl)).toPath(), drill);
        cache.setItemStatus(sawUrl, CacheItem.State.DOWNLOADED);

        // CacheSyncTask is an inner class and needs its activity set by hand. execute runs inline
        // on Host's executor, so the checks follow at once.
        Audio75006.CacheSyncTask task = screen.new CacheSyncTask();
        task.activity = screen;
        task.execute();
        assertFalse(cache.getCacheItem(drillUrl).cached);
        assertTrue(cache.getCacheItem(sawUrl).cached);
    }
}
