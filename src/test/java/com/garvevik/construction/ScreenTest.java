/*
 * Launches the screen and checks its title, and that the list has one row per entry of the titles
 * array, with each row's text1 showing that title in order.
 */
package com.garvevik.construction;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The screen opens as the launcher opens it and lists the sounds of the arrays. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    @Test
    public void opensListingTheSounds() throws Exception {
        Host host = new Host();
        Audio75006 screen = host.launch().get();

        assertEquals("Construction Soundboard", screen.getTitle().toString());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        String[] titles = screen.getResources().getStringArray(R.array.Audio75006_track_titles);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            // getChildAt reaches only laid-out rows, so this holds only while every title fits on
            // the screen.
            assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
    }
}
