/*
 * App widget provider for the flipping article widget. onReceive handles custom broadcasts: next
 * and prev re-render the widget and step its view_flipper, and refreshWidget asks every instance
 * to reload its collection. A click publishes the widget's restored cursor through
 * AmberApplication and opens LazyActivity at the tapped position. Per-widget selection parameters
 * live in params, restored from storage on the first onUpdate and written back from onDeleted.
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
import com.dravonex.deerreader.utils.DebugUtils;

import java.util.HashMap;

public class BaseWidget extends AppWidgetProvider {

    /**
     * Maps app widget id to its selection. It starts empty and is replaced wholesale by the
     * restored map in onUpdate.
     */
    private HashMap<Integer, WidgetSelectionParams> params
            = new HashMap<Integer, WidgetSelectionParams>();

    private WidgetHelper mWidgetHelper;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Created from the first callback's context and kept for later callbacks on this instance.
        if (mWidgetHelper == null) {
            mWidgetHelper = new WidgetHelper(context);
        }

        DebugUtils.d("BaseWidget", intent.getAction());

        // Next article.
        if (intent.getAction().equals("com.dravonex.deerreader.next.base")) {
            // Falls back to 0 when the broadcast carries no AppWidgetId extra.
            int id = intent.getIntExtra("AppWidgetId", 0);

            // way 1 steps forward; markAsRead false means only the flipper moves and no data
            // reload is requested.
            changeItem(context, false, 1, id);

            // Previous article.
        } else if (intent.getAction().equals("com.dravonex.deerreader.prev.base")) {
            int id = intent.getIntExtra("AppWidgetId", 0);

            // Any way other than 1 steps back; 2 is passed here.
            changeItem(context, false, 2, id);

            // Refresh on receiving new news.
        } else if (intent.getAction().equals("refreshWidget")) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // Notifies the ids of every BaseWidget instance at once, so each one's collection
            // factory runs onDataSetChanged.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetManager.getAppWidgetIds(
                    new ComponentName(context.getApplicationContext(),
                            BaseWidget.class)), R.id.view_flipper);

            // Jump to reader pane.
        } else if (intent.getAction().equals("com.dravonex.deerreader.click.base")) {
            int id = intent.getIntExtra("AppWidgetId", 0);

            AmberApplication.setCurrentLoadedCursor(mWidgetHelper.restoreCursor(context, id));

            Intent acIntent = new Intent(context, LazyActivity.class);
            // NEW_TASK is required to start an activity from a receiver context, and CLEAR_TASK
            // replaces any existing task with the reader.
            acIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // position is the extra put into each row's fill-in intent by
            // BaseWidgetFactory.buildUpdate; 0 if absent.
            acIntent.putExtra("SelectedPosition",
                    intent.getIntExtra("position", 0));
            acIntent.putExtra("AppWidgetId", id);
            acIntent.putExtra("FromWidget", true);
            acIntent.putExtra("LabelName",
                    mWidgetHelper.getSourceName(context, id));
            context.startActivity(acIntent);
        }
        // Passing every broadcast to AppWidgetProvider lets the standard update, delete and enable
        // broadcasts reach onUpdate, onDeleted and onEnabled.
        super.onReceive(context, intent);

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {

        if (mWidgetHelper == null) {
            mWidgetHelper = new WidgetHelper(context);
        }

        // Restores only while the map is empty; afterwards this instance keeps its in-memory copy.
        if (params.size() == 0) {
            // Restore parameters.
            params = mWidgetHelper.restoreWidgetSelectionParams(context);
        }

        for (int id : appWidgetIds) {
            // Every requested id gets a complete RemoteViews that replaces its current layout.
            RemoteViews rv = WidgetHelper.renderBaseWidget(context, params, id);

            // Update the widget.
            appWidgetManager.updateAppWidget(id, rv);
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }


    /**
     * Renders widgetId's view, moves the flipper one step and pushes that view to widgetId.
     */
    private void changeItem(Context context, boolean markAsRead, int way, int widgetId) {
        // next
        if (way == 1) {

            // A full render is needed because updateAppWidget replaces the widget's views.
            // showNext is recorded as an action that the host applies after them.
            RemoteViews rv = WidgetHelper.renderBaseWidget(context, params, widgetId);
            rv.showNext(R.id.view_flipper);

            AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(context);
            // ids is used only when markAsRead asks all BaseWidget instances to reload.
            int[] ids = mAppWidgetManager.getAppWidgetIds(
                    new ComponentName(context.getApplicationContext(),
                            BaseWidget.class));
            mAppWidgetManager.updateAppWidget(widgetId, rv);

            if (markAsRead) {
                mAppWidgetManager.notifyAppWidgetViewDataChanged(ids, R.id.view_flipper);
            }
        }
        // prev
        else {

            // Same sequence as the next branch but with showPrevious; way 2 from onReceive lands
            // here.
            RemoteViews rv = WidgetHelper.renderBaseWidget(context, params, widgetId);
            rv.showPrevious(R.id.view_flipper);

            AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(context);
            int[] ids = mAppWidgetManager.getAppWidgetIds(
                    new ComponentName(context.getApplicationContext(),
                            BaseWidget.class));
            mAppWidgetManager.updateAppWidget(widgetId, rv);

            if (markAsRead) {
                mAppWidgetManager.notifyAppWidgetViewDataChanged(ids, R.id.view_flipper);
            }
        }
    }

    /**
     * Drops the selection parameters of the deleted widgets and stores the rest.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Removing an id that is not in the map does nothing.
        for (int id : appWidgetIds) {
            params.remove(id);
        }
        // store the data.
        WidgetHelper.storeWidgetSelectionParams(context, params);

        // Lets AppWidgetProvider finish its own delete handling after the map has been saved.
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
                        BaseWidget.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);

    }

}
