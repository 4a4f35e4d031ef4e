/*
 * Opens a row's track info through the context item of group 6. It checks the loading dialog, the
 * metadata task behind it and the info dialog, for an asset, a remote file and a live stream. Tags
 * come from ShadowMediaMetadataRetriever entries keyed by the source the screen reads. Files and
 * status pages come from host.serve, whose requests host.hits counts per path. Each test opens a
 * fresh Host and closes it in tearDown.
 */
package com.garvevik.construction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** The loading dialog, the metadata tasks and the track info dialog of a sound. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Saves a one-track playlist described as "About " + title and launches the screen on it.
     */
    private ActivityController<Audio75006> openWith(String uri, String title, String kind) throws IOException {
        host.savePlaylist(new String[] {uri, title, "About " + title, kind});
        return host.launch();
    }

    private static Dialog showInfo(Audio75006 screen) {
        // Opens row 0's info and idles, so the task finishes and the info dialog is the latest
        // one.
        screen.onContextItemSelected(Host.contextItem(6, 0));
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * True only when every given view is visible, so hidden views must be checked one at a time,
     * as the album check does.
     */
    private static boolean shown(Dialog dialog, int... ids) {
        boolean result = true;
        for (int id : ids) {
            result &= dialog.findViewById(id).getVisibility() == View.VISIBLE;
        }
        return result;
    }

    @Test
    public void anAssetShowsItsTagsAndHidesEmptyFields() throws Exception {
        // Only the artist is registered, so the album heading, line and text stay hidden. Row 1 is
        // Drill, whose description comes from the arrays.
        ShadowMediaMetadataRetriever.addMetadata(host.assetSource("sounds/drill.wav"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Site crew");
        Audio75006 screen = host.launch().get();
        screen.onContextItemSelected(Host.contextItem(6, 1));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Drill", text(dialog, R.id.title_text));
        assertEquals("Site crew", text(dialog, R.id.artist_text));
        assertTrue(shown(dialog, R.id.artist_heading, R.id.artist_line, R.id.description_text));
        assertEquals("A power drill at work", text(dialog, R.id.description_text));
        assertFalse(shown(dialog, R.id.album_heading) || shown(dialog, R.id.album_line) || shown(dialog, R.id.album_text));
    }

    @Test
    public void aRemoteSoundShowsItsTags() throws Exception {
        // A 100-byte body of zeros; the album comes from the registered entry, not from these
        // bytes.
        String url = host.serve("/site.wav", "audio/wav", 200, new byte[100]);
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Site sounds");
        Dialog dialog = showInfo(openWith(url, "Site", "REMOTE").get());
        assertEquals("Site", text(dialog, R.id.title_text));
        assertEquals("Site sounds", text(dialog, R.id.album_text));
        assertFalse(shown(dialog, R.id.artist_text));
    }

    @Test
    public void aLiveStreamShowsItsStatusPageAndABadPageIsNotFetchedAgain() throws Exception {
        String radio = host.serve("/radio/7.html", "text/html", 200,
                "<html><body>12,1,40,100,9,128,Hammer Time</body></html>".getBytes(StandardCharsets.UTF_8));
        // The stream uri is the page's uri minus /7.html, so the screen is expected to fetch its
        // status from the stream uri plus /7.html.
        String stream = radio.substring(0, radio.length() - "/7.html".length());
        Dialog dialog = showInfo(openWith(stream, "Radio", "LIVE_STREAM").get());
        String newline = System.getProperty("line.separator");
        // Two line separators, then the page's last field. The listener lines take 12, 9, 40, 100
        // and 128 from the same page.
        assertEquals("Radio" + newline + newline + "Hammer Time", text(dialog, R.id.title_text));
        assertEquals(String.join(newline, "Online", "Listeners: 12 (9 unique)", "Peak listeners: 40",
                "Maximum listeners: 100", "Bitrate: 128 kbps"), text(dialog, R.id.shoutcast_text));

        String bad = host.serve("/bad/7.html", "text/html", 200, "<html>no status</html>".getBytes(StandardCharsets.UTF_8));
        Audio75006 screen = openWith(bad.substring(0, bad.length() - "/7.html".length()), "Bad", "LIVE_STREAM").get();
        // Shown twice, the bad page is fetched once: a page without a status is not asked for
        // again, and the status text stays hidden.
        showInfo(screen);
        showInfo(screen);
        assertEquals(1, (int) host.hits.get("/bad/7.html"));
        assertFalse(shown(ShadowDialog.getLatestDialog(), R.id.shoutcast_text));
    }

    // Robolectric's removeDialog forgets a managed dialog without dismissing it: a closed
    // dialog is one the screen no longer has.

    @Test
    public void cancellingTheLoadingDialogCancelsTheTask() throws Exception {
        // This executor never runs its tasks, so the loading dialog stays up with its task
        // pending.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        Audio75006 screen = host.launch().get();
        screen.onContextItemSelected(Host.contextItem(6, 0));
        // Taken before cancelling, since the check is on this instance.
        MetadataTask<?> task = screen.infoTask;
        shadowOf(screen).getDialogById(Audio75006.Dialog_Loading_Track).cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isCancelled());
        assertNull(shadowOf(screen).getDialogById(Audio75006.Dialog_Loading_Track));
    }

    @Test
    public void anAssetThatCannotBeOpenedClosesTheLoadingDialog() throws Exception {
        // An asset that cannot be opened leaves neither the loading dialog nor an info dialog.
        Audio75006 screen = openWith("sounds/missing.wav", "Missing", "ASSET").get();
        showInfo(screen);
        assertNull(shadowOf(screen).getDialogById(Audio75006.Dialog_Loading_Track));
        assertNull(shadowOf(screen).getDialogById(Audio75006.Dialog_Track_Info));
    }

    @Test
    public void recreationKeepsTheDialogAndItsFields() throws Exception {
        ActivityController<Audio75006> controller = host.launch();
        showInfo(controller.get());
        controller.recreate();
        host.settle();
        Audio75006 screen = controller.get();
        // The flag survives recreation through the saved state.
        assertTrue(screen.showingTrackInfo);
        // Android shows the managed dialog again; its fields come from the saved state
        screen.showDialog(Audio75006.Dialog_Track_Info);
        Dialog dialog = shadowOf(screen).getDialogById(Audio75006.Dialog_Track_Info);
        // Row 0 of the arrays, Hammer, with its description.
        assertEquals("Hammer", text(dialog, R.id.title_text));
        assertEquals("Three knocks of a hammer", text(dialog, R.id.description_text));
    }
}
