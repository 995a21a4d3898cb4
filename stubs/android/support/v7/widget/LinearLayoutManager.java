/*
 * Stand-in for the support library's LinearLayoutManager (not served by any registry here):
 * scrolls the vertical RecyclerView stand-in to a row and reports the first fully visible row.
 */
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        if (recyclerView != null) {
            recyclerView.scrollToRow(position);
        }
    }

    public int findFirstCompletelyVisibleItemPosition() {
        return (recyclerView != null) ? recyclerView.firstCompletelyVisibleRow() : RecyclerView.NO_POSITION;
    }
}
