/*
 * Shifts a page's image child against the swipe so it moves slower than the page, like a
 * background.
 */
package com.dravonex.deerreader.customviews;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Translate the ImageView in ViewPager as if it's a background.
 */
public class ParallaxViewTransformer implements ViewPager.PageTransformer {

    private int mImageId;

    public ParallaxViewTransformer(int imageId) {
        mImageId = imageId;
    }

    @Override
    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();

        if (view.findViewById(mImageId) != null) {
            view = view.findViewById(mImageId);
        }

        if (position <= 0) { // [-Infinity,0]
            if (view.getId() == mImageId) {
                // Example: page width 1400 at position -0.5 gives a shift of 500 px. Pages beyond
                // position 1 are left untouched.
                view.setTranslationX(-position * pageWidth / 1.4f);
            } else {
                view.setTranslationX(0);
            }
        } else if (position <= 1) { // (0,1]
            if (view.getId() == mImageId) {
                view.setTranslationX(-position * pageWidth / 1.4f);
            } else {
                view.setTranslationX(0);
            }
        }
    }
}
