package com.TalriVan.LaguKatholikMadahBakti;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Resolves theme attributes: the toolbar theme, a context themed with it, its active and
 * inactive text colours, and attribute colours.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id the attribute points at, or 0 when it is not set. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // References are followed, so the id is the final resource, not an attribute reference.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** android:textColorPrimary of the themed context. */
    public static int getTextColor(Context themed) {
        return themeColor(themed, android.R.attr.textColorPrimary, 0);
    }

    /** android:textColorSecondary of the themed context, or activeColor at 70 % alpha when unset. */
    public static int getInactiveColor(Context themed, int activeColor) {
        // Keeps RGB and scales alpha by 0.7, e.g. 0xFF112233 becomes 0xB3112233 (255 * 0.7 =
        // 178.5, rounded to 179).
        int dimmed = (activeColor & 0x00FFFFFF) | (Math.round(Color.alpha(activeColor) * 0.7f) << 24);
        return themeColor(themed, android.R.attr.textColorSecondary, dimmed);
    }

    /** TypedValue.data of the attribute. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Unlike themeColor there is no fallback and no colour state list handling; the result of
        // resolveAttribute is not checked.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /** A colour attribute, plain or a colour state list (its default colour), else fallback. */
    private static int themeColor(Context context, int attr, int fallback) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return fallback;
        }
        // A plain colour value in the theme.
        if ((value.type >= TypedValue.TYPE_FIRST_COLOR_INT) && (value.type <= TypedValue.TYPE_LAST_COLOR_INT)) {
            return value.data;
        }
        // Otherwise a reference, read as a colour state list and reduced to its default colour.
        if (value.resourceId != 0) {
            return context.getColorStateList(value.resourceId).getDefaultColor();
        }
        return fallback;
    }
}
