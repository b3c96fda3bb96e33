/*
 * Each instance is tied to one widget's RemoteViews and collection view. When the image loader
 * finishes, the bitmap is placed into the fixed appwidget_stocks_image view.
 */
package com.dravonex.deerreader.images;

import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.dravonex.deerreader.R;

/**
 * Puts the loaded image into the widget's RemoteViews and optionally
 * notifies the widget that its data changed.
 */
public class WidgetImageLoaderListener extends SimpleImageLoadingListener {

    private RemoteViews mRemoteViews;
    private AppWidgetManager mAppWidgetManager;
    private int mWidgetId;
    private int mCollectionViewId;
    private boolean mRefresh;

    public WidgetImageLoaderListener(RemoteViews remoteViews, AppWidgetManager appWidgetManager,
                                     int widgetId, int collectionViewId, boolean refresh) {
        mRemoteViews = remoteViews;
        mAppWidgetManager = appWidgetManager;
        mWidgetId = widgetId;
        mCollectionViewId = collectionViewId;
        mRefresh = refresh;
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        super.onLoadingComplete(imageUri, view, loadedImage);

        // This records the bitmap as an action on the RemoteViews object, and it shows once those
        // views are applied to the widget.
        mRemoteViews.setImageViewBitmap(R.id.appwidget_stocks_image, loadedImage);
        // When mRefresh is false, nothing is sent to the widget. When it is true, the collection
        // view identified by mCollectionViewId is told to reload its data.
        if (mRefresh) {
            mAppWidgetManager.notifyAppWidgetViewDataChanged(mWidgetId, mCollectionViewId);
        }
    }
}
