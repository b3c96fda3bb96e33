/*
 * Gives the host a new ImageWidgetFactory for each request, built from the application context and
 * the request intent.
 */
package com.dravonex.deerreader.widgets;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class ImageWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return (new ImageWidgetFactory(getApplicationContext(), intent));
    }
}
