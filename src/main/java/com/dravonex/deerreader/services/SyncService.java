package com.dravonex.deerreader.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.dravonex.deerreader.AmberApplication;
import com.dravonex.deerreader.syncutils.SyncEngine;
import com.dravonex.deerreader.syncutils.SyncTask;

/**
 * Syncs without a screen: AlarmBuilder's alarm and the list widget's sync button start it. The
 * engine is built here, on the main thread, and the service stops once the sync reports back.
 * With "WifiAutoSync" on, a scheduled sync runs only on Wi-Fi; the widget's sync always runs and
 * then tells the widgets to refresh.
 */
public class SyncService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final boolean widgetSync = intent.getBooleanExtra("WidgetSync", false);
        if (!widgetSync && getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("WifiAutoSync", "false")
                .equals("true") && !SyncEngine.checkWifiConnection(this)) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        SyncEngine syncEngine = new SyncEngine(this, (AmberApplication) getApplication());
        syncEngine.sync(new SyncTask.SyncTaskCallback() {
            @Override
            public void onSyncCompleted() {
                if (widgetSync) {
                    sendBroadcast(new Intent("refreshWidget"));
                }
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
