package com.drarivex.rnaitsong;

import android.content.Context;

/**
 * Names the screens listed in activity_000_classes by their titles.
 */
final class ActivityNames {
    private ActivityNames() {
    }

    /**
     * The title string "<class>_activity_title" of the screen at index, or the app's name for an
     * index outside the list.
     */
    static String getName(final Context context, final int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classes.length) {
            return context.getString(R.string.app_name);
        }
        int titleId = context.getResources().getIdentifier(classes[index] + "_activity_title", "string", context.getPackageName());
        return titleId != 0 ? context.getString(titleId) : classes[index];
    }
}
