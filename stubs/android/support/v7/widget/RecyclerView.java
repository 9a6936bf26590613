// Stand-in for the support library's RecyclerView (recyclerview-v7): a view stacking one row per adapter item.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays out one row per adapter item in a vertical stack and scrolls it; unlike the library's
 * RecyclerView, which creates views only for the rows on screen and recycles them, this stub
 * creates and binds a view for every item at once.
 */
public class RecyclerView extends ViewGroup {

    public static final int NO_POSITION = -1;

    private Adapter adapter;
    private LayoutManager layoutManager;

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        layoutManager.recycler = this;
        requestLayout();
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        adapter.recycler = this;
        rebuildRows();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    /** Creates and binds a row for every item, replacing the old rows. */
    @SuppressWarnings("unchecked")
    void rebuildRows() {
        removeAllViews();
        for (int position = 0; position < adapter.getItemCount(); position++) {
            // The view type passed is always 0 here, whereas the library first asks the adapter's
            // getItemViewType for each position.
            ViewHolder holder = adapter.onCreateViewHolder(this, 0);
            holder.position = position;
            adapter.onBindViewHolder(holder, position);
            addView(holder.itemView);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = getPaddingTop() + getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            width = Math.max(width, child.getMeasuredWidth() + getPaddingLeft() + getPaddingRight());
            height += child.getMeasuredHeight();
        }
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int rowTop = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(getPaddingLeft(), rowTop, getPaddingLeft() + child.getMeasuredWidth(), rowTop + child.getMeasuredHeight());
            rowTop += child.getMeasuredHeight();
        }
        // A position asked for before the rows existed is applied once they are laid out; the
        // scroll never goes past the last row.
        int scrollY = getScrollY();
        if (layoutManager != null && layoutManager.pendingPosition >= 0 && layoutManager.pendingPosition < getChildCount()) {
            scrollY = getChildAt(layoutManager.pendingPosition).getTop() - getPaddingTop();
            layoutManager.pendingPosition = NO_POSITION;
        }
        scrollTo(0, Math.max(0, Math.min(scrollY, rowTop + getPaddingBottom() - (bottom - top))));
    }

    public abstract static class Adapter<VH extends ViewHolder> {

        private RecyclerView recycler;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            if (recycler != null)
                recycler.rebuildRows();
        }
    }

    public abstract static class ViewHolder {

        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class LayoutManager {

        RecyclerView recycler;
        int pendingPosition = NO_POSITION;
    }
}
