/*
 * Checks that the app starts under Robolectric and that the home list sends a tap to its screen.
 * The application context must exist, and the built HomeActivity's list must hold 75 rows, with
 * row 1 labelled by the Audio289576 title string. Clicking row 1 must then start that screen's
 * activity.
 */
package com.cymelia.gsdcysdvcytccft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void appStartsAndHomeOpensTheTappedScreen() {
        // The Application's onCreate has run through its stand-ins.
        assertNotNull(AndromoApplication.getAppContext());

        // setup() drives the activity through create, start and resume, so the list and its
        // adapter exist before the rows are counted.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = home.getListView();
        assertEquals(75, list.getCount());
        assertEquals(home.getString(R.string.Audio289576_activity_title), list.getItemAtPosition(1).toString());

        // The click goes through the list's item-click listener, and the intent it starts is
        // recorded by the shadow rather than launched.
        shadowOf(list).performItemClick(1);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals("com.cymelia.gsdcysdvcytccft.Audio289576", started.getComponent().getClassName());
    }
}
