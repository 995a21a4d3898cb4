package com.TalriVan.LaguKatholikMadahBakti;

import android.content.Context;
import android.util.TypedValue;

/**
 * The fallback of the "listening to %s" text, the application label, and the default accent
 * colour.
 */
public final class AccentColors {

    private AccentColors() {
    }

    /** The theme's colorAccent, or -1 when it does not resolve to a colour. */
    public static int getDefaultColor(Context context) {
        // The true argument follows theme references, so the type check sees the final value. A
        // reference to a non-colour resource falls outside the range and gives -1.
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)
                && (value.type >= TypedValue.TYPE_FIRST_COLOR_INT)
                && (value.type <= TypedValue.TYPE_LAST_COLOR_INT)) {
            return value.data;
        }
        // -1 is also the int of opaque white, so a white accent cannot be told from "unresolved".
        return -1;
    }

    /** The application label; the accent colour does not change it. */
    public static String getAppName(Context context, int accentColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
