package com.drarivex.rnaitsong;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad and keeps the ad space
 * out of the layout.
 */
final class AdManager {
    private AdManager() {
    }

    static void loadInto(final Activity activity, final LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    static void reset() {
    }
}
