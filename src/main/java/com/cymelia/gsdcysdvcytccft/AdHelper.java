package com.cymelia.gsdcysdvcytccft;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Ads stand-in: no ad network is used, so nothing is shown and every flow goes on.
 */
public final class AdHelper {

    public static void initialize() {
    }

    /** The ad container stays empty and is hidden. */
    public static void attach(Activity activity, LinearLayout container) {
        if (container != null)
            container.setVisibility(View.GONE);
    }

    public static void refresh() {
    }

    public static void onActivityStopped(Activity activity) {
    }

    public static void onInterstitialEvent() {
    }
}
