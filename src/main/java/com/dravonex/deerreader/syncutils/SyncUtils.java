/*
 * Reads the "AccountType" setting once at construction to pick one BaseSync backend, then forwards
 * each reader operation (sync, read and unread marks, starring, folder and subscription changes)
 * to that backend. An unrecognised account type leaves the backend null, and the guarded methods
 * then do nothing. The stored "AuthKey" is cached in the constructor and passed to backend calls,
 * except in unsubscribeFeed, which rereads it. A static flag, shared by every instance, reports
 * whether a sync is running, and sync sets it before starting a SyncTask.
 */
package com.dravonex.deerreader.syncutils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dravonex.deerreader.AmberApplication;
import com.dravonex.deerreader.fragments.AddSubFragment;

import java.io.IOException;

import org.json.JSONException;

/**
 * The class in charge of dispatching the sync method. This is merely a wrapper.
 */
public class SyncUtils {
    private Context mContext;
    private BaseSync mBaseSync;
    private AmberApplication mApplication;
    /**
     * Static, so every SyncUtils instance and any caller of isSyncing sees the same value.
     */
    private static boolean mIsSyncing;
    private String mAuthKey;

    public SyncUtils(Context context, AmberApplication application) {
        mContext = context;
        mApplication = application;
        // Read once, with an empty-string default, so a key saved after this object is built is
        // not seen by the methods that use this field.
        mAuthKey = mContext.getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("AuthKey", "");

        // Defaults to "Feedly" when unset, so a missing setting picks the Feedly backend; matching
        // is exact and case-sensitive.
        String accountType = context.getSharedPreferences("Settings", Context.MODE_PRIVATE)
                .getString("AccountType", "Feedly");

        if (accountType.equals("Feedbin")) {
            mBaseSync = new FeedbinSync(context, application);
        } else if (accountType.equals("FeedHQ")) {
            mBaseSync = new FeedHQSync(context, application);
        } else if (accountType.equals("Feedly")) {
            mBaseSync = new FeedlySyncUtils(context, application);
        } else if (accountType.equals("BazQux")) {
            // BazQux and InoReader share OpenReaderSync and differ only in the base URL passed
            // here.
            mBaseSync = new OpenReaderSync(context, "https://bazqux.com", application);
        } else if (accountType.equals("Feedja")) {
            mBaseSync = new FeedjaSync(context, application);
        } else if (accountType.equals("InoReader")) {
            mBaseSync = new OpenReaderSync(context, "https://www.inoreader.com", application);
        } else if (accountType.equals("TheOldReader")) {
            mBaseSync = new TheOldReaderSync(context, application);
        }
    }

    /**
     * Does nothing when no backend was chosen; the flag is set before the task starts, so
     * isSyncing already returns true while it runs.
     */
    public void sync() {
        if (mBaseSync != null) {
            setSyncState(true);
            SyncTask syncTask = new SyncTask(mContext, mBaseSync);
            syncTask.execute();
        }
    }

    /**
     * A JSONException from the backend is printed and swallowed, while IOException and
     * ClassNotFoundException reach the caller.
     */
    public void markAllAsRead(SyncBatch syncBatch)
            throws IOException, ClassNotFoundException {
        if (mBaseSync != null) {
            try {
                mBaseSync.markMultipleItemAsRead(syncBatch);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void postStarItem() throws IOException, ClassNotFoundException {
        mBaseSync.postStarredItem(mAuthKey);
    }

    public void removeFolder(String foldername, String src, SQLiteDatabase base)
            throws IOException {

        if (mBaseSync != null)
            mBaseSync.removeFolder(mAuthKey, foldername, src);

    }

    public void unsubscribeFeed(String feed) throws IOException {
        if (mBaseSync != null) {
            // Rereads the key from preferences at call time instead of using the cached mAuthKey.
            mBaseSync.unsubscribeFeed(
                    mContext.getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("AuthKey", ""), feed);
        }
    }

    public void postReadItems(String source, String id) throws IOException {
        if (mBaseSync != null) {
            // No auth key is passed here; source and id go straight to the backend.
            mBaseSync.markItemAsRead(source, id);
        }
    }

    public void addSubscription(final String keyword, final String title,
                                final AddSubFragment.addSubCallback callback) {

        // Issue the request in a new thread in case the UI thread gets blocked durining the
        // request issuing and getting.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mBaseSync != null) {
                    // Subscribes first, then refreshes the subscription list and fetches items for
                    // the new keyword; an IOException in the refresh skips the item fetch, but the
                    // subscribe call has already run.
                    mBaseSync.subscribeFeed(mAuthKey, keyword, title, callback);
                    try {
                        mBaseSync.getSubscriptions(mAuthKey);
                        mBaseSync.getSingleFeedItems(mAuthKey, keyword);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }).start();
    }

    public void postAddFolder(String foldername, String str, SQLiteDatabase base)
            throws IOException {
        if (mBaseSync != null) {
            mBaseSync.addFolder(mAuthKey, foldername, str);
        }
    }

    public void markAsUnread(final String feedid, final String itemid) {
        // Runs on a new thread, so the caller returns at once and any IOException or JSONException
        // is only printed, never reported back.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mBaseSync != null) {
                    try {
                        mBaseSync.postUnread(mAuthKey, feedid, itemid);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    //Checking for WiFi Connection
    public static boolean checkWifiConnection(Context context) {
        // Asks specifically for the Wi-Fi network, so true means a Wi-Fi link is connected, not
        // merely that any network is available.
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        return netInfo.isConnected();
    }

    public static boolean isSyncing() {
        return mIsSyncing;
    }

    public static void setSyncState(boolean isSyncing) {
        mIsSyncing = isSyncing;
    }
}
