/*
 * App widget provider for the image article widget. It works like BaseWidget but has only a next
 * action and uses view_flipper2. onReceive steps the flipper on "next". On "click" it publishes
 * the widget's restored cursor and opens LazyActivity at the tapped position, and on
 * "refreshWidget" it asks each ImageWidget instance to reload its collection. Selection parameters
 * are held in params, restored from storage on the first onUpdate and saved again when widgets are
 * deleted.
 */
package com.dravonex.deerreader.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.RemoteViews;

import com.dravonex.deerreader.AmberApplication;
import com.dravonex.deerreader.R;
import com.dravonex.deerreader.lazy.LazyActivity;

import java.util.HashMap;

public class ImageWidget extends AppWidgetProvider {

    private HashMap<Integer, WidgetSelectionParams> params
            = new HashMap<Integer, WidgetSelectionParams>();

    /**
     * Built from the first callback's context and reused for later broadcasts on this instance.
     */
    private WidgetHelper mWidgetHelper;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (mWidgetHelper == null) {
            mWidgetHelper = new WidgetHelper(context);
        }

        String action = intent.getAction();

        if (action.equals("com.dravonex.deerreader.next")) {
            // 0 when the broadcast has no AppWidgetId extra.
            int id = intent.getIntExtra("AppWidgetId", 0);
            // markAsRead false: only the flipper moves, with no data reload.
            nextItem(context, false, id);

        } else if (action.equals("com.dravonex.deerreader.click")) {
            int id = intent.getIntExtra("AppWidgetId", 0);

            // The cursor is published before LazyActivity starts, alongside the SelectedPosition
            // taken from the same intent.
            AmberApplication.setCurrentLoadedCursor(mWidgetHelper.restoreCursor(context, id));

            int position = intent.getIntExtra("position", 0);

            Intent startIntent = new Intent(context, LazyActivity.class);
            startIntent.putExtra("SelectedPosition", position);
            startIntent.putExtra("FromWidget", true);
            startIntent.putExtra("AppWidgetId", id);
            startIntent.putExtra("LabelName",
                    mWidgetHelper.getSourceName(context, id));
            // NEW_TASK is required when starting from a receiver context, and CLEAR_TASK replaces
            // any existing task.
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(startIntent);
        } else if (action.equals("refreshWidget")) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context,
                    ImageWidget.class));
            // Notifies one id per call; every ImageWidget instance gets its collection reloaded.
            for (int widgetId : ids) {
                appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.view_flipper2);
            }
        }
        // Lets AppWidgetProvider route the standard update, delete and enable broadcasts to the
        // overrides below.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {

        if (mWidgetHelper == null) {
            mWidgetHelper = new WidgetHelper(context);
        }

        // Restored only while the map is empty; after that the in-memory copy is used.
        if (params.size() == 0) {
            // Restore parameters.
            params = mWidgetHelper.restoreWidgetSelectionParams(context);
        }

        for (int id : appWidgetIds) {
            RemoteViews rv = WidgetHelper.renderImageWidget(context, params, id);

            appWidgetManager.updateAppWidget(id, rv);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    private void nextItem(Context context, boolean markAsRead, int appWidgetId) {

        // Moves the flipper on the widget's rendered views, which keep its list and click
        // templates when the host applies them.
        RemoteViews rv = WidgetHelper.renderImageWidget(context, params, appWidgetId);
        // showNext is recorded on the freshly rendered views and takes effect when the host
        // applies them, advancing one item.
        rv.showNext(R.id.view_flipper2);

        AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(context);
        // updateAppWidget replaces this widget's views with the new rendering.
        mAppWidgetManager.updateAppWidget(appWidgetId, rv);
        if (markAsRead) {
            mAppWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.view_flipper2);
        }

    }

    /**
     * Drops the selection parameters of the deleted widgets and stores the rest.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Ids not present in the map are ignored by remove.
        for (int id : appWidgetIds) {
            params.remove(id);
        }
        // store the data.
        WidgetHelper.storeWidgetSelectionParams(context, params);
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * Enables the widget component.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        PackageManager pm = context.getPackageManager();
        // DONT_KILL_APP keeps the running process alive while the component state changes.
        pm.setComponentEnabledSetting(new ComponentName(context,
                        ImageWidget.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

}
