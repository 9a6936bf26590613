// Stand-in for the support library's MenuItemCompat (support-compat): the platform action-view calls.
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {

    public static boolean collapseActionView(MenuItem item) {
        return item.collapseActionView();
    }

    public static boolean expandActionView(MenuItem item) {
        return item.expandActionView();
    }
}
