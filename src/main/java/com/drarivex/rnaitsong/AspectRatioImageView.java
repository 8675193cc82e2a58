/*
 * An ImageView that sizes itself from its drawable's intrinsic aspect ratio, scaling to the
 * available width, the available height, or to fit inside both, as chosen by the fit attribute.
 * The constructor reads every attribute once into final fields. onMeasure takes the space offered
 * by the measure specs minus padding, may shrink it to a fraction of a chosen ancestor's size, and
 * then passes EXACTLY specs computed from the drawable to ImageView's own measuring.
 */
package com.drarivex.rnaitsong;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    final private boolean fitWidth;
    final private boolean fitHeight;
    final private int ratioViewId;
    /**
     * Fractions of the ancestor's width and height used as size limits; both default to 1.0, which
     * turns the ancestor lookup off.
     */
    final private double widthRatio;
    final private double heightRatio;

    public AspectRatioImageView(final Context context, final AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attributeSet, final int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);

        TypedArray attributes = context.obtainStyledAttributes(attributeSet, R.styleable.AspectRatioImageView, defStyleAttr, 0);
        // The fit attribute is a bit set: bit value 1 fits width, bit value 2 fits height, and 3
        // turns on both modes.
        fitWidth = (attributes.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
        fitHeight = (attributes.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
        // -1 is returned when ratioView is absent, and it disables the ancestor lookup in
        // onMeasure.
        ratioViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_ratioView, -1);
        widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // The TypedArray must not be read after recycle, so every value is copied into fields
        // first.
        attributes.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();
        // The spec mode is not consulted, so the spec's size is treated as the limit whatever the
        // mode; padding larger than that size leaves a negative limit.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // Possibly use a specified ratioView to get max measure
        if (ratioViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            ViewParent parent;
            // Walks outward from the immediate parent and stops at the first ancestor with the
            // matching id; the break below means only that ancestor is used, even when it has no
            // layout params.
            for (parent = getParent(); parent != null; parent = parent.getParent()) {
                final View parentView = (View) parent;
                if (parentView.getId() != ratioViewId) {
                    continue;
                }
                final ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();
                if (layoutParams != null) {
                    // A positive layout size wins; MATCH_PARENT and WRAP_CONTENT are negative
                    // constants, so they fall back to the ancestor's measured size. Example: width
                    // 600, widthRatio 0.5, horizontal padding 20 gives w = 280.
                    double w = layoutParams.width > 0 ? layoutParams.width : parentView.getMeasuredWidth();
                    w *= widthRatio;
                    w -= horizontalPadding;
                    double h;
                    if (layoutParams.height > 0) {
                        h = layoutParams.height;
                        h *= heightRatio;
                        h -= verticalPadding;
                    } else {
                        h = parentView.getMeasuredHeight();
                        h *= heightRatio;
                        h -= verticalPadding;
                    }
                    // The ancestor can only lower a limit, never raise it, and a result of zero or
                    // less is ignored.
                    if (w > 0 && maxWidth > w) {
                        maxWidth = w;
                    }
                    if (h > 0 && maxHeight > h) {
                        maxHeight = h;
                    }
                }
                break;
            }
        }

        final Drawable drawable = getDrawable();
        if (drawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        if (fitWidth && fitHeight) {
            // scale to fit within both dimensions, keeping the aspect ratio
            double w = drawable.getIntrinsicWidth();
            double h = drawable.getIntrinsicHeight();
            // Drawables without an intrinsic size report -1, so there is no ratio to keep and
            // default measuring is used.
            if (w <= 0 || h <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // The smaller scale factor wins so the image fits both limits. Example: limits 400x300
            // and drawable 200x100 give factors 2 and 3, so ratio 2 yields 400x200 before padding
            // is added back.
            double ratio = Math.abs(maxWidth / w);
            ratio = Math.min(ratio, Math.abs(maxHeight / h));

            w *= ratio;
            h *= ratio;
            w += horizontalPadding;
            h += verticalPadding;

            // Adding 0.5 before the int cast rounds a non-negative size to the nearest pixel.
            super.onMeasure(MeasureSpec.makeMeasureSpec((int) (w + 0.5), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (h + 0.5), MeasureSpec.EXACTLY));
        } else if (fitWidth) {
            double intrinsicWidth = drawable.getIntrinsicWidth();
            if (intrinsicWidth > 0) {
                double h = drawable.getIntrinsicHeight();
                // Height follows the width limit in the drawable's proportion while the width spec
                // passes through unchanged. Example: maxWidth 300 and drawable 600x400 give h =
                // 200, plus vertical padding, as an exact height.
                h = maxWidth * h / intrinsicWidth;
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (h + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else if (fitHeight) {
            double intrinsicHeight = drawable.getIntrinsicHeight();
            if (intrinsicHeight > 0) {
                double w = drawable.getIntrinsicWidth();
                // Mirror of the fit-width case: width = maxHeight × intrinsic width / intrinsic
                // height, with the height spec unchanged.
                w = maxHeight * w / intrinsicHeight;
                super.onMeasure(MeasureSpec.makeMeasureSpec((int) (w + 0.5) + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
