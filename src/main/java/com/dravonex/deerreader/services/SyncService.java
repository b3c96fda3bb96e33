package com.dravonex.deerreader.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dravonex.deerreader.AmberApplication;
import com.dravonex.deerreader.syncutils.SyncEngine;
import com.dravonex.deerreader.syncutils.SyncTask;

/**
 * Syncs without a screen: AlarmBuilder's alarm and the list widget's sync button start it. The
 * engine is built here, on the main thread, and the service stops once the sync reports back.
 */
public class SyncService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        SyncEngine syncEngine = new SyncEngine(this, (AmberApplication) getApplication());
        syncEngine.sync(new SyncTask.SyncTaskCallback() {
            @Override
            public void onSyncCompleted() {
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
