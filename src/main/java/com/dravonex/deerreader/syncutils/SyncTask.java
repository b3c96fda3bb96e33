/*
 * Runs one full sync on a background thread. doSync pushes local star, unstar and read changes,
 * then pulls subscriptions, articles, feed info and starred items, showing a progress notification
 * between steps. It returns the article count, or -1 on failure. postSync then, on the same
 * thread, broadcasts refresh intents, calls the optional callback, and reports the result by
 * broadcast when the app is in the foreground or by notification otherwise. A positive count also
 * starts image prefetching.
 */
package com.dravonex.deerreader.syncutils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dravonex.deerreader.AmberApplication;
import com.dravonex.deerreader.R;
import com.dravonex.deerreader.services.ImagePrefetchService;
import com.dravonex.deerreader.utils.NotificationBuilder;
import com.dravonex.deerreader.utils.UserProfile;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

/**
 * Executing sync routines on background thread.
 */
public class SyncTask {
    private BaseSync mSync;
    private NotificationManager mNotiManager;
    private NotificationBuilder mNotificationBuilder;
    private Context context;
    private ExecutorService executor;
    private SyncTaskCallback mCallback;

    /**
     * Called from the background thread, after the refresh broadcasts and before the result is
     * reported.
     */
    public interface SyncTaskCallback {
        public void onSyncCompleted();
    }

    public SyncTask(Context context, BaseSync sync) {
        mSync = sync;
        this.context = context;
        mNotiManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each SyncTask owns its own single-thread executor, shut down once its sync is queued. Two
        // tasks can therefore run at the same time.
        executor = Executors.newSingleThreadExecutor();
        mNotificationBuilder = new NotificationBuilder(context);
    }

    public void execute() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                int ret = doSync();
                postSync(ret);
            }
        });
        // Work already queued still runs after shutdown, but any further execute on this SyncTask
        // is rejected, so each instance syncs once.
        executor.shutdown();
    }

    public void execute(SyncTaskCallback callback) {
        mCallback = callback;
        execute();
    }

    private void postSync(int result) {
        context.sendBroadcast(new Intent("com.dravonex.deerreader.refreshdashcursor"));
        context.sendBroadcast(new Intent("com.dravonex.resetNotification"));
        Intent intent = new Intent("syncFinished");
        if (mCallback != null) mCallback.onSyncCompleted();
        if (AmberApplication.isAppForeground()) {
            /**
             * Quick result status:
             * 1) -1          - Sync finished with error
             * 2) 0           - Sync has no new articles
             * 3) positive nt - Sync has nt articles
             */
            intent.putExtra("SyncResult", result);
            context.sendBroadcast(intent);
        } else if (UserProfile.isNotificationUsed(context)) {
            // A result of zero or more builds a notification with zero counts, and a failure
            // builds one with the failure message. Both use id 105, so a later one replaces an
            // earlier one.
            if (result >= 0) {
                Notification notification = new NotificationBuilder(context).buildNotificationForNotify(
                        0, 0, 0);
                mNotiManager.notify(105, notification);
            } else {
                Notification notification = new NotificationBuilder(context).buildSyncNotification(
                        context.getString(R.string.sync_failed));
                mNotiManager.notify(105, notification);
            }
        }
        if (result > 0) startDownloadImageProcess();
    }

    private void startDownloadImageProcess() {
        Intent intent = new Intent(context, ImagePrefetchService.class);
        context.startService(intent);
    }

    private void sendNotification(int textRes) {
        Notification notification = mNotificationBuilder.buildSyncNotification(
                context.getString(textRes));
        mSync.displayNotification(notification, context.getString(textRes));
    }

    private int doSync() {
        SharedPreferences settings = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        // Loaded before any network call, so the read marks sent are the ones stored when the sync
        // began.
        SyncBatch syncBatch = SyncBatch.getInstance(settings);
        try {
            String sessionId = settings.getString("AuthKey", "");
            //Sync Starred items
            sendNotification(R.string.sync_upread_feedly);
            mSync.postStarredItem(sessionId);
            mSync.postUnstarred(sessionId);
            //Sync Read mark
            mSync.markMultipleItemAsRead(syncBatch);
            sendNotification(R.string.sync_sublist);
            mSync.getSubscriptions(sessionId);
            sendNotification(R.string.sync_doget);
            int result = mSync.getArticles(sessionId);
            mSync.updateFeedInfo(context);
            //Sync Starred items
            mSync.getStarredItems(sessionId);
            // Reached only after every step succeeded: the stored batch is reloaded, emptied and
            // written back, and LastSync is stamped. On failure both are left as they were, so
            // pending read marks are sent again on the next sync.
            SyncBatch.getInstance(settings).clearBatch().storeBatch(settings);
            settings.edit().putString("LastSync", String.valueOf(
                    System.currentTimeMillis())).apply();
            return result;
        } catch (IOException e) {
            return -1;
        } catch (JSONException e) {
            e.printStackTrace();
            return -1;
        } catch (IllegalStateException i) {
            return -1;
        } finally {
            // Runs on success and on every failure, including exceptions not caught here, so the
            // syncing flag set by SyncEngine is cleared each time.
            SyncEngine.setSyncState(false);
        }
    }
}
