/*
 * Stand-in for the support library's MenuItemCompat, under the obfuscated name the app calls
 * (android.support.v4.view.g). b(item) shows the item's action view (an indeterminate
 * ProgressBar, declared with android:actionViewClass), a(item) hides it again.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class g {

    private g() {
    }

    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}
