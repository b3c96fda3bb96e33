/*
 * Opens the shared widget feed settings screen with widget type code 3.
 */
package com.dravonex.deerreader.widgets;

public class ImageWidgetFeedSettingsActivity extends WidgetFeedSettingsActivity {

    @Override
    protected int getWidgetType() {
        return 3;
    }
}
