// Stand-in for the support library's ViewCompat (support-compat): the nested-scrolling constants.
package android.support.v4.view;

public class ViewCompat {

    public static final int TYPE_TOUCH = 0;
    public static final int SCROLL_AXIS_VERTICAL = 2;
}
