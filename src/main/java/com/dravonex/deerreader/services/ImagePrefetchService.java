/*
 * Runs a one-off image download as a started service. Each start builds a DownloadImageProcess and
 * executes it when full preloading is on or Wi-Fi is connected. The service stops itself when the
 * task finishes, or straight away when the task was not launched. A "cancelPrefetch" broadcast
 * received while the service lives cancels the current task.
 */
package com.dravonex.deerreader.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.dravonex.deerreader.AmberApplication;
import com.dravonex.deerreader.syncutils.SyncEngine;
import com.dravonex.deerreader.utils.DownloadImageProcess;
import com.dravonex.deerreader.utils.UserProfile;

public class ImagePrefetchService extends Service {

    private DownloadImageProcess mDownloadProcess;

    private PrefetchCancelReceiver mReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        mReceiver = new PrefetchCancelReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dravonex.deerreader.cancelPrefetch");
        registerReceiver(mReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    /**
     * Stopping waits for a started download to end, so that the cancel receiver, which onDestroy
     * unregisters, can still reach it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!predownloadImage()) {
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns whether the task was launched. The new task replaces any earlier one in
     * mDownloadProcess, which the cancel receiver acts on, even when it is not executed. Without
     * full preloading, a download runs only on Wi-Fi.
     */
    private boolean predownloadImage() {
        boolean fullDownload = UserProfile.shouldPreloadImage(this);
        mDownloadProcess = new DownloadImageProcess(this, (AmberApplication) getApplication(),
                fullDownload) {
            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                // Runs after the base post-execute work, and its onDestroy unregisters the cancel
                // receiver.
                stopSelf();
            }
        };
        if (fullDownload || SyncEngine.checkWifiConnection(this)) {
            mDownloadProcess.execute();
            return true;
        }
        return false;
    }

    private class PrefetchCancelReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            mDownloadProcess.cancel();
        }
    }
}
