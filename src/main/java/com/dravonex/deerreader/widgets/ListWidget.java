/*
 * Provider for the list widget, turning broadcasts into widget updates, activity launches and sync
 * requests. onReceive handles four custom actions and then passes every intent to
 * AppWidgetProvider, which dispatches the standard widget broadcasts to onUpdate, onDeleted and
 * onEnabled. Per-widget selections sit in the params map, restored from storage through
 * WidgetHelper and written back after deletions. Row content comes from the collection service
 * through notifyAppWidgetViewDataChanged, while the header views are rebuilt with
 * WidgetHelper.updateListRemoteViews.
 */
package com.dravonex.deerreader.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.dravonex.deerreader.AmberApplication;
import com.dravonex.deerreader.R;
import com.dravonex.deerreader.lazy.LazyActivity;
import com.dravonex.deerreader.services.SyncService;
import com.dravonex.deerreader.utils.DebugUtils;

import java.util.HashMap;

public class ListWidget extends AppWidgetProvider {
    private WidgetHelper mWidgetHelper;
    /**
     * An empty map is taken to mean not yet loaded, so an empty store is read again on each
     * onUpdate or onDeleted.
     */
    private HashMap<Integer, WidgetSelectionParams> params = new HashMap<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Created lazily because a Context is first available in these callbacks.
        if (mWidgetHelper == null) {
            mWidgetHelper = new WidgetHelper(context);
        }
        Intent newIntent = null;
        AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
        // Every placed instance of this provider; the refresh and theme actions act on all of
        // them.
        int[] ids = mAppWidgetManager.getAppWidgetIds(new ComponentName(context, ListWidget.class));
        if (intent.getAction().equals("refreshWidget")) {
            Log.d(ListWidget.class.getSimpleName(), "Received refreshWidget");
            for (int id : ids) {
                // Makes each widget's list factory run onDataSetChanged and rebuild its rows.
                mAppWidgetManager.notifyAppWidgetViewDataChanged(id, R.id.wgt_main_SourcesThisWidgetShows);
            }
        } else if (intent.getAction().equals("ListWidgetClick")) {
            // A missing extra gives widget id 0 and position 0.
            int appWidgetId = intent.getIntExtra("AppWidgetId", 0);
            // The widget's restored cursor is placed in the application-wide slot before the
            // activity starts.
            AmberApplication.setCurrentLoadedCursor(mWidgetHelper.restoreCursor(context, appWidgetId));
            int pos = intent.getIntExtra("position", 0);
            newIntent = new Intent(context, LazyActivity.class);
            newIntent.putExtra("SelectedPosition", pos);
            newIntent.putExtra("FromWidget", true);
            newIntent.putExtra("AppWidgetId", appWidgetId);
            newIntent.putExtra("LabelName", mWidgetHelper.getSourceName(context, appWidgetId));
            // NEW_TASK is needed to start an activity from a receiver context, and CLEAR_TASK
            // clears the task's existing activities first.
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(newIntent);
        } else if (intent.getAction().equals("com.dravonex.sync")) {
            newIntent = new Intent(context, SyncService.class);
            // The WidgetSync extra tells SyncService the request came from the widget.
            newIntent.putExtra("WidgetSync", true);
            context.startService(newIntent);
        } else if (intent.getAction().equals("widgetThemeChange")) {
            // A fresh receiver has no params yet, and without them every header title is cleared.
            params = mWidgetHelper.restoreWidgetSelectionParams(context);
            for (int id : ids) {
                RemoteViews rv = WidgetHelper.updateListRemoteViews(context, params, id);
                mAppWidgetManager.updateAppWidget(id, rv);
            }
        }
        // Runs after the custom handling so standard widget broadcasts still reach onUpdate,
        // onDeleted and onEnabled.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (mWidgetHelper == null) {
            mWidgetHelper = new WidgetHelper(context);
        }

        // Restores params only when the map is empty, reusing any already loaded by this instance.
        if (params.size() == 0) {
            params = mWidgetHelper.restoreWidgetSelectionParams(context);
        }
        for (int appWidgetId : appWidgetIds) {
            // Each widget id gets its own RemoteViews built from its stored selection.
            RemoteViews rv = WidgetHelper.updateListRemoteViews(context, params, appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, rv);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Load the stored selections so the remaining widgets keep theirs
        if (params.size() == 0) {
            if (mWidgetHelper == null) {
                mWidgetHelper = new WidgetHelper(context);
            }
            params = mWidgetHelper.restoreWidgetSelectionParams(context);
        }
        for (int appWidgetId : appWidgetIds) {
            DebugUtils.e("TestAmber", "Delete : " + appWidgetId);
            // Removing the deleted ids and then storing the map persists the reduced set.
            params.remove(appWidgetId);
        }
        WidgetHelper.storeWidgetSelectionParams(context, params);
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // Enables this provider's component when the first instance is added; DONT_KILL_APP keeps
        // the app process running through the change.
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(new ComponentName(context, ListWidget.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }
}
