/*
 * Picks one BaseSync implementation from the "AccountType" setting and forwards sync,
 * subscription, folder, star and read-state calls to it. sync() sets the shared static syncing
 * flag and starts a SyncTask, whose doSync clears the flag when it ends, so isSyncing reports
 * whether a started sync is still running. The auth key is read once per engine from the
 * "Settings" preferences. The static helpers check for a Wi-Fi connection and enforce a 15-minute
 * gap between syncs.
 */
package com.dravonex.deerreader.syncutils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dravonex.deerreader.AmberApplication;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

public class SyncEngine {
    private final BaseSync mBaseSync;
    private Context mContext;
    /**
     * Read once at construction, so a later change to the stored AuthKey is seen only by
     * unsubscribeFeed, which reads it again.
     */
    private String mAuthKey;

    /**
     * Static, so all engines share one syncing state.
     */
    private static boolean sIsSyncing;

    public SyncEngine(Context context, AmberApplication application) {
        mContext = context;
        mAuthKey = mContext.getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("AuthKey", "");
        String accountType = context.getSharedPreferences("Settings",
                0).getString("AccountType", "Feedly");
        // Any value that matches none of these strings, including the default, gets the last
        // branch.
        if (accountType.equals("Feedbin")) {
            mBaseSync = new FeedbinSync(context, application);
        } else if (accountType.equals("FeedHQ")) {
            mBaseSync = new FeedHQSync(context, application);
        } else if (accountType.equals("BazQux")) {
            mBaseSync = new OpenReaderSync(context, "https://bazqux.com", application);
        } else if (accountType.equals("Feedja")) {
            mBaseSync = new FeedjaSync(context, application);
        } else if (accountType.equals("InoReader")) {
            mBaseSync = new OpenReaderSync(context, "https://www.inoreader.com", application);
        } else if (accountType.equals("TheOldReader")) {
            mBaseSync = new TheOldReaderSync(context, application);
        } else {
            mBaseSync = new FeedlySync(context, application);
        }
    }

    public void sync() {
        // The flag is set before the task is queued, so isSyncing turns true at once rather than
        // when the background work begins.
        setSyncState(true);
        SyncTask syncTask = new SyncTask(mContext, mBaseSync);
        syncTask.execute();
    }

    public void sync(SyncTask.SyncTaskCallback callback) {
        setSyncState(true);
        SyncTask syncTask = new SyncTask(mContext, mBaseSync);
        syncTask.execute(callback);
    }

    /**
     * JSON errors reach the caller as IOExceptions, as IO and class errors do.
     */
    public void markAllAsRead(SyncBatch syncBatch) throws IOException, ClassNotFoundException {
        if (mBaseSync != null) {
            try {
                mBaseSync.markMultipleItemAsRead(syncBatch);
            } catch (JSONException e) {
                e.printStackTrace();
                throw new IOException(e);
            }
        }
    }

    public void postStarItem() throws IOException, ClassNotFoundException {
        mBaseSync.postStarredItem(mAuthKey);
    }

    public String removeFolder(String foldername, String src) throws IOException {
        return "";
    }

    public void unsubscribeFeed(String feed) throws IOException {
        mBaseSync.unsubscribeFeed(mContext.getSharedPreferences(
                "Settings", Context.MODE_PRIVATE).getString("AuthKey", ""), feed);
    }

    public void postReadItems(String source, String id) throws IOException {
        mBaseSync.markItemAsRead(source, id);
    }

    public int addSubscription(String keyword, String title) {
        return mBaseSync.subscribeFeed(mAuthKey, keyword, title);
    }

    public String postAddFolder(String foldername, String src) throws IOException {
        return mBaseSync.addFolder(mAuthKey, foldername, src);
    }

    /**
     * Posts on a new thread and returns at once. IO and JSON errors are only printed, so the
     * caller never learns of a failure.
     */
    public void markAsUnread(final String feedid, final String itemid) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mBaseSync.postUnread(mAuthKey, feedid, itemid);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public ArrayList<FeedInfo> searchFeed(String keyword) throws IOException {
        return mBaseSync.searchFeeds(keyword);
    }

    /**
     * True only when the Wi-Fi network is connected, whatever other networks are up. A device
     * without Wi-Fi has none.
     */
    public static boolean checkWifiConnection(Context context) {
        ConnectivityManager connManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifiInfo != null && wifiInfo.isConnected();
    }

    public static boolean isSyncing() {
        return sIsSyncing;
    }

    public static void setSyncState(boolean isSyncing) {
        sIsSyncing = isSyncing;
    }

    /**
     * Returns whether a sync may run now. When it may and an earlier sync exists, it stamps the
     * current time, so the next call within 15 minutes gets false. Example: last = 1,000,000 and
     * now = 1,900,001 give a gap of 900,001 ms, which is above 900,000, so it returns true and
     * stores 1900001.
     */
    public static boolean checkLastSyncTime(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        long last = Long.parseLong(sharedPreferences.getString("LastSync", "0"));
        // Zero, also the default when LastSync was never written, means no sync has happened, so
        // this returns true without writing a time.
        if (last == 0) {
            return true;
        } else {
            // Allow a new sync only when the last one is older than 15 minutes
            if (System.currentTimeMillis() - last > 900000L) {
                sharedPreferences.edit().putString("LastSync", String
                        .valueOf(System.currentTimeMillis())).apply();
                return true;
            } else {
                return false;
            }
        }
    }
}
