// Stand-in for the support library's MenuItemCompat (support-compat, obfuscated members): the platform action-view calls.
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {

    /** collapseActionView */
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }

    /** expandActionView */
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }
}
