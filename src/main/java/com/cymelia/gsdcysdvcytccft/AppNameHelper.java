package com.cymelia.gsdcysdvcytccft;

import android.content.Context;

/**
 * The app name used in share text when no track is known.
 */
public final class AppNameHelper {

    /** String resource id of the app name. */
    public static int getAppNameResId(Context context) {
        return R.string.app_name;
    }

    public static String getAppName(Context context, int resId) {
        return context.getString(resId);
    }
}
