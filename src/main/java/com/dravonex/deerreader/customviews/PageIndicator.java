package com.dravonex.deerreader.customviews;

import android.support.v4.view.ViewPager;

/**
 * A PageIndicator is responsible to show an visual indicator on the total views of the ViewPager.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {}
