/*
 * Gives each list widget request a new ListRemoteViewsFactory built with this service as its
 * Context.
 */
package com.dravonex.deerreader.widgets;

import android.content.Intent;
import android.widget.RemoteViewsService;

import com.dravonex.deerreader.utils.DebugUtils;

public class ListWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Logs at error level every time a factory is requested.
        DebugUtils.e("Tests","onGetViewFactory");
        return (new ListRemoteViewsFactory(this, intent));
    }
}
