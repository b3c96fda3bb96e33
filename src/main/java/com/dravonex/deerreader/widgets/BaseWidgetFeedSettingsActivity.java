package com.dravonex.deerreader.widgets;

/**
 * Feed settings screen for the base widget. It differs from its parent only in the value
 * getWidgetType returns.
 */
public class BaseWidgetFeedSettingsActivity extends WidgetFeedSettingsActivity {

    @Override
    protected int getWidgetType() {
        return 2;
    }

}
