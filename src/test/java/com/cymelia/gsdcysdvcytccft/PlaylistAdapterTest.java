/*
 * Binds a PlaylistAdapter to a RecyclerView over a playlist built from the Audio289572 resource
 * arrays and checks the rows it makes. The adapter gets two callbacks, which record clicked and
 * long-pressed positions in clicks and menus. The test expects two rows showing text from the
 * track arrays, with only the current row activated. A click and a long click on row 1 must each
 * report position 1 exactly once.
 */
package com.cymelia.gsdcysdvcytccft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    private final List<Integer> clicks = new ArrayList<>();
    private final List<Integer> menus = new ArrayList<>();

    @Test
    public void rowsShowTheTracksMarkTheCurrentOneAndReportClicks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(activity);
        // path is set before withResources, and the returned expander is kept because it is the
        // one that is built.
        expander.path = "Audio289572/playlist_772900_703316_289572";
        expander = expander.withResources(activity, R.array.Audio289572_track_files, R.array.Audio289572_track_titles,
                R.array.Audio289572_track_descriptions, R.array.Audio289572_track_types);
        Playlist playlist = expander.build();
        // Index 1 makes the second row the only activated one.
        playlist.setCurrentIndex(1);
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        // Attaching the recycler lets a layout pass create its rows; getChildCount sees only rows
        // that have been laid out.
        activity.setContentView(recycler);
        recycler.setAdapter(new PlaylistAdapter(activity, clicks::add, (ContextMenu menu, int position) -> menus.add(position),
                playlist, R.layout.audio_list_row_audio289572));

        assertEquals(2, recycler.getChildCount());
        View first = recycler.getChildAt(0);
        View second = recycler.getChildAt(1);
        assertEquals("Track 1", ((TextView) first.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Silent track 1", ((TextView) first.findViewById(android.R.id.text2)).getText().toString());
        assertFalse(first.isActivated());
        assertTrue(second.isActivated());

        second.performClick();
        // The long click's position reaches the menu callback, which adds it to menus.
        second.performLongClick();
        assertEquals(List.of(1), clicks);
        assertEquals(List.of(1), menus);
    }
}
