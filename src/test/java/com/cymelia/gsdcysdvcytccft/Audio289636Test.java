package com.cymelia.gsdcysdvcytccft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** The one screen of 634-650 whose track-info dialog is filled by its own pieces (Audio289636$16..$19). */
@RunWith(RobolectricTestRunner.class)
public class Audio289636Test {

    @After
    public void stopServer() {
        Device.tearDown();
    }

    @Test
    public void trackInfoOfAnAssetIsFilledByItsPiece() throws Exception {
        Activity screen = Device.open("Audio289636");
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(6);

        screen.onContextItemSelected(item);
        Device.pump();

        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        String title = screen.getResources().getStringArray(R.array.Audio289636_track_titles)[0];
        assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().contains(title));
        assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
    }
}
