/*
 * Syncs the app's local SQLite tables with a Feedbin-style JSON REST service over HTTP Basic auth.
 * The constructor derives every endpoint URL from getApiBase. Each network call goes through
 * doGet, doPost or doDelete, which send the stored base64 key on the inherited client and turn any
 * non-2xx reply into an IOException. Fetch methods pull subscriptions, taggings, and unread and
 * starred ids, then whole entries in groups of 100, and hand each JSON body to FeedbinParser to
 * write into the tables. Post methods read rows flagged "sync" or "remove" in the STAR and ITEMS
 * tables and send those item ids back.
 */
package com.dravonex.deerreader.syncutils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Base64;

import com.dravonex.deerreader.AmberApplication;
import com.dravonex.deerreader.R;
import com.dravonex.deerreader.database.SQLiteHelper;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbinSync extends BaseSync {

    /**
     * Built once in the constructor with the application and shared by every fetch method that
     * writes server JSON into the database.
     */
    private FeedbinParser parser;
    private SharedPreferences mSettings;
    private AmberApplication mApplication;

    /**
     * All endpoint fields are fixed once in the constructor from getApiBase. Prefixes end in a
     * slash so an id and ".json" can be appended, and query endpoints end in "?" so an encoded
     * parameter string can follow directly.
     */
    private String apiDeletePrefix;
    private String apiSingleFeedPrefix;
    private String apiSubscription;
    private String apiEntries;
    private String apiUnreadEntries;
    private String apiTaggings;
    private String apiDeleteTaggingsPrefix;
    private String apiStarred;
    private String apiPostRead;
    private String apiPostStarred;
    /**
     * Read from the AuthKey preference at construction. Only markItemAsRead uses it; other calls
     * take the key as an argument or reread the preference, so a key saved later by
     * getAuthentication reaches markItemAsRead only through a new instance.
     */
    private String mSessionId;

    /**
     * Subclasses override this to point at another host with the same API. It runs from this
     * class's constructor, so an override must not read subclass fields, which are not yet set at
     * that point.
     */
    protected String getApiBase() {
        return "https://api.feedbin.com/v2/";
    }

    public FeedbinSync(Context c, AmberApplication app) {
        super(c);
        mSettings = c.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        mApplication = app;
        parser = new FeedbinParser(mApplication);
        String apiBase = getApiBase();
        apiDeletePrefix = apiBase + "subscriptions/";
        apiSingleFeedPrefix = apiBase + "feeds/";
        apiSubscription = apiBase + "subscriptions.json";
        apiEntries = apiBase + "entries.json?";
        apiUnreadEntries = apiBase + "unread_entries.json?";
        apiTaggings = apiBase + "taggings.json?";
        apiDeleteTaggingsPrefix = apiBase + "taggings/";
        apiStarred = apiBase + "starred_entries.json?";
        apiPostRead = apiBase + "unread_entries/delete.json";
        apiPostStarred = apiBase + "starred_entries/delete.json";
        mSessionId = mSettings.getString("AuthKey", "");
    }

    @Override
    public ArrayList<FeedInfo> searchFeeds(String key) throws IOException {
        FeedFinder finder = new FeedFinder();

        return finder.findFeed(key);
    }

    /**
     * With nologinrequired the stored key is returned unchanged. Otherwise the key is base64 of
     * "username:pswd" with no line breaks, the form Basic auth expects, and it is saved under
     * AuthKey before being returned; getBytes uses the platform default charset.
     */
    public String getAuthentication(boolean nologinrequired, String username, String pswd) {
        String sid = "";
        if (nologinrequired) {
            sid = mSettings.getString("AuthKey", "");
        } else {
            String credentials = username + ":" + pswd;
            sid = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
            mSettings.edit().putString("AuthKey", sid).apply();
        }
        return sid;
    }

    @Override
    public int getSubscriptions(String sessionId) throws IOException {
        // Subscriptions are parsed before taggings, and a failed subscription GET throws before
        // taggings are requested. The result is always 0.
        String jString = doGet(apiSubscription, sessionId);
        if (jString != null) {
            parser.parseSubscription(jString);
        }
        getTaggings(sessionId);
        return 0;
    }

    /**
     * Throws IOException for any non-2xx status. The Authorization header is built from
     * sessionId, the key the caller passes.
     */
    private String doGet(String url, String sessionId) throws IOException {
        // The Host header repeats the URL's host. The key is appended after "Basic " exactly as
        // given, so callers must pass the already base64-encoded value.
        Request request = new Request.Builder()
                .addHeader("Host", new URL(url).getHost())
                .addHeader("Authorization", "Basic " + sessionId)
                .url(url).build();
        Response response = getClient().newCall(request).execute();
        if (!response.isSuccessful()) {
            // The body is closed before throwing so the connection is released; the status code is
            // not carried in the exception.
            response.body().close();
            throw new IOException("Feedbin sync failed");
        }
        // string() reads the whole body into memory and closes it.
        return response.body().string();
    }

    /**
     * Same contract as doGet, but sends a DELETE with no request body.
     */
    private String doDelete(String url, String sessionId) throws IOException {
        Request request = new Request.Builder()
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Basic " + sessionId)
                .delete()
                .url(url)
                .build();

        Response response = getClient().newCall(request).execute();
        if (!response.isSuccessful()) {
            response.body().close();
            throw new IOException("Feedbin doDelete failed");
        }
        return response.body().string();
    }

    /**
     * object is serialised with toString, so a JSONObject is sent as its JSON text under the JSON
     * media type constant this class inherits.
     */
    private String doPost(String url, String sessionId, Object object) throws IOException {
        Request request = new Request.Builder()
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "basic " + sessionId)
                .url(url)
                .post(RequestBody.create(JSON, object.toString()))
                .build();

        Response response = getClient().newCall(request).execute();
        if (!response.isSuccessful()) {
            response.body().close();
            throw new IOException("Feedbin sync failed");
        }
        return response.body().string();
    }

    /**
     * Fetches the tag-to-feed assignments and has the parser write them to the database; it is
     * called only from getSubscriptions.
     */
    private void getTaggings(String sessionId) throws IOException {
        String taggings = doGet(apiTaggings, sessionId);
        if (taggings != null) {
            parser.parseTaggingToDatabase(taggings);
        }
    }

    @Override
    public int getArticles(String sessionId) throws IOException {
        String jString;
        List<String> id = getUnreadId(sessionId);
        int count = 0;
        String p = "";
        String paramString;
        // Entries are requested in groups of 100 ids.
        for (String item : id) {
            count++;
            p = p + item + ",";
            // With 250 ids this fires at the 100th and 200th id, and the last 50 go in the request
            // after the loop; every ids value keeps a trailing comma. When the count is an exact
            // multiple of 100, p is empty after the loop and the final request carries an empty
            // ids value.
            if (count % 100 == 0) {
                List<NameValuePair> qParams = new LinkedList<NameValuePair>();
                qParams.add(new BasicNameValuePair("ids", p));
                paramString = URLEncodedUtils.format(qParams, "utf-8");
                jString = doGet(apiEntries + paramString, sessionId);
                if (jString != null) {
                    parser.parseContent(jString, "ITEMS", 0);
                }
                p = "";
                // A refresh broadcast follows each full group so the UI can show entries while the
                // rest load; the final partial group sends none.
                getContext().sendBroadcast(new Intent("Refresh on sync"));
            }


        }
        List<NameValuePair> qParams = new LinkedList<NameValuePair>();
        qParams.add(new BasicNameValuePair("ids", p));
        paramString = URLEncodedUtils.format(qParams, "utf-8");
        jString = doGet(apiEntries + paramString, sessionId);
        if (jString != null) {
            parser.parseContent(jString, "ITEMS", 0);
        }
        // Returns the number of unread ids, not the number of entries parsed.
        return id.size();
    }

    @Override
    public int postUnstarred(String sessionId) throws JSONException, IOException {
        // STAR rows whose feedaddress column holds "remove" are unstars waiting to be sent.
        Cursor c = SQLiteHelper.getInstance(getContext()).getReadableDatabase()
                .query("STAR", new String[]{
                                "itemid"}, "feedaddress" + "=?",
                        new String[]{"remove"}, null, null, null);
        JSONArray array;
        JSONObject jsonObj;
        array = new JSONArray();
        // With no pending rows no request is made and 0 is returned.
        if (c.getCount() != 0) {
            ContentValues values = new ContentValues();
            values.put("feedaddress", "true");
            while (c.moveToNext()) {
                array.put(c.getString(0));
            }
            c.close();
            jsonObj = new JSONObject();
            jsonObj.put("starred_entries", array);
            doPost(apiPostStarred, sessionId, jsonObj);
            // The rows go only once the server has the unstars, so a failed post is sent again.
            for (int i = 0; i < array.length(); i++) {
                SQLiteHelper.getInstance(getContext()).getWritableDatabase()
                        .delete("STAR", "itemid" + "=?",
                                new String[]{array.getString(i)});
            }
        }
        return 0;
    }

    @Override
    public int postUnread(String sessionId, String feedaddress, String itemid)
            throws JSONException, IOException {
        // Sends the single item id as a one-element unread_entries array; exceptions propagate and
        // the result is always 0.
        JSONArray array = new JSONArray();
        array.put(itemid);
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("unread_entries", array);
        doPost(apiUnreadEntries, sessionId, jsonObj);
        return 0;
    }

    private List<String> getUnreadId(String sessionId) throws IOException {
        // The endpoint is requested with no query parameters, and the parser extracts the ids for
        // the ITEMS table.
        String jString = doGet(apiUnreadEntries, sessionId);
        return parser.getIds(jString, "ITEMS");
    }

    @Override
    public int getStarredItems(String sessionId) throws IOException {
        String jString;
        // Uses the same 100-id grouping as getArticles, but entries are parsed into STAR with flag
        // 1, no broadcast is sent, and the result is always 0.
        List<String> id = getStarredId(sessionId);
        int count = 0;
        String p = "";
        String paramString;
        for (String element : id) {
            count++;
            p = p + element + ",";
            if (count % 100 == 0) {
                List<NameValuePair> qParams = new LinkedList<NameValuePair>();
                qParams.add(new BasicNameValuePair("ids", p));
                paramString = URLEncodedUtils.format(qParams, "utf-8");
                jString = doGet(apiEntries + paramString, sessionId);
                if (jString != null) {
                    parser.parseContent(jString, "STAR", 1);
                }
                p = "";
            }
        }

        List<NameValuePair> qParams = new LinkedList<NameValuePair>();
        qParams.add(new BasicNameValuePair("ids", p));
        paramString = URLEncodedUtils.format(qParams, "utf-8");
        jString = doGet(apiEntries + paramString, sessionId);
        if (jString != null) {
            parser.parseContent(jString, "STAR", 1);
        }
        return 0;
    }

    @Override
    public int postStarredItem(String sessionId) throws IOException {
        // Pushes both directions in one pass: rows marked "sync" are posted as new stars, then
        // rows marked "remove" go to the delete endpoint. Unlike postUnstarred, no local rows are
        // changed here.
        Cursor c = SQLiteHelper.getInstance(getContext()).getReadableDatabase()
                .query("STAR", new String[]{"itemid"},
                        "feedaddress" + "=?", new String[]{"sync"}, null, null, null);
        JSONArray array = new JSONArray();
        while (c.moveToNext()) {
            array.put(c.getString(0));
        }
        JSONObject jsonobj = new JSONObject();
        try {
            jsonobj.put("starred_entries", array);
            // The star post is sent even when no row is marked, as an empty starred_entries array.
            // A network failure throws before the removals are tried, while a JSONException is
            // only logged.
            doPost(apiStarred, sessionId, jsonobj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        c = SQLiteHelper.getInstance(getContext()).getReadableDatabase()
                .query("STAR", new String[]{"itemid"},
                        "feedaddress" + "=?", new String[]{"remove"},
                        null, null, null);
        array = new JSONArray();
        while (c.moveToNext()) {
            array.put(c.getString(0));
        }
        // Unlike the star post, the removal post is skipped when nothing is marked.
        if (array.length() != 0) {
            jsonobj = new JSONObject();
            try {
                jsonobj.put("starred_entries", array);
                doPost(apiPostStarred, sessionId, jsonobj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    @Override
    public String addFolder(String sessionId, String foldername, String feedname)
            throws IOException {
        String jString;
        JSONObject jsonobj = new JSONObject();
        try {
            // The feed id comes from the SUBLIST table by feed name. An unknown name gives null,
            // and JSONObject.put with a null value leaves the key out of the body.
            jsonobj.put("feed_id", getFeedId(feedname));
            jsonobj.put("name", foldername);
            jString = doPost(apiTaggings, sessionId, jsonobj);
        } catch (JSONException e) {
            e.printStackTrace();
            // On a JSON error the caller receives the localised failure string instead of a server
            // reply; network errors still throw.
            jString = getContext().getString(R.string.failure);
        }
        return jString;
    }

    private List<String> getStarredId(String sessionId) throws IOException {
        String jString = doGet(apiStarred, sessionId);
        return parser.getIds(jString, "STAR");
    }

    /**
     * Finds the subscription's _id in the FEEDBIN table by its feedname column and returns null
     * when no row matches.
     */
    private String getSubscriptionId(String feedname) {
        Cursor c = SQLiteHelper.getInstance(getContext()).getReadableDatabase()
                .query("FEEDBIN", new String[]{"_id"},
                        "feedname" + "=?", new String[]{feedname}, null, null, null);
        String id = null;
        if (c.moveToFirst()) {
            id = c.getString(0);
        }
        return id;

    }

    private String getFeedId(String feedname) {
        Cursor c = SQLiteHelper.getInstance(getContext()).getReadableDatabase()
                .query("SUBLIST", new String[]{"feedid"},
                        "feedname" + "=?", new String[]{feedname}, null, null, null);
        String id = null;
        if (c.moveToFirst()) {
            id = c.getString(0);
        }
        return id;
    }

    @Override
    public int subscribeFeed(String sessionId, String feedaddress, String feedtitle) {
        // Returns 1 when building the body or the POST fails, and 0 on success; the response body
        // is not parsed here.
        JSONObject jsonobj = new JSONObject();
        try {
            jsonobj.put("feed_url", feedaddress);
            doPost(apiSubscription, sessionId, jsonobj);
        } catch (JSONException e) {
            e.printStackTrace();
            return 1;
        } catch (IOException e) {
            e.printStackTrace();
            return 1;
        }
        return 0;
    }

    @Override
    public int unsubscribeFeed(String sessionId, String feedaddress) {
        try {
            // The subscription id is found by matching the feed address against the FEEDBIN
            // feedname column. Failures are only logged, and 0 is returned either way.
            doDelete(apiDeletePrefix + getSubscriptionId(feedaddress) + ".json?", sessionId);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public int markItemAsRead(String feedaddress, String itemid) {
        // Errors are logged, not thrown, so the caller always gets 0 and cannot tell whether the
        // server recorded the read.
        JSONObject jsonobj = new JSONObject();
        JSONArray jsonarray = new JSONArray();
        jsonarray.put(itemid);
        try {
            jsonobj.put("unread_entries", jsonarray);
            doPost(apiPostRead, mSessionId, jsonobj);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public int markMultipleItemAsRead(SyncBatch batch) throws IOException, JSONException {
        // The key is reread from preferences here rather than taken from mSessionId.
        String sessionId = mSettings.getString("AuthKey", "");
        ArrayList<String> itemList = batch.getReadItems();
        ArrayList<String> feedList = batch.getReadFeeds();
        JSONObject jsonobj = new JSONObject();
        JSONArray jsonarray = new JSONArray();

        // Items are posted in batches of 1000.
        for (String itemId : itemList) {
            jsonarray.put(itemId);
            // With 2,500 read items, posts go out at 1,000 and 2,000 and 500 ids remain. The feed
            // ids gathered below are appended to those 500 and sent in one final post, which is
            // not split at 1,000.
            if (jsonarray.length() % 1000 == 0) {
                jsonobj.put("unread_entries", jsonarray);
                doPost(apiPostRead, sessionId, jsonobj);
                jsonarray = new JSONArray();
                jsonobj = new JSONObject();
            }
        }
        for (String feed : feedList) {
            // Local rows are set to read as their ids are gathered, ahead of the post that sends
            // them.
            markFeedItems(jsonarray, feed);
        }
        if (jsonarray.length() > 0) {
            jsonobj.put("unread_entries", jsonarray);
            doPost(apiPostRead, sessionId, jsonobj);
        }
        return 0;
    }

    private void markFeedItems(JSONArray jsonarray, String feed) {
        Cursor c;
        if (feed.equals("user/-/state/com.google/reading-list")) {
            c = SQLiteHelper.getInstance(getContext()).getReadableDatabase()
                    .query("ITEMS", new String[]{"itemid"},
                            "read" + "=?", new String[]{"sync"}, null, null, null);
        } else if (feed.matches(".*http[s]*://.*")) {
            c = SQLiteHelper.getInstance(getContext()).getReadableDatabase()
                    .query("ITEMS", new String[]{"itemid"},
                            "feedname" + "=? AND " + "read" + "=?",
                            new String[]{feed, "sync"}, null, null, null);
        } else {
            c = SQLiteHelper.getInstance(getContext()).getReadableDatabase()
                    .query("ITEMS", new String[]{"itemid"},
                            "feedtag" + "=? AND " + "read" + "=?",
                            new String[]{feed, "sync"}, null, null, null);
        }
        ContentValues cv = new ContentValues();
        cv.put("read", "true");
        // Each id is appended to the caller's array, and its row's read flag changes from "sync"
        // to "true", so later queries in the same batch do not collect it again.
        while (c.moveToNext()) {
            jsonarray.put(c.getString(0));
            SQLiteHelper.getInstance(getContext()).getWritableDatabase()
                    .update("ITEMS", cv, "itemid" + "=?", new String[]{c.getString(0)});
        }
    }
}
