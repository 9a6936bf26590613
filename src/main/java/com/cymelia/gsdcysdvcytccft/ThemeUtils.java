package com.cymelia.gsdcysdvcytccft;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours from the theme: attribute colours, the toolbar theme and its text colours.
 */
public final class ThemeUtils {

    /** The colour a theme attribute gives, or 0 when the theme does not set it. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
            return value.data;
        return value.resourceId != 0 ? context.getColor(value.resourceId) : 0;
    }

    /** The resource id a theme attribute points to (e.g. a style), or 0 when it is unset. */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** Primary text colour of the themed context; white (light icons on a dark toolbar) if unset. */
    public static int getTextColor(Context themed) {
        return readColor(themed, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /** Secondary text colour of the themed context, for inactive indicators; fallback if unset. */
    public static int getInactiveColor(Context themed, int fallback) {
        return readColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    private static int readColor(Context themed, int attr, int fallback) {
        TypedArray values = themed.obtainStyledAttributes(new int[] { attr });
        int color = values.getColor(0, fallback);
        values.recycle();
        return color;
    }
}
