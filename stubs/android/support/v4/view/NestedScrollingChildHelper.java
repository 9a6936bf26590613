// Stand-in for the support library's NestedScrollingChildHelper (support-compat): keeps the enabled flag and
// hands a nested scroll to the first parent that accepts it, through the platform's ViewParent calls (API 21+).
package android.support.v4.view;

import android.view.View;
import android.view.ViewParent;

public class NestedScrollingChildHelper {

    private final View view;
    private boolean enabled;
    private ViewParent parent;

    public NestedScrollingChildHelper(View view) {
        this.view = view;
    }

    /**
     * Unlike the support library, turning this off does not stop a scroll in progress.
     */
    public void setNestedScrollingEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isNestedScrollingEnabled() {
        return enabled;
    }

    /**
     * The type is ignored; the support library tracks touch and non-touch parents apart.
     */
    public boolean startNestedScroll(int axes, int type) {
        if (parent != null) {
            return true;
        }
        if (!enabled) {
            return false;
        }
        View child = view;
        for (ViewParent p = view.getParent(); p != null; p = p.getParent()) {
            if (p.onStartNestedScroll(child, view, axes)) {
                p.onNestedScrollAccepted(child, view, axes);
                parent = p;
                return true;
            }
            if (p instanceof View) {
                child = (View) p;
            }
        }
        return false;
    }

    public void stopNestedScroll(int type) {
        if (parent != null) {
            parent.onStopNestedScroll(view);
            parent = null;
        }
    }

    public boolean hasNestedScrollingParent(int type) {
        return parent != null;
    }

    /**
     * Unlike the support library, zero distances still reach the parent and return true, and a
     * null offsetInWindow throws.
     */
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        if (!enabled || parent == null) {
            clear(offsetInWindow);
            return false;
        }
        int[] start = locationInWindow();
        parent.onNestedScroll(view, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        setOffset(offsetInWindow, start);
        return true;
    }

    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        if (!enabled || parent == null) {
            clear(offsetInWindow);
            return false;
        }
        int[] start = locationInWindow();
        clear(consumed);
        parent.onNestedPreScroll(view, dx, dy, consumed);
        setOffset(offsetInWindow, start);
        return consumed[0] != 0 || consumed[1] != 0;
    }

    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return enabled && parent != null && parent.onNestedFling(view, velocityX, velocityY, consumed);
    }

    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return enabled && parent != null && parent.onNestedPreFling(view, velocityX, velocityY);
    }

    private int[] locationInWindow() {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return location;
    }

    // The view's move in the window across a parent's call.
    private void setOffset(int[] offsetInWindow, int[] start) {
        int[] end = locationInWindow();
        offsetInWindow[0] = end[0] - start[0];
        offsetInWindow[1] = end[1] - start[1];
    }

    private static void clear(int[] values) {
        values[0] = 0;
        values[1] = 0;
    }
}
