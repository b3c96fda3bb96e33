/*
 * Supplies the rows of an image-style collection widget, one RemoteViews per row of a cursor
 * picked from the widget's stored selection. The constructor reads the widget id from the intent
 * data and looks up that id's WidgetSelectionParams, whose value and category flag are kept in
 * name and isCategory and whose value opens the cursor through WidgetHelper. onCreate retries that
 * lookup only while the cursor is still null, and onDataSetChanged swaps in a fresh cursor when
 * WidgetHelper reports one is needed. getViewAt reads the row at a position, hands the fields to
 * ImageWidgetBuilder and attaches a fill-in intent naming the widget and row.
 */
package com.dravonex.deerreader.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.dravonex.deerreader.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;

public class ImageWidgetFactory implements
        RemoteViewsService.RemoteViewsFactory {
    private Context     context = null;
    private Cursor cursor;
    private String name;
    private boolean isCategory;
    /**
     * Short time format for the default locale, used to turn the row's millisecond timestamp into
     * display text.
     */
    private DateFormat sdf            = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
    /**
     * Stays INVALID_APPWIDGET_ID when the intent data has an empty scheme-specific part, and every
     * lookup then uses that value.
     */
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private ImageWidgetBuilder builder;
    private HashMap<Integer, WidgetSelectionParams> widgetSelectionParamsHashMap;
    private WidgetHelper mWidgetHelper;

    public ImageWidgetFactory(Context context, Intent intent) {
        this.context = context;
        mWidgetHelper = new WidgetHelper(context);

        // Construct the cursor if there's one in the storage
        if (intent.getData().getSchemeSpecificPart().length() > 0){
            // For data whose scheme-specific part is 42 the id becomes 42; text that is not a
            // decimal integer makes Integer.valueOf throw NumberFormatException.
            mAppWidgetId = Integer.valueOf(intent.getData().getSchemeSpecificPart());
        }
        // Created after the id is parsed so the builder gets the real widget id rather than the
        // invalid default.
        builder = new ImageWidgetBuilder(context, mAppWidgetId);
        widgetSelectionParamsHashMap = mWidgetHelper.restoreWidgetSelectionParams(context);
        // With no stored entry for this id the cursor stays null, so getCount reports 0 and the
        // widget shows no rows.
        if (widgetSelectionParamsHashMap.get(mAppWidgetId) != null){
            name = widgetSelectionParamsHashMap.get(mAppWidgetId).getValue();
            isCategory = widgetSelectionParamsHashMap.get(mAppWidgetId).isCategory();
            cursor = mWidgetHelper.constructCursor(context, name);
        }
    }

    @Override
    public int getCount() {
        return (cursor == null? 0:cursor.getCount());
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an id names whichever row currently sits at that position.
        return (position);
    }

    @Override
    public RemoteViews getLoadingView() {
        // Null makes the host fall back to its default loading view.
        return (null);
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews rv = null;
        // moveToPosition returns false for a position outside the cursor, and null is then
        // returned for that row.
        if ((cursor != null) && cursor.moveToPosition(position)) {
            String title = cursor.getString(2);
            String timeTitle = cursor.getString(4);
            // Column 4 must hold decimal milliseconds as text; null or non-numeric text makes
            // parseLong throw.
            long time = Long.parseLong(timeTitle);
            timeTitle = sdf.format(time);
            String feedNameTitle = cursor.getString(12);
            String imgUrl = cursor.getString(9);

            // Generate rv for the ImageWidget
            rv = builder.buildImageWidget(context, title, timeTitle,
                    time, feedNameTitle, imgUrl, position % 3 == 0);

            // These extras are merged into the collection's pending-intent template when the row
            // is tapped.
            Intent intentActivity = new Intent();
            intentActivity.putExtra("position", position);
            intentActivity.putExtra("feedname", name);
            intentActivity.putExtra("contenttitle", cursor.getString(2));
            intentActivity.putExtra("AppWidgetId", mAppWidgetId);
            rv.setOnClickFillInIntent(R.id.widget_imgrelative, intentActivity);
        }
        return (rv);
    }

    @Override
    public int getViewTypeCount() {
        return (1);
    }

    @Override
    public boolean hasStableIds() {
        return (true);
    }

    @Override
    public void onCreate() {
        // Stored params are read again here, but a cursor is only opened if the constructor did
        // not already open one.
        widgetSelectionParamsHashMap = mWidgetHelper.restoreWidgetSelectionParams(context);
        WidgetSelectionParams param= widgetSelectionParamsHashMap.get(mAppWidgetId);
        if (param != null && cursor == null){
            name = widgetSelectionParamsHashMap.get(mAppWidgetId).getValue();
            isCategory = widgetSelectionParamsHashMap.get(mAppWidgetId).isCategory();
            cursor = mWidgetHelper.constructCursor(context, name);
        }
    }

    @Override
    public void onDataSetChanged() {
        // Reconstruct cursor if there is a new cursor pushed into the storage.
        if (mWidgetHelper.isReconstructNeeded(name, isCategory)){
            // The old cursor is closed before it is replaced, so it is not left open.
            if (cursor != null) cursor.close();
            cursor = mWidgetHelper.constructCursor(context, name);
        }
    }

    @Override
    public void onDestroy() {
        // no-op
    }
}
