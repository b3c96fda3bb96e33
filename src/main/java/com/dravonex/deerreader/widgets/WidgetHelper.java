package com.dravonex.deerreader.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import com.dravonex.deerreader.R;
import com.dravonex.deerreader.activities.SplashActivity;
import com.dravonex.deerreader.database.SQLiteHelper;
import com.dravonex.deerreader.utils.DebugUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds widget RemoteViews and keeps per-widget selections in the "WidgetSelection" preferences,
 * keyed by widget id as a string.
 */
public class WidgetHelper {

    private Context mContext;
    private int currentCount;
    private SQLiteHelper mSQLiteHelper;

    public WidgetHelper(Context context) {
        mContext = context;
        mSQLiteHelper = SQLiteHelper.getInstance(context);
    }

    /**
     * Types 1 to 3 (list, base, image) push views through AppWidgetManager here. Any other number
     * does nothing.
     */
    public static void updateWidget(Context context, HashMap<Integer, WidgetSelectionParams> params, int appWidgetId,
                                    int widgetType) {
        switch (widgetType) {
            case 1:
                AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId,
                        updateListRemoteViews(context, params, appWidgetId));
                break;

            case 2:
                AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId,
                        renderBaseWidget(context, params, appWidgetId));
                break;

            case 3:
                AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId,
                        renderImageWidget(context, params, appWidgetId));
                break;
        }
    }

    public static RemoteViews renderImageWidget(Context context, HashMap<Integer, WidgetSelectionParams> params,
                                                int appWidgetId) {
        Intent intent = new Intent(context, ImageWidgetService.class);
        // Intent extras are ignored when intents are compared, so the widget id goes into the data
        // URI. That gives each widget its own RemoteViewsService factory.
        intent.setData(Uri.fromParts("content", String.valueOf(appWidgetId), null));


        RemoteViews rv = new RemoteViews(context.getPackageName(),
                R.layout.image_widget_layout);

        rv.setRemoteAdapter(R.id.view_flipper2, intent);

        Intent intentActivity = new Intent();
        intentActivity.setAction("com.dravonex.deerreader.click");
        intentActivity.putExtra("AppWidgetId", appWidgetId);
        PendingIntent pendingActivity = PendingIntent
                .getBroadcast(context, 0, intentActivity, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setPendingIntentTemplate(R.id.view_flipper2, pendingActivity);


        Intent nextIntent = new Intent("com.dravonex.deerreader.next");
        nextIntent.putExtra("AppWidgetId", appWidgetId);
        // Using appWidgetId as request code keeps one PendingIntent per widget. Flag 0 reuses an
        // existing one unchanged.
        PendingIntent nextPending = PendingIntent.getBroadcast(context, appWidgetId, nextIntent, 0);
        rv.setOnClickPendingIntent(R.id.next_image_item, nextPending);

        // Persist the widget selections
        DebugUtils.e("Tests", "renderImageWidget: storeWidget");
        WidgetHelper.storeWidgetSelectionParams(context, params);
        return rv;
    }

    public static RemoteViews renderBaseWidget(Context context, HashMap<Integer, WidgetSelectionParams> params,
                                               int appWidgetId) {
        Intent intent = new Intent(context, BaseWidgetService.class);
        intent.setData(Uri.fromParts("content", String.valueOf(appWidgetId), null));

        RemoteViews rv = new RemoteViews(context.getPackageName(),
                R.layout.base_widget_layout);

        rv.setRemoteAdapter(R.id.view_flipper, intent);

        Intent intentActivity = new Intent();
        intentActivity.putExtra("AppWidgetId", appWidgetId);
        intentActivity.setAction("com.dravonex.deerreader.click.base");
        // FLAG_UPDATE_CURRENT refreshes the AppWidgetId extra of this widget's PendingIntent on
        // each render.
        PendingIntent pendingActivity = PendingIntent
                .getBroadcast(context, appWidgetId, intentActivity, PendingIntent.FLAG_UPDATE_CURRENT);

        rv.setPendingIntentTemplate(R.id.view_flipper, pendingActivity);

        Intent nextIntent = new Intent("com.dravonex.deerreader.next.base");
        nextIntent.putExtra("AppWidgetId", appWidgetId);
        PendingIntent nextPending = PendingIntent.getBroadcast(context, appWidgetId, nextIntent, 0);
        rv.setOnClickPendingIntent(R.id.next_base_item, nextPending);

        Intent prevIntent = new Intent("com.dravonex.deerreader.prev.base");
        prevIntent.putExtra("AppWidgetId", appWidgetId);
        PendingIntent prevPending = PendingIntent.getBroadcast(context, appWidgetId, prevIntent, 0);
        rv.setOnClickPendingIntent(R.id.prev_base_item, prevPending);

        changeBackground(context, rv);
        // Persist the widget selections
        DebugUtils.e("Tests", "renderBaseWidget: storeWidget");
        WidgetHelper.storeWidgetSelectionParams(context, params);
        return rv;
    }

    private static void changeBackground(Context context, RemoteViews updateView) {

        SharedPreferences settings = context.getSharedPreferences(
                "Settings", Context.MODE_PRIVATE);

        if (settings.getString("widgetTheme", "dark").equals("dark")) {
            updateView.setImageViewResource(R.id.title_background_image,
                    R.drawable.widget_title_background);
            // A non-numeric WidgetTrans throws NumberFormatException. The value goes straight to
            // ImageView.setAlpha, where 255 means opaque.
            int alpha = Integer.parseInt(settings.getString("WidgetTrans", "255"));
            updateView.setInt(R.id.title_background_image, "setAlpha", alpha);
        } else {
            updateView.setImageViewResource(R.id.title_background_image,
                    R.drawable.widget_title_background_light);
            int alpha = Integer.parseInt(settings.getString("WidgetTrans", "255"));
            updateView.setInt(R.id.title_background_image, "setAlpha", alpha);
        }

    }

    public static RemoteViews updateListRemoteViews(Context context, HashMap<Integer, WidgetSelectionParams> params,
                                                    int appWidgetId) {
        // Set up the intent that starts the ListWidgetService, which will
        // provide the views for this collection.
        Intent intent = new Intent(context, ListWidgetService.class);
        // Encode the app widget ID in the intent data.
        intent.setData(Uri.fromParts("content", String.valueOf(appWidgetId), null));

        RemoteViews rv = new RemoteViews(context.getPackageName(),
                R.layout.list_widget_layout);

        Intent intentActivity = new Intent(context, ListWidget.class);
        intentActivity.setAction("ListWidgetClick");

        PendingIntent pendingActivity = PendingIntent
                .getBroadcast(context, appWidgetId, intentActivity, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setPendingIntentTemplate(R.id.wgt_main_SourcesThisWidgetShows,
                pendingActivity);

        renderListWidget(context, params, rv, appWidgetId);

        // Bind the remote adapter to the view.
        rv.setRemoteAdapter(R.id.wgt_main_SourcesThisWidgetShows, intent);
        rv.setEmptyView(R.id.wgt_main_SourcesThisWidgetShows,
                R.id.wgt_main_NoDataRL);
        // Persist the widget selections
        DebugUtils.e("Tests", "renderListWidget: storeWidget");
        WidgetHelper.storeWidgetSelectionParams(context, params);

        return rv;
    }

    private static void renderListWidget(Context context, HashMap<Integer, WidgetSelectionParams> params,
                                         RemoteViews rv, int appWidgetId) {
        SharedPreferences settings = context.getSharedPreferences(
                "Settings", Context.MODE_PRIVATE);
        int alpha = Integer.parseInt(settings.getString("WidgetTrans", "255"));

        if (settings.getString("widgetTheme", "dark").equals("dark")) {
            rv.setImageViewResource(R.id.list_title_background_image,
                    R.drawable.widget_title_background);
            rv.setImageViewResource(R.id.wgt_main_ReloadButton,
                    R.drawable.ic_action_refresh);
            rv.setImageViewResource(R.id.wgt_main_MenuButton,
                    R.drawable.ic_action_logo_dark);
            rv.setInt(R.id.list_title_background_image, "setAlpha", alpha);
            rv.setTextColor(R.id.wgt_main_WidgetText, Color.WHITE);
        } else {
            rv.setImageViewResource(R.id.list_title_background_image,
                    R.drawable.widget_title_background_light);
            rv.setImageViewResource(R.id.wgt_main_ReloadButton,
                    R.drawable.ic_action_refresh_light);
            rv.setImageViewResource(R.id.wgt_main_MenuButton,
                    R.drawable.ic_action_logo);
            rv.setInt(R.id.list_title_background_image, "setAlpha", alpha);
            rv.setTextColor(R.id.wgt_main_WidgetText, Color.BLACK);
        }
        // Empty when the widget has no stored selection. For a category or "All" the value is
        // shown. For a feed the looked-up title is shown, which may be null.
        String selectionTitle;
        if (!params.containsKey(appWidgetId))
            selectionTitle = "";
        else if (params.get(appWidgetId).isCategory())
            selectionTitle = params.get(appWidgetId).getValue();
        else
            selectionTitle = params.get(appWidgetId).getFeedTitle();

        rv.setTextViewText(R.id.wgt_main_WidgetText,
                selectionTitle);

        // Only the exact string "false" hides the header. The views are rebuilt from the layout on
        // every render, so any other value keeps the layout's default.
        if (settings.getString("ShowHeader", "true").equals("false")) {
            rv.setInt(R.id.widget_title_layout, "setVisibility", View.GONE);
        }

        Intent syncIntent = new Intent("com.dravonex.sync");
        PendingIntent syncPending = PendingIntent.getBroadcast(context, 0, syncIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.wgt_main_ReloadButton, syncPending);

        Intent deerIntent = new Intent(context, SplashActivity.class);
        PendingIntent deerPending = PendingIntent.getActivity(context, 0, deerIntent, 0);
        rv.setOnClickPendingIntent(R.id.wgt_main_MenuButton, deerPending);
    }

    /**
     * True when the unread count for name differs from the count seen by the last constructCursor
     * on this instance (0 before any). For example, 12 then 13 gives true. A null name always
     * gives false.
     */
    public boolean isReconstructNeeded(String name, boolean cate) {
        boolean reconstructed = false;
        String selection;
        int count;
        if (name != null) {
            selection = ("feedtag=? AND read=?");
            // Here the cate flag picks the column, while constructCursor decides by whether the
            // name looks like a URL.
            if (!cate)
                selection = ("feedname=? AND read=?");
            String[] selectionArgs;
            // "All" overrides either column and counts every unread item.
            if (name.equals("All")) {
                selection = "read=?";
                selectionArgs = new String[]{"false"};
            } else {
                selectionArgs = new String[]{name, "false"};
            }

            count = (int) DatabaseUtils.queryNumEntries(
                    mSQLiteHelper.getReadableDatabase(),
                    "ITEMS", selection, selectionArgs);

            if (count != this.currentCount) {
                reconstructed = true;
            }
        }
        return reconstructed;
    }

    /**
     * Returns null and leaves currentCount alone when name is null. Otherwise the caller owns the
     * returned cursor.
     */
    public Cursor constructCursor(Context context, String name) {
        Cursor c = null;
        String selection;
        SQLiteDatabase db;
        if (name != null) {
            selection = ("feedname=? AND read=?");
            // Names that are not feed URLs are categories
            if (!name.matches(".*(http|https)://.*"))
                selection = ("feedtag=? AND read=?");
            String[] selectionArgs;
            if (name.equals("All")) {
                selection = "read=?";
                selectionArgs = new String[]{"false"};
            } else {
                selectionArgs = new String[]{name, "false"};
            }
            db = mSQLiteHelper.getReadableDatabase();
            c = db.query("ITEMS", null, selection,
                    selectionArgs, null, null,
                    "time DESC");
            // Records the count that isReconstructNeeded compares against.
            this.currentCount = c.getCount();

            // Saves the query so it can be rebuilt later from preferences.
            WidgetHelper.storeCursorParams(context, selection, selectionArgs);
        }
        return c;
    }

    /**
     * Each argument is followed by "<&&&>", so {"Tech","false"} becomes "Tech<&&&>false<&&&>". An
     * argument containing that marker would split wrongly.
     */
    public static void storeCursorParams(Context context, String selection, String[] selectionArgs) {
        String selectionArgString = "";
        for (String selectionArg : selectionArgs) {
            selectionArgString += (selectionArg + "<&&&>");
        }
        SharedPreferences settings = context
                .getSharedPreferences("Settings", Context.MODE_PRIVATE);
        settings.edit().putString("CursorSelection", selection)
                .putString("cursorSelectionArgs", selectionArgString).apply();
    }

    /**
     * Requires a stored selection for appWidgetId, otherwise params.get returns null and this
     * throws NullPointerException. Category and "All" values are returned as they are, and feed
     * URLs map to "All".
     */
    public String getSourceName(Context context, int appWidgetId) {
        String selectionTitle;
        HashMap<Integer, WidgetSelectionParams> params = restoreWidgetSelectionParams(context);
        if (!params.get(appWidgetId).getValue().matches(".*(http|https)://.*"))
            selectionTitle = params.get(appWidgetId).getValue();
        else
            selectionTitle = "All";

        return selectionTitle;
    }

    /**
     * Rebuilds the same query as constructCursor from the stored selection. It has the same
     * precondition as getSourceName, and the caller owns the cursor.
     */
    public Cursor restoreCursor(Context context, int appWidgetId) {
        Cursor c;
        String selection;
        SQLiteDatabase db;
        HashMap<Integer, WidgetSelectionParams> selectionParamsHashMap =
                restoreWidgetSelectionParams(context);

        DebugUtils.e("Tests", selectionParamsHashMap.entrySet().toString());

        if (!selectionParamsHashMap.get(appWidgetId).getValue().matches(".*(http|https)://.*")) {
            selection = ("feedtag=? AND read=?");
        } else {
            selection = ("feedname=? AND read=?");
        }

        String[] selectionArgs;
        if (selectionParamsHashMap.get(appWidgetId).getValue().equals("All")) {
            selection = "read=?";
            selectionArgs = new String[]{"false"};
        } else {
            selectionArgs = new String[]{selectionParamsHashMap.get(appWidgetId).getValue(), "false"};
        }
        db = mSQLiteHelper.getReadableDatabase();
        c = db.query("ITEMS", null, selection, selectionArgs,
                null, null,
                "time DESC");
        DebugUtils.e("TestAmber", c.getCount() + " ");
        return c;
    }

    /**
     * Only the value is stored. The category flag and feed title are derived again in
     * restoreWidgetSelectionParams. Keys missing from params keep their earlier stored values.
     */
    public static void storeWidgetSelectionParams(Context context, HashMap<Integer,
            WidgetSelectionParams> params) {
        SharedPreferences widgetSelectionPref;
        SharedPreferences.Editor editor;
        widgetSelectionPref = context.getSharedPreferences("WidgetSelection",
                Context.MODE_PRIVATE);
        editor = widgetSelectionPref.edit();
        for (Map.Entry<Integer, WidgetSelectionParams> entry : params.entrySet()) {
            editor.putString(entry.getKey().toString(), entry.getValue().getValue());
        }
        editor.apply();
    }

    public static void changeTextColor(RemoteViews updateView, int id, int fontColor, String theme, Context context) {
        // -2 selects the theme's medium body colour instead of a literal colour. Any theme other
        // than "dark" gets the light variant.
        if (fontColor == -2) {
            if (theme.equals("dark"))
                updateView.setTextColor(id,
                        context.getResources().getColor(R.color.body_text_color_medium));
            else
                updateView.setTextColor(id,
                        context.getResources().getColor(R.color.body_text_color_medium_light));
        } else
            updateView.setTextColor(id, fontColor);
    }

    public HashMap<Integer, WidgetSelectionParams> restoreWidgetSelectionParams(Context context) {
        SharedPreferences widgetSelectionPref
                = context.getSharedPreferences("WidgetSelection", Context.MODE_PRIVATE);
        HashMap<Integer, WidgetSelectionParams> restoredSelection = new HashMap<Integer, WidgetSelectionParams>();
        boolean isCategory;
        String feedTitle;
        Cursor c;
        DebugUtils.e("Tests", "keyset " + widgetSelectionPref.getAll().keySet());
        for (Map.Entry<String, ?> entry : widgetSelectionPref.getAll().entrySet()) {
            isCategory = true;
            feedTitle = null;
            // Any value holding an http or https URL counts as a feed, as in constructCursor.
            // Everything else, including "All", counts as a category.
            if (entry.getValue().toString().matches(".*(http|https)://.*")) {
                isCategory = false;
                c = mSQLiteHelper
                        .getReadableDatabase().query("SUBLIST",
                                new String[]{"feedtitle"},
                                "feedname=?",
                                new String[]{entry.getValue().toString()}, null, null, null);
                if (c.moveToFirst())
                    feedTitle = c.getString(0);
                c.close();
            }
            try {
                restoredSelection.put(Integer.parseInt(entry.getKey()),
                        new WidgetSelectionParams(entry.getValue().toString(), feedTitle,
                                isCategory));
            } catch (NumberFormatException e) {
                // A key that is not an integer clears every stored selection, including valid
                // ones, once the edit applies.
                widgetSelectionPref.edit().clear().apply();
            }
        }
        DebugUtils.e("Tests", "restoredSelection " + restoredSelection.keySet());
        return restoredSelection;
    }

    public static void sendBroadcastToWidget(Context context, int currentPosition) {
        Intent intent = new Intent("refreshWidget");
        intent.putExtra("ClickedPosition", currentPosition);
        // A null context sends nothing.
        if (context != null) {
            context.sendBroadcast(intent);
            context.sendBroadcast(new Intent("reader.notification.com.dravonex.changeItem"));
            context.sendBroadcast(new Intent("com.dravonex.deerreader.refreshdashcursor"));
        }
    }
}
