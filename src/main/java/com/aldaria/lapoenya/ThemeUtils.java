/*
 * Resolves theme attributes into resource ids and colours for the player controls, with 0 meaning
 * the theme does not define the attribute. Callers wrap a context in a theme with
 * createThemedContext, then read text colours from the wrapped context.
 */
package com.aldaria.lapoenya;

import android.content.Context;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme, for tinting the player controls.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id that a theme attribute points at, or 0 when the theme has none. */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows attribute references through to the final value.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context createThemedContext(Context context, int themeResId) {
        // Layers the given theme over the context's own theme.
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The primary text colour of the given themed context. */
    static int getTextColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** The secondary text colour of the given themed context, or the active colour without one. */
    static int getSecondaryTextColor(Context themed, int activeColor) {
        int color = resolveColor(themed, android.R.attr.textColorSecondary);
        // A 0 from resolveColor counts as no colour, and activeColor is used in its place.
        return color != 0 ? color : activeColor;
    }

    /** The colour that a theme attribute gives, or 0 when the theme has none. */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A resource id means the attribute names a colour resource, possibly a state list, whose
        // default colour is used; otherwise data holds the colour itself.
        if (value.resourceId != 0) {
            return context.getResources().getColorStateList(value.resourceId).getDefaultColor();
        }
        return value.data;
    }
}
