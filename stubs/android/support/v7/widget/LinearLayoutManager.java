// Stand-in for the support library's LinearLayoutManager (recyclerview-v7): a vertical list's scroll position.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    /** Makes the row at position the first visible one at the next layout. */
    public void scrollToPosition(int position) {
        pendingPosition = position;
        if (recycler != null)
            recycler.requestLayout();
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (recycler == null)
            return RecyclerView.NO_POSITION;
        int visibleTop = recycler.getScrollY() + recycler.getPaddingTop();
        int visibleBottom = recycler.getScrollY() + recycler.getHeight() - recycler.getPaddingBottom();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            if (row.isLaidOut() && row.getTop() >= visibleTop && row.getBottom() <= visibleBottom)
                return i;
        }
        return RecyclerView.NO_POSITION;
    }
}
