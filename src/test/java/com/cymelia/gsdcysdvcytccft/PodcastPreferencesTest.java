/*
 * Opens PodcastPreferences and checks that its first row picks the default play mode and that Up
 * closes the screen. The row's summary starts as "Stream". Clicking the row opens a list dialog,
 * and choosing item 1 stores PlayerType.DOWNLOAD, which getDefaultPlayMode reads back. The same
 * summary view must then read "Download".
 */
package com.cymelia.gsdcysdvcytccft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void playModeIsPickedFromTheListAndUpFinishes() {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        // Idling runs any work posted during setup before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup list = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.podcast_pref_content)).getChildAt(0);
        View row = list.getChildAt(0);
        TextView summary = (TextView) row.findViewById(android.R.id.text2);
        assertEquals("Stream", summary.getText().toString());

        row.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The stored mode and the refreshed summary are checked only after the looper has run what
        // the item click posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
        assertEquals("Download", summary.getText().toString());

        // The home-as-up display flag must be set, and selecting android.R.id.home must finish the
        // activity.
        assertTrue((activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
