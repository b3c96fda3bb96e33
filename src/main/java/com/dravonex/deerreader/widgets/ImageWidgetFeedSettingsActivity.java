package com.dravonex.deerreader.widgets;

public class ImageWidgetFeedSettingsActivity extends WidgetFeedSettingsActivity {

    @Override
    protected int getWidgetName() {
        // A constant, so every image widget gets the same value.
        return 3;
    }
}
