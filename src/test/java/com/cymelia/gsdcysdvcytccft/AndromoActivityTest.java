package com.cymelia.gsdcysdvcytccft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    /** A screen whose parents are R.array.activity_000_classes unless a test names others. */
    public static class Screen extends AndromoActivity {
        String[] parents;
        protected void setContentView() { setContentView(new FrameLayout(this)); }
        protected boolean isToolbarEnabled() { return true; }
        protected boolean isDetailActivity() { return false; }
        protected String getActivityTypeForAnalytics() { return "Audio"; }
        protected String getActivityTitleForAnalytics() { return ""; }
        public String[] getParentClassNamesArray() {
            return parents != null ? parents : getResources().getStringArray(R.array.activity_000_classes);
        }
        protected boolean isParentReachable() { return new ActivityHelper().isReachable(this, "material"); }
        protected boolean getHandleCustomWindowColor() { return false; }
        protected void onToolbarSwatchReady(int colorSwatch, int textSwatch) { }
    }

    @Test
    public void upLeadsToTheHomeActivityOfActivity000Classes() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        assertTrue(screen.isParentReachable());

        shadowOf(screen).clickMenuItem(android.R.id.home);

        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, up.getFlags());
        assertTrue(screen.isFinishing());

        // Neither the screen itself nor a name that is no class is a parent.
        screen.parents = new String[] { Screen.class.getName(), "com.cymelia.gsdcysdvcytccft.NoSuchActivity" };
        assertFalse(screen.isParentReachable());
    }
}
