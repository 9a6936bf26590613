// Stand-in for the support library's NestedScrollingChildHelper (support-compat): keeps the enabled flag; no nested-scrolling parent is found.
package android.support.v4.view;

import android.view.View;

public class NestedScrollingChildHelper {

    private boolean enabled;

    public NestedScrollingChildHelper(View view) {
    }

    public void setNestedScrollingEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isNestedScrollingEnabled() {
        return enabled;
    }

    public boolean startNestedScroll(int axes, int type) {
        return false;
    }

    public void stopNestedScroll(int type) {
    }

    public boolean hasNestedScrollingParent(int type) {
        return false;
    }

    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return false;
    }

    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return false;
    }

    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return false;
    }

    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return false;
    }
}
