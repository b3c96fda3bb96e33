package com.dravonex.deerreader.widgets;

/**
 * Feed settings screen for the base widget. It differs from its parent only in the value
 * getWidgetName returns.
 */
public class BaseWidgetFeedSettingsActivity extends WidgetFeedSettingsActivity {

    @Override
    protected int getWidgetName() {
        return 2;
    }

}
