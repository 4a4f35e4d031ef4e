/*
 * Launches Audio75006 through Host before each test and drives it as a user would, tapping list
 * rows, player buttons, indicators and menu items. It then checks the bound SoundboardService, the
 * toasts and the saved preferences. Every action is followed by host.settle() so the intents the
 * screen sends reach the service before the checks. finishSound moves the clock forward to reach
 * the ends of sounds whose lengths Host took from the asset sizes.
 */
package com.garvevik.construction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.Surface;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Playing the sounds from the screen through the real player service. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Host host;
    private ActivityController<Audio75006> controller;
    private Audio75006 screen;
    private SoundboardService player;

    @Before
    public void open() throws Exception {
        host = new Host();
        controller = host.launch();
        screen = controller.get();
        player = host.service(SoundboardService.class);
    }

    /**
     * getChildAt counts laid-out rows; the tests rely on row 0 being Hammer, row 1 Drill and row 2
     * Saw.
     */
    private void tapRow(int index) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.getChildAt(index).performClick();
        host.settle();
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    /** Lets the clock run until the sound that plays ends and what follows has begun. */
    private void finishSound() {
        AudioItem item = player.getCurrentItem();
        // Stops once playback ends, another item becomes current or the position falls back, as
        // when ONE_TRACK restarts the same sound from near 0.
        for (int last = -1; player.isPlaying() && player.getCurrentItem() == item && player.getCurrentPosition() >= last; ) {
            last = player.getCurrentPosition();
            // Moves the main looper's clock 50 ms on, then settle delivers whatever the sound's
            // end started.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            host.settle();
        }
    }

    @Test
    public void tapPlaysTheSoundAndAnotherTapSwitches() {
        tapRow(0);
        assertTrue(player.isPlaying());
        assertEquals("Hammer", player.getCurrentItem().title);
        // A second row tapped while one plays takes over as the current sound.
        tapRow(2);
        assertEquals("Saw", player.getCurrentItem().title);
        // STATE_CHANGED redraws the list, marking the sound that plays
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertTrue(list.getChildAt(2).isActivated());
        assertFalse(list.getChildAt(0).isActivated());
    }

    @Test
    public void playerButtonsDriveTheService() {
        tapRow(1);
        tap(R.id.pause);
        assertTrue(player.isPaused());
        tap(R.id.play);
        assertTrue(player.isPlaying());
        assertEquals("Drill", player.getCurrentItem().title);
        // From Drill, next moves to Saw and prev moves back to Drill.
        tap(R.id.next);
        assertEquals("Saw", player.getCurrentItem().title);
        tap(R.id.prev);
        assertEquals("Drill", player.getCurrentItem().title);
        tap(R.id.stop);
        assertTrue(player.isStopped());
    }

    @Test
    public void repeatIndicatorCyclesTheModes() {
        tapRow(0);
        // Each tap moves one step from OFF to ONE_TRACK, then ALL_TRACKS and back to OFF, showing
        // a toast and saving the mode's name under REPEAT_MODE.
        String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < modes.length; i++) {
            tap(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], player.getRepeatMode());
            assertEquals(modes[i].name(), screen.getSharedPreferences("com.garvevik.construction.SoundBoardActivity",
                    Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
        }
    }

    @Test
    public void shuffleIndicatorAndMenuTurnShuffleOnAndOff() {
        tapRow(0);
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
        // The menu item needs no settle: the shuffle mode changes before the call returns.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
    }

    @Test
    public void optionsMenuStopsSharesAndSetsTheRepeatMode() {
        // With nothing played yet, the share text names the soundboard; after Hammer plays, it
        // names the track.
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Construction Soundboard", share.getStringExtra(Intent.EXTRA_TEXT));

        tapRow(0);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Hammer", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.settle();
        assertTrue(player.isStopped());

        int[] items = {R.id.repeat_mode_all, R.id.repeat_mode_single, R.id.repeat_mode_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.OFF};
        for (int i = 0; i < items.length; i++) {
            shadowOf(screen).clickMenuItem(items[i]);
            assertEquals(modes[i], player.getRepeatMode());
            // Rebuilding the menu and idling the main looper lets the toolbar menu show the new
            // mode as its checked item.
            screen.invalidateOptionsMenu();
            shadowOf(Looper.getMainLooper()).idle();
            Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
            assertTrue(menu.findItem(items[i]).isChecked());
        }

        // After stop nothing is current, so jumping to the current track shows a toast.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextItemsPlayPauseAndStop() {
        // Group 14 plays track 1, Drill; group 16 then pauses it and group 15 resumes it.
        screen.onContextItemSelected(Host.contextItem(14, 1));
        host.settle();
        assertEquals("Drill", player.getCurrentItem().title);
        screen.onContextItemSelected(Host.contextItem(16, 1));
        host.settle();
        assertTrue(player.isPaused());
        screen.onContextItemSelected(Host.contextItem(15, 1));
        host.settle();
        assertTrue(player.isPlaying());
        // pause and stop act only on the current sound
        screen.onContextItemSelected(Host.contextItem(17, 0));
        host.settle();
        assertTrue(player.isPlaying());
        screen.onContextItemSelected(Host.contextItem(17, 1));
        host.settle();
        assertTrue(player.isStopped());
    }

    @Test
    public void leavingStopsPlaybackButRotatingDoesNot() {
        tapRow(0);
        // Rotating and recreating the activity is a configuration change, after which the sound
        // keeps playing.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        controller.recreate();
        screen = controller.get();
        host.settle();
        assertTrue(player.isPlaying());

        // Leaving the screen stops playback, and so does pausing it after a new tap.
        controller.userLeaving();
        host.settle();
        assertTrue(player.isStopped());

        tapRow(0);
        controller.pause();
        host.settle();
        assertTrue(player.isStopped());
    }

    @Test
    public void errorShowsInTheTitleAndSurvivesRecreation() {
        tapRow(0);
        Intent error = new Intent("com.garvevik.construction.broadcast.ERROR");
        error.putExtra("com.garvevik.construction.extra.ERROR_MESSAGE", "Unable to play Hammer");
        // A local ERROR broadcast with an ERROR_MESSAGE extra, sent here by the test itself.
        LocalBroadcastManager.getInstance(screen).sendBroadcast(error);
        host.settle();
        assertEquals("Unable to play Hammer", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        controller.recreate();
        host.settle();
        assertEquals("Unable to play Hammer", ((TextView) controller.get().findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void repeatModeDecidesWhatPlaysAtTheEnd() {
        tapRow(1);
        tap(R.id.indicator_repeat); // ONE_TRACK
        // With ONE_TRACK, the end of Drill starts Drill again.
        finishSound();
        assertEquals("Drill", player.getCurrentItem().title);
        assertTrue(player.isPlaying());

        tap(R.id.indicator_repeat); // ALL_TRACKS
        finishSound();
        // ALL_TRACKS moves on at each end and wraps from Saw, the last row, to Hammer.
        assertEquals("Saw", player.getCurrentItem().title);
        finishSound();
        assertEquals("Hammer", player.getCurrentItem().title);

        tap(R.id.indicator_repeat); // OFF
        // With repeat OFF, the last sound ending stops the player instead of wrapping.
        tapRow(2);
        finishSound();
        assertTrue(player.isStopped());
    }
}
