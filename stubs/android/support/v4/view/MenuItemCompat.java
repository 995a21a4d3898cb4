/*
 * Stand-in for the support library's MenuItemCompat. expandActionView(item) shows the item's
 * action view (an indeterminate ProgressBar, declared with android:actionViewClass),
 * collapseActionView(item) hides it again.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class MenuItemCompat {

    private MenuItemCompat() {
    }

    public static boolean expandActionView(MenuItem item) {
        return item.expandActionView();
    }

    public static boolean collapseActionView(MenuItem item) {
        return item.collapseActionView();
    }
}
