/*
 * Hands each collection request a new BaseWidgetFactory built from the application context and the
 * request's intent.
 */
package com.dravonex.deerreader.widgets;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class BaseWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new BaseWidgetFactory(getApplicationContext(), intent);
    }

}
