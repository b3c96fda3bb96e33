/*
 * Shared base for the sync back ends: it builds one OkHttp client with fixed timeouts, captures
 * the stored auth key once at construction, and declares the server operations each back end
 * implements. Subclasses reach the client, context and key through the getters. updateFeedInfo
 * copies the current feed titles and categories from the subscription table into stored items and
 * tells listeners to refresh. displayNotification sends sync status either to in-app receivers or
 * to the system notification bar.
 */
package com.dravonex.deerreader.syncutils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dravonex.deerreader.AmberApplication;
import com.dravonex.deerreader.database.SQLiteHelper;
import com.dravonex.deerreader.utils.UserProfile;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public abstract class BaseSync {

    private Context mContext;
    private NotificationManager mNotiManager;
    private OkHttpClient mOkHttpClient;
    public static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");
    private String mAuthKey;

    protected BaseSync(Context context) {
        mContext = context;
        mNotiManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        mOkHttpClient = new OkHttpClient();
        // Connecting gives up after 5 seconds and each write or read after 15, so a stalled server
        // fails the call with an IOException instead of holding up the sync.
        mOkHttpClient.setConnectTimeout(5, TimeUnit.SECONDS);
        mOkHttpClient.setWriteTimeout(15, TimeUnit.SECONDS);
        mOkHttpClient.setReadTimeout(15, TimeUnit.SECONDS);
        mOkHttpClient.setFollowSslRedirects(true);
        //Get auth key
        SharedPreferences settings = UserProfile.getSharedPreferences(context);
        // Read once here, so a key stored after this object is built is not seen by getAuthKey; an
        // absent key yields the empty string.
        mAuthKey = settings.getString("AuthKey", "");
    }

    public Context getContext() {
        return mContext;
    }

    public OkHttpClient getClient() {
        return mOkHttpClient;
    }

    public String getAuthKey() {
        return mAuthKey;
    }

    // Every time run synchronization with remote server, the title and tag information must be
    // updated to represent the latest change.
    public void updateFeedInfo(Context context) {
        SQLiteHelper dbHelper = SQLiteHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The loop reads columns by position: index 0 is feedname, 1 is feedtitle and 2 is cate.
        Cursor c = db.query("SUBLIST", new String[]{"feedname", "feedtitle", "cate"},
                null, null, null, null, null);
        ContentValues cv;
        while (c.moveToNext()) {
            cv = new ContentValues();
            cv.put("feedtitle", c.getString(1));
            cv.put("feedtag", c.getString(2));
            // The extra condition limits writes to rows that differ, so a feed renamed from A to B
            // rewrites only its items whose title or tag is not yet current.
            db.update("ITEMS", cv, "feedname=? AND (feedtitle <> ? OR feedtag <> ?)",
                    new String[]{c.getString(0), cv.getAsString("feedtitle"), cv.getAsString("feedtag")});
        }
        c.close();
        // Sent after the cursor is done, so receivers see every updated row.
        context.sendBroadcast(new Intent("Refresh on sync"));
    }

    public void displayNotification(Notification noti, String message) {
        // In the foreground the message goes to in-app receivers as the SyncInfo extra and the
        // Notification is unused; in the background it is shown only if notifications are enabled,
        // otherwise nothing happens.
        if (AmberApplication.isAppForeground()) {
            Intent info = new Intent("com.dravonex.deerreader.syncinfo");
            info.putExtra("SyncInfo", message);
            mContext.sendBroadcast(info);
        } else if (UserProfile.isNotificationUsed(mContext)) {
            // The fixed id 105 makes each new sync notification replace the previous one rather
            // than stack.
            mNotiManager.notify(105, noti);
        }
    }

    //Abstract methods for syncing
    public abstract ArrayList<FeedInfo> searchFeeds(String keyword) throws IOException;

    public abstract int subscribeFeed(String sessionId, String feedAddress, String feedTitle);

    public abstract int unsubscribeFeed(String sessionId, String feedAddress)
            throws IOException;

    //Actions to server
    public abstract int postUnread(String sessionId, String feedAddress, String itemId)
            throws IOException, JSONException;

    public abstract int postStarredItem(String sessionId) throws IOException;

    public abstract int postUnstarred(String sessionId) throws JSONException, IOException;

    public abstract int markItemAsRead(String feedAddress, String itemId);

    //Actions from server
    public abstract int markMultipleItemAsRead(SyncBatch batch) throws IOException, JSONException;

    public abstract int getArticles(String sessionId) throws IOException;

    public abstract int getStarredItems(String sessionId) throws IOException;

    public abstract int getSubscriptions(String sessionId) throws IOException;

    public abstract String addFolder(String sessionId, String folderName, String feedAddress)
            throws IOException;
}
