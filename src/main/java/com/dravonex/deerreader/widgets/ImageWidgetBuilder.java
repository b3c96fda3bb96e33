/*
 * Builds one image-widget item with a headline, a time line and a picture for the widget id given
 * at construction. Items under a day old have the first two characters of their time enlarged and
 * tinted. The bitmap comes from the image loader's disk cache when present. Otherwise an
 * asynchronous load starts with a listener holding the same RemoteViews, and the views are
 * returned without an image.
 */
package com.dravonex.deerreader.widgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.widget.RemoteViews;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dravonex.deerreader.R;
import com.dravonex.deerreader.images.DirectAccessLoader;
import com.dravonex.deerreader.images.WidgetImageLoaderListener;
import com.dravonex.deerreader.text.FullHtml;

public class ImageWidgetBuilder {

    /**
     * mContext and mWidgetId are used only for the asynchronous-load listener; the views are built
     * from the context passed to buildImageWidget.
     */
    private Context mContext;
    private int mWidgetId;
    /**
     * Universal Image Loader's shared instance, which must be initialised before loadImage is
     * called.
     */
    private ImageLoader mImageLoader = ImageLoader.getInstance();

    public ImageWidgetBuilder(Context context, int widgetId) {
        this.mWidgetId = widgetId;
        this.mContext = context;
    }

    /**
     * Set ImageWidget UI.
     */
    public RemoteViews buildImageWidget(Context context, String headline, String timeText,
            long timeMillis, String labelName, String imageUrl, boolean refresh) {

        final RemoteViews rv = new RemoteViews(context.getPackageName(),
                R.layout.image_widget_item);

        rv.setTextViewText(R.id.title_holder, FullHtml.fromHtml(headline));

        // Highlight the time of items less than a day old
        if (System.currentTimeMillis() - timeMillis < DateUtils.DAY_IN_MILLIS) {
            SpannableString value = new SpannableString(timeText);
            // The spans cover characters 0 to 2, so timeText needs at least two characters or
            // setSpan throws.
            value.setSpan(new RelativeSizeSpan(1.2f), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            value.setSpan(
                    new ForegroundColorSpan(Color.rgb(42, 163, 174)),
                    0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // TextUtils.concat keeps the spans, which a plain String would drop.
            rv.setTextViewText(R.id.time_holder, TextUtils.concat(value, " ", labelName));
        } else {
            // Older items get plain text: timeText, a space, then labelName.
            StringBuilder value = new StringBuilder(timeText);
            value.append(" ").append(labelName);

            rv.setTextViewText(R.id.time_holder, value.toString());
        }

        Bitmap image = DirectAccessLoader.getBitmapFromDisk(mImageLoader, imageUrl);

        // Load the image when it is not on disk yet
        if (image == null) {
            // rv is returned before the load finishes; the listener receives the same RemoteViews,
            // this widget id, view_flipper2 and the refresh flag.
            mImageLoader.loadImage(imageUrl, new WidgetImageLoaderListener(rv,
                    AppWidgetManager
                            .getInstance(mContext), mWidgetId, R.id.view_flipper2, refresh));
        } else {
            rv.setImageViewBitmap(R.id.appwidget_stocks_image, image);
        }

        return rv;
    }

    /**
     * Notifies all ImageWidget instances that their data changed.
     */
    public static void updateImageWidget(Context context) {
        AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(context);
        // A single call passes the ids of every ImageWidget instance, so each reloads its
        // collection.
        mAppWidgetManager.notifyAppWidgetViewDataChanged(mAppWidgetManager.getAppWidgetIds(
                new ComponentName(context.getApplicationContext(),
                        ImageWidget.class)), R.id.view_flipper2);
    }
}
