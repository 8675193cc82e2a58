/*
 * Measures AspectRatioImageView instances built from attribute sets and holding a 200 by 100
 * bitmap, checking that the measured size keeps the drawable's 2:1 ratio within the offered space.
 * inflate takes name and value pairs of attributes, and measure passes AT_MOST specs so the view
 * may end up smaller than the space offered.
 */
package com.drarivex.rnaitsong;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private AspectRatioImageView inflate(final String... attributes) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        for (int i = 0; i < attributes.length; i += 2) {
            // Attribute names are looked up as attr resources of the app package; the arguments
            // must come in pairs of name and value.
            builder.addAttribute(activity.getResources().getIdentifier(attributes[i], "attr", activity.getPackageName()),
                    attributes[i + 1]);
        }
        AttributeSet set = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, set);
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), bitmap);
        // Setting the target density to the bitmap's own density keeps the drawable's intrinsic
        // size at 200 by 100 pixels instead of scaling it to the screen density.
        drawable.setTargetDensity(bitmap.getDensity());
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(final View view, final int width, final int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
    }

    @Test
    public void inflatedWithBothFitsItKeepsTheDrawableRatioInsideTheSpace() {
        AspectRatioImageView view = inflate("fit", "width|height");
        measure(view, 300, 300);
        assertEquals(300, view.getMeasuredWidth());
        // Width 300 is the limit, and 300 / 2 = 150 fits within the 300 height.
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void widthFitAndAncestorCap() {
        AspectRatioImageView widthOnly = inflate("fit", "width");
        widthOnly.measure(View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        // EXACTLY 240 fixes the width, so fitting the width alone gives 240 / 2 = 120.
        assertEquals(120, widthOnly.getMeasuredHeight());

        // The ancestor of width 400 with widthRatio 0.5 caps the width at 200 less the padding.
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView capped = inflate("fit", "width|height", "ratioView", "@id/recycler", "widthRatio", "0.5");
        capped.setPadding(10, 0, 10, 0);
        ancestor.addView(capped);
        measure(capped, 300, 300);
        assertEquals(200, capped.getMeasuredWidth());
        // The 180 pixels of content width left inside the 200 give a height of 180 / 2 = 90, while
        // the measured width of 200 includes the padding.
        assertEquals(90, capped.getMeasuredHeight());
    }
}
