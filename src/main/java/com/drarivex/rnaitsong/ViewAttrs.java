package com.drarivex.rnaitsong;

/**
 * The attribute sets that the custom views read.
 */
final class ViewAttrs {
    private ViewAttrs() {
    }

    static final class Styleable {
        /**
         * Indices: 0 fit (flags width=1, height=2), 1 heightRatio, 2 ratioView, 3 widthRatio.
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
