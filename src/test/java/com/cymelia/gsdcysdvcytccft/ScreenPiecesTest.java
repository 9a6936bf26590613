package com.cymelia.gsdcysdvcytccft;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** A written screen's track-info dialog is filled by its own callback pieces. */
@RunWith(RobolectricTestRunner.class)
public class ScreenPiecesTest {

    @After
    public void stopServer() {
        Device.tearDown();
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTagsThroughThePieces() throws Exception {
        Activity screen = Device.open("Audio289590");
        AssetFileDescriptor afd = screen.getAssets().openFd("Audio289590/track01.wav");
        // The screen opens the asset afresh: key the tags by the asset's offset, not by the descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata("asset@" + afd.getStartOffset(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in Artist");

        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        Device.pump();

        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Track 1", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Stand-in Artist", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
    }
}
