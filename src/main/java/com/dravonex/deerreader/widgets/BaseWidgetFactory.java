/*
 * Supplies the rows of a widget's collection, one RemoteViews per article in a cursor that
 * WidgetHelper builds for the widget's selected source. The widget id comes from the
 * scheme-specific part of the intent's data URI. Its name and isCategory are looked up in the
 * restored parameter map in the constructor and again in onCreate. onDataSetChanged rebuilds the
 * cursor when WidgetHelper reports it is needed. buildUpdate turns the current row into an item
 * whose fill-in intent BaseWidget's click handling reads.
 */
package com.dravonex.deerreader.widgets;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.dravonex.deerreader.R;
import com.dravonex.deerreader.text.FullHtml;
import com.dravonex.deerreader.utils.UserProfile;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class BaseWidgetFactory implements RemoteViewsService.RemoteViewsFactory {

    private Cursor cursor;

    private String name;
    /**
     * Stays null and false when the map has no entry for the id; then no cursor is built and
     * getCount returns 0.
     */
    private boolean isCategory;
    /**
     * Remains 0 when the data URI's scheme-specific part is empty.
     */
    private int mAppWidgetId = 0;
    private Context context;
    private HashMap<Integer, WidgetSelectionParams> widgetSelectionParamsHashMap;
    private WidgetHelper mWidgetHelper;

    /**
     * Short time-of-day format in the default locale, used at the start of each item's content
     * line.
     */
    private DateFormat sdf;

    public BaseWidgetFactory(Context context, Intent intent) {
        sdf = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
        this.context = context;
        this.mWidgetHelper = new WidgetHelper(context);
        // get the app widget id from intent.
        if (intent.getData().getSchemeSpecificPart().length() > 0) {
            mAppWidgetId = Integer.valueOf(intent.getData().getSchemeSpecificPart());
        }

        widgetSelectionParamsHashMap = mWidgetHelper.restoreWidgetSelectionParams(context);

        // When widget id in the hash map does not exist, creates nothing.
        WidgetSelectionParams param = widgetSelectionParamsHashMap.get(mAppWidgetId);
        if (param != null) {
            this.name = widgetSelectionParamsHashMap.get(mAppWidgetId).getValue();
            this.isCategory = widgetSelectionParamsHashMap.get(mAppWidgetId).isCategory();

            cursor = mWidgetHelper.constructCursor(context, name);
        }
    }

    @Override
    public int getCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions, so they stay stable only while the cursor's order is unchanged
        // between reloads.
        return position;
    }

    @Override
    public RemoteViews getLoadingView() {
        // null makes the host show its default loading view.
        return null;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // Returns null when the position is outside the cursor.
        if (cursor.moveToPosition(position)) {
            return buildUpdate(context, cursor);
        }
        return null;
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
        this.widgetSelectionParamsHashMap = mWidgetHelper.restoreWidgetSelectionParams(context);

        // When widget id in the hash map does not exist, creates nothing.
        WidgetSelectionParams param = widgetSelectionParamsHashMap.get(mAppWidgetId);
        if (param != null) {
            // Builds a cursor only when the constructor did not, so a cursor made there is reused.
            if (cursor == null) {
                name = widgetSelectionParamsHashMap.get(mAppWidgetId).getValue();
                isCategory = widgetSelectionParamsHashMap.get(mAppWidgetId).isCategory();

                cursor = mWidgetHelper.constructCursor(context, name);
            }
        }
    }

    @Override
    public void onDataSetChanged() {
        // Checks the name and isCategory loaded at creation, and closes the old cursor before the
        // replacement is assigned.
        if (mWidgetHelper.isReconstructNeeded(name, isCategory)) {
            if (cursor != null) cursor.close();
            cursor = mWidgetHelper.constructCursor(context, name);
        }
    }

    @Override
    public void onDestroy() {

    }

    /**
     * Reads columns by index. Column 4 is parsed as epoch milliseconds, column 12 is appended as
     * the feed title, column 2 is the HTML title, and column 11 is a blob shown as text.
     */
    public RemoteViews buildUpdate(Context context, Cursor cursor) {
        RemoteViews updateView = new RemoteViews(context.getPackageName(),
                R.layout.base_widget_item);

        long date = Long.parseLong(cursor.getString(4));
        String feedTitle = cursor.getString(12);
        // Time, two spaces, then the feed title; for example, 09:30 in a US locale with feed
        // "News" gives "9:30 AM  News".
        String content = sdf.format(new Date(date)) + "  " + feedTitle;
        updateView.setTextViewText(R.id.text_content, content);

        String title = FullHtml.fromHtml(cursor.getString(2)).toString();
        updateView.setTextViewText(R.id.text_title, title);
        // The blob's bytes are turned into a String with the platform default charset.
        updateView.setTextViewText(R.id.text_time, new String(cursor.getBlob(11)));

        // The host merges this fill-in intent into the collection's pending intent template when
        // the title is tapped.
        Intent intentActivity = new Intent();
        intentActivity.putExtra("position", cursor.getPosition());
        intentActivity.putExtra("feedname", name);
        intentActivity.putExtra("isCategory", isCategory);
        // contenttitle is looked up by column name, unlike the other values, and getColumnIndex
        // returns -1 if the cursor lacks it.
        intentActivity

                .putExtra("contenttitle", cursor.getString(cursor
                        .getColumnIndex("contenttitle")));

        intentActivity.putExtra("AppWidgetId", mAppWidgetId);

        updateView.setOnClickFillInIntent(R.id.text_title, intentActivity);

        // Title and snippet colours come from settings; -2 and "dark" are passed when the keys are
        // unset.
        SharedPreferences settings = context
                .getSharedPreferences(UserProfile.PREFERENCE_NAME, Context.MODE_PRIVATE);

        // change text color based on specified colors
        WidgetHelper.changeTextColor(updateView, R.id.text_title, settings.getInt
                ("WidgetTitleColorInt", -2)
                , settings.getString("widgetTheme", "dark"), context);
        WidgetHelper.changeTextColor(updateView, R.id.text_time, settings.getInt
                ("WidgetSnippetColorInt", -2)
                , settings.getString("widgetTheme", "dark"), context);

        return updateView;
    }

}
