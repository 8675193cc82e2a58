/*
 * Static helpers that read values from theme attributes. getAttrResourceId maps an attribute to
 * the resource it references, resolveTheme wraps a context in that theme, and the colour getters
 * read from the wrapped context's styled attributes. Each TypedArray is recycled in a finally
 * block, so it is returned even when reading throws.
 */
package com.drarivex.rnaitsong;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and resources from theme attributes.
 */
final class ThemeUtil {
    private ThemeUtil() {
    }

    /**
     * The resource id an attribute points at, or 0 when the theme does not set it.
     */
    static int getAttrResourceId(final Context context, final int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs set to false a reference is left unresolved, so value.data holds the
        // referenced resource id rather than the final value.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    static Context resolveTheme(final Context context, final int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    static int getTextColor(final Context themed) {
        return getAttrColor(themed, android.R.attr.textColorPrimary);
    }

    static int getSecondaryTextColor(final Context themed, final int fallback) {
        TypedArray a = themed.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }

    static int getAttrColor(final Context context, final int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            // An attribute the theme does not set gives the default 0.
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }
}
