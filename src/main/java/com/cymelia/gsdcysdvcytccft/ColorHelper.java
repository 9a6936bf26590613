package com.cymelia.gsdcysdvcytccft;

import android.content.Context;

/**
 * The app name used in share text when no track is known.
 */
public final class ColorHelper {

    private ColorHelper() {
    }

    /** String resource id of the app name: the application label, else R.string.app_name. */
    public static int getDefaultColor(Context context) {
        int labelRes = context.getApplicationInfo().labelRes;
        return labelRes != 0 ? labelRes : R.string.app_name;
    }

    public static String getAppName(Context context, int resId) {
        if (resId > 0)
            return context.getString(resId);
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
