/*
 * Stand-in for the ad service (no ad network is used here): the content ad container stays
 * empty and hidden, and refreshing does nothing.
 */
package com.TalriVan.LaguKatholikMadahBakti;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    /** No ad is loaded: the container is hidden. */
    public static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /** No ad is shown, so there is nothing to refresh. */
    public static void refresh() {
    }
}
