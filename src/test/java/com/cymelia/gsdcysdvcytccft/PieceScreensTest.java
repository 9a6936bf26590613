/*
 * Runs one check per listed screen through the parameterized runner. screens turns each suffix
 * into a screen name, so "583" becomes "Audio289583". Each run opens that screen through Device
 * and selects context group 6 for track 0. It then expects the latest dialog's title to contain
 * the first entry of the screen's "<name>_track_titles" array, with the artist heading hidden.
 */
package com.cymelia.gsdcysdvcytccft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** The screens in the build whose track-info dialog is filled by pieces they construct themselves. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PieceScreensTest {

    /**
     * "{0}" labels each run with its screen name in the test report.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        String screens = "583 588 600 603 605 607 615 619 621 627 629 636 641 646 653 660 664 671 677 697 701 702";
        return Arrays.stream(screens.split(" ")).map(n -> new Object[] { "Audio289" + n }).collect(Collectors.toList());
    }

    private final String screen;

    public PieceScreensTest(String screen) {
        this.screen = screen;
    }

    @After
    public void stopServer() {
        // @After runs after every parameter run, whether it passed or failed.
        Device.tearDown();
    }

    @Test
    public void trackInfoOfAnAssetIsFilledByItsPiece() throws Exception {
        Activity activity = Device.open(screen);
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(6);

        activity.onContextItemSelected(item);
        Device.pump();

        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        // The array is found by name at run time because each screen has its own resource. If the
        // name is missing, getIdentifier returns 0 and getStringArray throws.
        String title = activity.getResources().getStringArray(activity.getResources().getIdentifier(screen + "_track_titles", "array", activity.getPackageName()))[0];
        assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().contains(title));
        assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
    }
}
