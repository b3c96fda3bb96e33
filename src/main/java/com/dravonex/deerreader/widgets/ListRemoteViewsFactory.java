/*
 * Builds the rows of a text list widget from a cursor picked by the widget's stored
 * WidgetSelectionParams, optionally with one image per row. The constructor parses the widget id
 * from the intent data and opens the cursor, onCreate opens it only if it is still missing, and
 * onDataSetChanged replaces it when WidgetHelper says so. Each getViewAt call goes through
 * buildUpdate, which reads the row, picks a layout from the "Settings" preferences, fills text and
 * colours, loads the image from disk or asynchronously, and attaches a fill-in intent.
 * changeItemColor then sets the background drawable and alpha from the theme preference.
 */
package com.dravonex.deerreader.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dravonex.deerreader.R;
import com.dravonex.deerreader.images.DirectAccessLoader;
import com.dravonex.deerreader.images.WidgetImageLoaderListener;
import com.dravonex.deerreader.text.FullHtml;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class ListRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {


    private Context context;
    private Cursor cursor;
    private String name;
    private boolean isCategory;
    private DateFormat sdf = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private ImageLoader mImageLoader = ImageLoader.getInstance();
    private WidgetHelper mWidgetHelper;
    private HashMap<Integer, WidgetSelectionParams> widgetSelectionParamsHashMap;
    /**
     * Preferences are read each time a row is built, so a changed option shows up the next time
     * rows are rebuilt.
     */
    private SharedPreferences Settings;

    public ListRemoteViewsFactory(Context context, Intent intent) {
        this.context = context;
        mWidgetHelper = new WidgetHelper(context);
        Settings = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);

        // Construct the cursor if there's one in the storage
        if (intent.getData().getSchemeSpecificPart().length() > 0) {
            // For data whose scheme-specific part is 7 the id becomes 7; non-numeric text throws
            // NumberFormatException.
            mAppWidgetId = Integer.valueOf(intent.getData().getSchemeSpecificPart());
        }
        widgetSelectionParamsHashMap = mWidgetHelper.restoreWidgetSelectionParams(context);
        WidgetSelectionParams param = widgetSelectionParamsHashMap.get(mAppWidgetId);
        // Without a stored entry the cursor stays null, getCount returns 0 and buildUpdate returns
        // null.
        if (param != null) {
            name = widgetSelectionParamsHashMap.get(mAppWidgetId).getValue();
            isCategory = widgetSelectionParamsHashMap.get(mAppWidgetId).isCategory();
            cursor = mWidgetHelper.constructCursor(context, name);
        }
    }

    @Override
    public int getCount() {
        // A null cursor counts as an empty list.
        return (cursor == null ? 0 : cursor.getCount());
    }

    @Override
    public long getItemId(int position) {
        return (position);
    }

    @Override
    public RemoteViews getLoadingView() {
        return (null);
    }

    @Override
    public RemoteViews getViewAt(int position) {
        return buildUpdate(context, position);
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void onCreate() {
        widgetSelectionParamsHashMap = mWidgetHelper.restoreWidgetSelectionParams(context);
        WidgetSelectionParams param = widgetSelectionParamsHashMap.get(mAppWidgetId);
        // Only fills the fields when the constructor found no params, so an open cursor is not
        // opened twice.
        if (param != null && cursor == null) {
            name = widgetSelectionParamsHashMap.get(mAppWidgetId).getValue();
            isCategory = widgetSelectionParamsHashMap.get(mAppWidgetId).isCategory();
            cursor = mWidgetHelper.constructCursor(context, name);
        }
    }

    @Override
    public void onDataSetChanged() {
        // Reconstruct cursor if there is a new cursor pushed into the storage.
        if (mWidgetHelper.isReconstructNeeded(name, isCategory)) {
            // Closes the old cursor before a new one replaces it.
            if (cursor != null) cursor.close();
            cursor = mWidgetHelper.constructCursor(context, name);
        }
    }

    @Override
    public void onDestroy() {
        // no-op
    }

    private RemoteViews buildUpdate(Context context, int position) {
        RemoteViews updateViews = null;
        int layoutId;
        boolean hasImage = false;

        // Returning null here hands the row back without content.
        if (cursor == null) {
            return (null);
        }

        // Decide whether there is an image or not and set layoutId correspondingly
        if (Settings.getString("ListWidgetImage", "false").equals("true")) {
            hasImage = true;
            layoutId = R.layout.item_two;
            updateViews = new RemoteViews(context.getPackageName(), layoutId);
        } else {
            hasImage = false;
            layoutId = R.layout.item_one;
            updateViews = new RemoteViews(context.getPackageName(), layoutId);
        }

        // A position past the cursor's end still yields a row, showing "End of the list" with the
        // other two texts blank.
        if (!cursor.moveToPosition(position)) {
            updateViews.setTextViewText(R.id.widget_title, "End of the list");
            updateViews.setTextViewText(R.id.widget_timetitle, "");
            updateViews.setTextViewText(R.id.widget_feedtitle, "");
            return (updateViews);
        }

        // The time column is found by name and must hold decimal milliseconds; null or non-numeric
        // text makes parseLong throw.
        long date = Long.parseLong(cursor.getString(cursor
                .getColumnIndex("time")));
        // Column 11 is read as a blob and decoded with the platform default charset; this text
        // fills the feed title view.
        String snippet = new String(cursor.getBlob(11));
        // Yields the formatted time, two spaces, then column 12, e.g. a time of 9:05 AM and "News"
        // give "9:05 AM  News".
        String timetitle = (sdf.format(new Date(date))) + "  "
                + cursor.getString(12);
        updateViews.setTextViewText(R.id.widget_timetitle, timetitle);
        updateViews.setTextViewText(R.id.widget_feedtitle, snippet);

        // The title in column 2 is parsed as HTML and shown as plain text.
        String widgetTitle = FullHtml.fromHtml(cursor.getString(2)).toString();
        updateViews.setTextViewText(R.id.widget_title, widgetTitle);
        // Snippet and title colours come from stored ints with default -2 and the theme string
        // with default "dark".
        WidgetHelper.changeTextColor(updateViews, R.id.widget_feedtitle, Settings
                .getInt("WidgetSnippetColorInt", -2), Settings.getString(
                "widgetTheme", "dark"), context);
        WidgetHelper.changeTextColor(updateViews, R.id.widget_title, Settings
                .getInt("WidgetTitleColorInt", -2), Settings.getString(
                "widgetTheme", "dark"), context);

        if (hasImage) {
            final String imageUrl = cursor.getString(9);
            // A bitmap already cached on disk is used right away; otherwise the row is returned
            // without one and the loader fetches it in the background.
            Bitmap bitmap = DirectAccessLoader.getBitmapFromDisk(mImageLoader, imageUrl);
            if (bitmap == null) {
                // The listener receives this same RemoteViews, the widget id and the list view id,
                // plus a flag that is true only for positions 0, 10, 20 and so on.
                mImageLoader.loadImage(imageUrl, new WidgetImageLoaderListener(
                                updateViews, AppWidgetManager.getInstance(context),
                                mAppWidgetId, R.id.wgt_main_SourcesThisWidgetShows, (position % 10) == 0)
                );
            } else {
                updateViews.setImageViewBitmap(R.id.appwidget_stocks_image, bitmap);
            }
        }

        // Adjust item color.
        changeItemColor(updateViews, hasImage);

        // Prepare fill-in intent for intercepting click event on each item of the list.
        Intent intentActivity = new Intent();
        intentActivity.putExtra("position", position);
        intentActivity.putExtra("feedname", name);
        // Unlike the image widget, the list row also passes whether the selection is a category.
        intentActivity.putExtra("isCategory", isCategory);
        // The content title is looked up by column name rather than by index.
        intentActivity.putExtra("contenttitle", cursor.getString(cursor
                .getColumnIndex("contenttitle")));
        intentActivity.putExtra("AppWidgetId", mAppWidgetId);
        updateViews.setOnClickFillInIntent(R.id.widget_linear, intentActivity);
        return (updateViews);
    }

    /**
     * Any theme value other than exactly "dark" gets the light background and black time text.
     */
    private void changeItemColor(RemoteViews rv, boolean hasImage) {
        SharedPreferences mSettings = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        int darkBackgroundId = hasImage ? R.drawable.bg_widget_item_img_dark : R.drawable.bg_widget_item_dark;
        int lightBackgroundId = hasImage ? R.drawable.bg_widget_item_img_light : R.drawable.bg_widget_item_light;

        if (mSettings.getString("widgetTheme", "dark").equals("dark")) {
            rv.setTextColor(R.id.widget_timetitle, Color.WHITE);
            rv.setImageViewResource(R.id.widget_item_background, darkBackgroundId);
            // WidgetTrans is stored as text and defaults to "255"; non-numeric text makes parseInt
            // throw, and the value reaches ImageView.setAlpha, whose range is 0 to 255.
            int alpha = Integer.parseInt(mSettings.getString("WidgetTrans", "255"));
            rv.setInt(R.id.widget_item_background, "setAlpha", alpha);
        } else {
            rv.setTextColor(R.id.widget_timetitle, Color.BLACK);
            rv.setImageViewResource(R.id.widget_item_background, lightBackgroundId);
            int alpha = Integer.parseInt(mSettings.getString("WidgetTrans", "255"));
            rv.setInt(R.id.widget_item_background, "setAlpha", alpha);
        }
    }
}
