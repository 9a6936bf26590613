/*
 * Builds one test case per activity that the main manifest declares as .Audio289 followed by
 * digits, keeping only those whose class loads, and runs the same check on each. Each case opens
 * its screen through Device, taps the first row of the recycler, calls Device.pump, then checks
 * the player and the pause control. Device.tearDown runs after every case, whether it passed or
 * failed.
 */
package com.cymelia.gsdcysdvcytccft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/**
 * Every playlist screen of the manifest that is in the build: opened from the home screen, it
 * lists its tracks, and tapping the first one plays it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() throws Exception {
        List<Object[]> screens = new ArrayList<>();
        String manifest = new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), StandardCharsets.UTF_8);
        // Only names written with a leading dot and placed right after "<activity " are matched.
        // For example, android:name=".Audio289572" gives group 1 Audio289572, while a fully
        // qualified name or another attribute order is missed.
        Matcher activity = Pattern.compile("<activity android:name=\"\\.(Audio289\\d+)\"").matcher(manifest);
        while (activity.find()) {
            try {
                // Passing false skips static initialization, so the load only proves the class is
                // present; a class that is absent is dropped without failing.
                Class.forName(Device.PACKAGE + "." + activity.group(1), false, ScreensTest.class.getClassLoader());
                screens.add(new Object[] { activity.group(1) });
            } catch (ClassNotFoundException e) {
                // not in the build (yet)
            }
        }
        return screens;
    }

    private final String screen;

    public ScreensTest(String screen) {
        this.screen = screen;
    }

    @After
    public void stopServer() {
        Device.tearDown();
    }

    @Test
    public void opensFromHomeAndPlaysItsFirstTrack() throws Exception {
        Activity activity = Device.open(screen);
        RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
        assertTrue(rows.getChildCount() >= 2);

        rows.getChildAt(0).performClick();
        Device.pump();

        assertTrue(Device.audio.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }
}
