/*
 * Checks that AssetInfoTask reports as the track duration the length the media retriever gives for
 * an asset. The metadata is registered on the shadow retriever under the asset's file descriptor,
 * start offset and length, so it is only found when the task reads that same range.
 */
package com.cymelia.gsdcysdvcytccft;

import static org.junit.Assert.assertEquals;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AssetInfoTaskTest {

    private TrackInfo result;

    @Test
    public void placeholderAssetYieldsTheLengthTheDeviceReports() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio289677/track01.wav");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(),
                afd.getStartOffset(), afd.getLength()), MediaMetadataRetriever.METADATA_KEY_DURATION, "2500");
        // The callback stores the TrackInfo the task delivers.
        AssetInfoTask task = new AssetInfoTask(info -> result = info);
        task.execute(afd);
        // get waits for the background work; idling the main looper then runs the callback that
        // sets result.
        task.get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2500, result.duration);
    }
}
