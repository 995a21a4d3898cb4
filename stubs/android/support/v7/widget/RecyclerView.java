/*
 * Stand-in for the support library's RecyclerView (not served by any registry here): a plain
 * vertical, scrolling list on platform views. It creates and binds one ViewHolder per item of
 * its adapter, and creates, rebinds or drops rows when the adapter reports a change.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ScrollView {

    public static final int NO_POSITION = -1;

    private final LinearLayout rows;
    private final List<ViewHolder> holders = new ArrayList<>();
    private Adapter adapter;
    private LayoutManager layoutManager;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setHasFixedSize(boolean hasFixedSize) {
        // Every row is laid out anyway; nothing to optimise.
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        if (layoutManager != null) {
            layoutManager.recyclerView = this;
        }
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        holders.clear();
        rows.removeAllViews();
        if (adapter != null) {
            adapter.recyclerView = this;
        }
        bindRows();
    }

    /**
     * Every item gets its own ViewHolder, and all items are bound at once; holders are reused only
     * by position. The support library's RecyclerView binds only the rows it lays out and recycles
     * holders as they scroll away.
     */
    @SuppressWarnings("unchecked")
    void bindRows() {
        int count = (adapter != null) ? adapter.getItemCount() : 0;
        while (holders.size() > count) {
            holders.remove(holders.size() - 1);
            rows.removeViewAt(rows.getChildCount() - 1);
        }
        for (int position = 0; position < count; ++position) {
            ViewHolder holder;
            if (position < holders.size()) {
                holder = holders.get(position);
            } else {
                // The view type passed is always 0 in this stub. The support library takes it from
                // the adapter's getItemViewType for each position.
                holder = adapter.onCreateViewHolder(rows, 0);
                holders.add(holder);
                rows.addView(holder.itemView);
            }
            adapter.onBindViewHolder(holder, position);
        }
    }

    void scrollToRow(final int position) {
        if (position < 0 || position >= rows.getChildCount()) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (position < rows.getChildCount()) {
                    scrollTo(0, rows.getChildAt(position).getTop());
                }
            }
        });
    }

    int firstCompletelyVisibleRow() {
        int top = getScrollY();
        int bottom = top + getHeight() - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < rows.getChildCount(); ++i) {
            View row = rows.getChildAt(i);
            if (row.getTop() >= top && row.getBottom() <= bottom && row.getHeight() > 0) {
                return i;
            }
        }
        return NO_POSITION;
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.bindRows();
            }
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;
    }
}
