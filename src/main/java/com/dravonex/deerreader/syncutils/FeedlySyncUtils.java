/*
 * Synchronizes a local SQLite reading store with the Feedly cloud API, pulling subscriptions,
 * unread entries and starred entries, and pushing read marks, keep-unread marks, stars, unstars,
 * subscriptions and folder changes. Every request goes through doGet, sendRequestWithBody or
 * doDelete, and each of these first asks getAccessToken for an Authorization header.
 * getAccessToken may refresh the OAuth token and rewrite the shared "Settings" preferences through
 * parseToken. Response bodies pass through outputResult, which turns error replies into empty
 * strings, and are then handed to a FeedlyParser. The user id used to build stream, tag and
 * category ids is fetched once from the profile endpoint and then cached in the preferences under
 * "UserId".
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
import android.net.http.AndroidHttpClient;
import android.util.JsonReader;
import android.util.Log;
import android.util.Pair;

import com.dravonex.deerreader.AmberApplication;
import com.dravonex.deerreader.R;
import com.dravonex.deerreader.database.SQLiteHelper;
import com.dravonex.deerreader.fragments.AddSubFragment;
import com.dravonex.deerreader.utils.DebugUtils;
import com.dravonex.deerreader.utils.NotificationBuilder;
import com.turbomanage.httpclient.BasicHttpClient;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * BaseSync implementation whose sync steps call the Feedly cloud endpoints. Most steps return 0
 * whatever the server answered; getPosts instead returns the number of entries the parser reports.
 */
public class FeedlySyncUtils extends BaseSync {

    private AmberApplication mApplication;
    private SharedPreferences mSettings;
    private NotificationManager mNotiManager;

    /**
     * Opened on the same "Settings" file as mSettings, so values written through either reference
     * are read back through the other.
     */
    private SharedPreferences settings;

    private FeedlyParser parser;

    /**
     * Replaced by each step that shows progress, just before it is displayed.
     */
    private Notification notification;
    private Context context;
    private NotificationBuilder nb;

    public FeedlySyncUtils(Context context, AmberApplication application) {
        mApplication = application;
        mSettings = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);

        settings = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);

        parser = new FeedlyParser(context, mApplication);

        this.context = context;

        nb = new NotificationBuilder(context);
        mNotiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Callback run by parseToken after the token values have been queued for saving.
     */
    public interface OnParseAccessTokenFinishedListener {
        public void onParseFinished();
    }

    /**
     * Reads a flat JSON token object and copies the known keys into preferences: access_token
     * becomes AuthKey, refresh_token becomes RefreshToken, expires_in becomes ExpireIn and id
     * becomes UserId; every other key is skipped. Keys absent from the body leave their stored
     * values untouched. The body is turned into bytes with the platform default charset.
     */
    public void parseToken(String body, OnParseAccessTokenFinishedListener listener)
            throws IOException {

        JsonReader reader = new JsonReader(
                new InputStreamReader(
                        new ByteArrayInputStream(body.getBytes())));

        reader.beginObject();
        SharedPreferences.Editor editor = mSettings.edit();

        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("access_token")) {
                editor.putString("AuthKey", reader.nextString());
            } else if (name.equals("refresh_token")) {
                editor.putString("RefreshToken", reader.nextString());
            } else if (name.equals("expires_in")) {
                // JsonReader.nextString also accepts a JSON number and returns its text, so an
                // expires_in of 604800 parses here; a fractional value would make Integer.valueOf
                // throw NumberFormatException.
                editor.putInt("ExpireIn", Integer.valueOf(reader.nextString()));
            } else if (name.equals("id")) {
                editor.putString("UserId", reader.nextString());
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        // set access time
        editor.putLong("LastAccess", System.currentTimeMillis() / 1000);
        // apply() saves in the background, but the in-memory preferences change at once, so
        // getAccessToken reads the new AuthKey immediately after this returns.
        editor.putString("AccountType", "Feedly");
        editor.apply();

        // callback
        if (listener != null)
            listener.onParseFinished();
    }

    /**
     * The "\A" delimiter matches only the start of input, so next() returns the whole stream as a
     * single token; an empty stream gives "".
     */
    public static String convertStreamToString(InputStream is) {
        @SuppressWarnings("resource")
        Scanner s = new Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    /**
     * Returns the cached UserId when one is stored, otherwise fetches the profile. A profile
     * without an id yields "", which is not cached, so the next call fetches the profile again. An
     * empty or error body makes parseUserId throw from beginObject, and that IOException
     * propagates to the caller.
     */
    private String getUserId() throws IOException {
        String userid = "";
        if (settings.getString("UserId", "").length() > 0) {
            userid = settings.getString("UserId", "");
        } else {
            String res = doGet("https://cloud.feedly.com/v3/profile", null);
            userid = parseUserId(res);
            if (userid != null) {
                settings.edit()
                        .putString("UserId", userid)
                        .apply();
            } else {
                userid = "";
            }
        }
        return userid;
    }

    /**
     * Scans only the top level of the profile object and stops at the first "id" key without
     * reading the rest; it returns null if no such key exists.
     */
    private String parseUserId(String body) throws IOException {
        String userid = null;
        JsonReader reader = new JsonReader(
                new InputStreamReader(
                        new ByteArrayInputStream(body.getBytes())));

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("id")) {
                userid = reader.nextString();
                break;
            } else {
                reader.skipValue();
            }
        }
        return userid;
    }

    // Step 1: Get Subscription //
    @Override
    public int getSubscriptions(String sessionid) throws IOException {

        notification = nb.buildSyncNotification(context.getString(R.string.sync_sublist));
        displayNotification(notification, context.getString(R.string.sync_sublist));

        String res = doGet("https://cloud.feedly.com/v3/subscriptions", null);

        parser.parseSubscription(res);


        return 0;
    }

    // Step 2: Get Items //
    @Override
    public int getPosts(String sessionid) throws IOException {

        notification = nb.buildSyncNotification(context.getString(R.string.sync_doget));
        displayNotification(notification, context.getString(R.string.sync_doget));

        int unread = getUnreadCountInt(sessionid);

        ArrayList<String> idList;
        // getUnreadItems has already removed ids that are stored locally as unread, so only
        // entries missing locally are requested here.
        idList = getUnreadItems(String.valueOf(unread));

        int returnTotal = 0;
        // Fetch at most 2000 entries, in batches of up to 500.
        int total = idList.size();
        if (total > 2000)
            total = 2000;

        int start = 0;

        while (start < total) {
            // count is the batch size: 500, or total when total is smaller. For 1200 ids the
            // batches cover 0–499, 500–999 and 1000–1199, because the inner bound stops at the
            // list size. For 3000 ids, total is capped at 2000, giving four batches of 500.
            int count = Math.min(total, 500);
            JSONArray idJsonArray = new JSONArray();
            for (int i = start; i < Math.min(idList.size(), start + count); i++) {
                idJsonArray.put(idList.get(i));
            }

            JSONObject idJsonObject = new JSONObject();
            try {
                idJsonObject.put("ids", idJsonArray);

                String res = sendRequestWithBody("https://cloud.feedly.com/v3/entries/.mget", "POST", idJsonObject);
                int returnCount = 0;
                SyncReturn syncReturn = parser.parseContent(res, "0");

                returnTotal += syncReturn.getSyncCount();
                Log.e("Test", returnCount + " ");

                // Advancing by the number of ids actually sent makes the last, shorter batch end
                // the loop exactly at total.
                start += idJsonArray.length();
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        idList.clear();

        return returnTotal;
    }

    /**
     * Returns the parsed unread count from the markers endpoint; that number is then used as a
     * request size, not as a stored value.
     */
    public int getUnreadCountInt(String sessionid) throws IOException {

        String result = doGet("https://cloud.feedly.com/v3/markers/counts", null);
        return parser.parseUnread(result);

    }

    @Override
    public int postUnstarred(String sessionid) throws JSONException, IOException {

        StringBuilder itemids = new StringBuilder();

        SQLiteDatabase db = SQLiteHelper.getInstance(context).getWritableDatabase();
        Cursor c = db.query("STAR",
                new String[]{"itemid"},
                "feedaddress=?", new String[]{"remove"},
                null, null, null);

        // Returning early also keeps the substring below from being called on an empty builder,
        // where length() - 1 would be -1.
        if (c.getCount() == 0) {
            c.close();
            return 0;
        }

        ContentValues cv = new ContentValues();
        cv.put("feedaddress", "true");
        while (c.moveToNext()) {
            itemids.append(c.getString(0) + ",");

            db = SQLiteHelper.getInstance(context).getWritableDatabase();
            db.delete("STAR", "itemid=?", new String[]{c.getString(0)});
        }

        c.close();

        // Ids are joined with commas and the trailing comma is dropped, so "a,b," becomes "a,b".
        // Each part is URL-encoded as a single path segment, so the slashes in the tag id and the
        // commas in the list are sent as %2F and %2C.
        doDelete("https://cloud.feedly.com/v3/tags/" + URLEncoder.encode("user/" + getUserId() + "/tag/global.saved", "UTF-8") + "/" + URLEncoder.encode(itemids.toString().substring(0, itemids.length() - 1), "UTF-8"));

        return 0;

    }

    @Override
    public int postUnread(String sessionid, String feedaddress, String itemid)
            throws IOException, JSONException {

        JSONObject object = new JSONObject();
        object.put("action", "keepUnread");
        object.put("type", "entries");

        JSONArray ja = new JSONArray();
        ja.put(itemid);

        object.put("entryIds", ja);

        String url = "https://cloud.feedly.com/v3/markers";
        sendRequestWithBody(url, "POST", object);

        return 0;

    }

    @Override
    public int subscribeFeed(String sessionid, String feedaddress, String feedtitle, AddSubFragment.addSubCallback asc) {

        JSONObject object = new JSONObject();
        try {
            object.put("id", feedaddress);
            object.put("title", feedtitle);

            String http_url = "https://cloud.feedly.com/v3/subscriptions";
            String result = sendRequestWithBody(http_url, "POST", object);

            asc.onLoadFinished(result);

        } catch (JSONException e) {
            e.printStackTrace();
            asc.onLoadFinished(context.getString(R.string.add_sub_unavail));
        } catch (IOException e) {
            e.printStackTrace();
            asc.onLoadFinished(context.getString(R.string.add_sub_unavail));
        }

        return 0;
    }

    @Override
    public int unsubscribeFeed(String sessionid, String feedaddress) {

        try {
            String url = "https://cloud.feedly.com/v3/subscriptions/" + URLEncoder.encode(feedaddress, "utf-8");
            doDelete(url);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public int markItemAsRead(String sessionid, String itemid) {

        try {
            JSONObject object = new JSONObject();
            object.put("action", "markAsRead");
            object.put("type", "entries");

            JSONArray ja = new JSONArray();
            ja.put(itemid);

            object.put("entryIds", ja);

            String url = "https://cloud.feedly.com/v3/markers";
            sendRequestWithBody(url, "POST", object);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return 0;

    }

    @Override
    public int markMultipleItemAsRead(SyncBatch syncBatch) throws IOException, JSONException {

        notification = nb.buildSyncNotification(context.getString(R.string.sync_upread_feedly));
        displayNotification(notification, context.getString(R.string.sync_upread_feedly));

        // When LastSync is empty, as on a first sync, the server read marks are not pulled.
        if (settings.getString("LastSync", "").length() > 0) {
            updateLocalReadItems(settings.getString("LastSync", ""));
        }

        ArrayList<String> readIds = syncBatch.getReadItems();
        ArrayList<String> readFeeds = syncBatch.getReadFeeds();

        // With nothing to push, the method returns after the pull and sends no marker request.
        if (readIds.size() == 0 && readFeeds.size() == 0) {
            return 0;
        }

        JSONObject object = new JSONObject();
        object.put("action", "markAsRead");
        object.put("type", "entries");

        JSONArray ja = new JSONArray();

        ArrayList<String> readCates = new ArrayList<>();

        for (String feedname : readFeeds) {
            readCates.add(feedname);
        }

        for (String itemid : readIds) {
            ja.put(itemid);
        }

        if (ja.length() > 0) {
            object.put("entryIds", ja);

            String url = "https://cloud.feedly.com/v3/markers";
            sendRequestWithBody(url, "POST", object);
        }

        if (readCates.size() > 0) {
            markCategory(readCates);
        }

        return 0;
    }

    /**
     * Keeps a running newest entry across calls. The newest ITEMS row matching the filter replaces
     * the passed id and time only when none was held yet or its time is later. A null filter
     * searches the whole table. When no row matches, the inputs come back unchanged. Times are
     * compared as text, so the order matches numeric order only for values of equal length.
     */
    private String[] getLastReadEntryId(String lastreid, String lasttime, String whereItem, String[] whereArgs) {

        SQLiteDatabase db = SQLiteHelper.getInstance(context).getWritableDatabase();
        Cursor c = db.query("ITEMS",
                new String[]{"itemid", "time"},
                whereItem, whereArgs,
                null, null, "time DESC",
                "1");

        if (c.moveToFirst()) {
            if (lastreid == null) {
                lastreid = c.getString(0);
                lasttime = c.getString(1);
            } else {
                String nt = c.getString(1);
                if (lasttime.compareTo(nt) < 0) {
                    lastreid = c.getString(0);
                    lasttime = c.getString(1);
                }
            }
        }

        c.close();

        return new String[]{lastreid, lasttime};
    }

    /**
     * Splits the names into feed ids, those starting with "feed/", and categories. Each category
     * becomes "user/<id>/category/<name>" after renaming: the reading-list stream becomes
     * global.all, "user/-/label/X" becomes X, and the localized uncategorized label becomes
     * global.uncategorized. One lastReadEntryId, the newest local entry across every listed feed
     * and category, is sent with both requests.
     */
    private void markCategory(ArrayList<String> categories) throws JSONException, IOException {

        if (categories.size() == 0)
            return;

        JSONObject objectFeed = new JSONObject();
        objectFeed.put("action", "markAsRead");
        objectFeed.put("type", "feeds");

        JSONObject objectCate = new JSONObject();
        objectCate.put("action", "markAsRead");
        objectCate.put("type", "categories");

        JSONArray arrayFeed = new JSONArray();
        JSONArray arrayCate = new JSONArray();

        String catePrefix = "user/" + getUserId() + "/category/";

        String lastfeedname = null;
        String lasttime = null;

        for (String feedname : categories) {

            if (feedname.startsWith("feed/")) {
                arrayFeed.put(feedname);

                // Feed ids are matched against ITEMS.feedname and skip the category prefixing
                // below.
                String[] newtime = getLastReadEntryId(lastfeedname, lasttime, "feedname=?", new String[]{feedname});
                lastfeedname = newtime[0];
                lasttime = newtime[1];

                continue;
            }

            // global.all covers every subscription, so the newest entry is searched over the whole
            // ITEMS table without a filter.
            if (feedname.equals("user/-/state/com.google/reading-list")) {
                feedname = "global.all";
                String[] newtime = getLastReadEntryId(lastfeedname, lasttime, null, null);
                lastfeedname = newtime[0];
                lasttime = newtime[1];
            } else {
                if (feedname.startsWith("user/-/label/")) {
                    feedname = feedname.substring("user/-/label/".length());
                } else if (feedname.equals(context.getString(R.string.sublist_uncat))) {
                    feedname = "global.uncategorized";
                }

                // The renamed value is matched against ITEMS.feedtag; for example
                // "user/-/label/Tech" is searched as "Tech" and sent as "user/<id>/category/Tech".
                String[] newtime = getLastReadEntryId(lastfeedname, lasttime, "feedtag=?", new String[]{feedname});
                lastfeedname = newtime[0];
                lasttime = newtime[1];
            }

            arrayCate.put(catePrefix + feedname);
        }


        if (arrayCate.length() > 0) {
            objectCate.put("categoryIds", arrayCate);
            // When no matching entry was found, lastfeedname is null, and org.json's put with a
            // null value leaves the key out.
            objectCate.put("lastReadEntryId", lastfeedname);
            sendRequestWithBody("https://cloud.feedly.com/v3/markers", "POST", objectCate);
        }

        if (arrayFeed.length() > 0) {
            objectFeed.put("feedIds", arrayFeed);
            objectFeed.put("lastReadEntryId", lastfeedname);
            sendRequestWithBody("https://cloud.feedly.com/v3/markers", "POST", objectFeed);
        }


    }

    /**
     * Collects the ids of locally unread items, newest first, and asks the server for read marks
     * newer than the oldest of them. Both the response and the list go to the parser, and the same
     * list object is returned afterwards. With no unread rows, no request is made and an empty
     * list is returned.
     */
    private ArrayList<String> syncReadItems() {
        SQLiteDatabase db = SQLiteHelper.getInstance(context).getWritableDatabase();
        Cursor c = db.query("ITEMS",
                new String[]{"itemid", "time"},
                "read=?", new String[]{"false"},
                null, null, "time DESC");

        ArrayList<String> localUnreadList = new ArrayList<String>();
        String oldestUnreadItem = null;

        while (c.moveToNext()) {
            localUnreadList.add(c.getString(0));

            // Under the "time DESC" order, the last row holds the smallest time, which becomes the
            // newerThan bound of the request.
            if (c.isLast())
                oldestUnreadItem = c.getString(1);
        }

        if (oldestUnreadItem != null) {
            ArrayList<Pair<String, String>> newPair = new ArrayList<Pair<String, String>>();
            newPair.add(new Pair<String, String>("newerThan", oldestUnreadItem));

            String res = doGet("https://cloud.feedly.com/v3/markers/reads", newPair);

            try {
                parser.syncReadItems(res, localUnreadList);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return localUnreadList;
    }

    /**
     * Requests the ids of the newest unread entries across all categories, using the given count
     * as the page size. It then removes every id already unread locally, so getPosts fetches only
     * entries it lacks; removeAll drops each occurrence.
     */
    private ArrayList<String> getUnreadItems(String unread) throws IOException {
        ArrayList<Pair<String, String>> newPair = new ArrayList<Pair<String, String>>();
        newPair.add(new Pair<String, String>("ranked", "newest"));
        newPair.add(new Pair<String, String>("unreadOnly", "true"));
        newPair.add(new Pair<String, String>("count", unread));

        String encoded = "user/" + getUserId() + "/category/global.all";
        encoded = URLEncoder.encode(encoded, "utf-8");
        String res = doGet("https://cloud.feedly.com/v3/streams/" + encoded + "/ids", newPair);
        ArrayList<String> serverUnreadList = parser.getItemIds(res);

        ArrayList<String> localUnreadList = syncReadItems();
        serverUnreadList.removeAll(localUnreadList);

        return serverUnreadList;
    }

    @Override
    public int getStarredItems(String sessionid) throws IOException {

        ArrayList<Pair<String, String>> newPair = new ArrayList<Pair<String, String>>();
        newPair.add(new Pair<String, String>("ranked", "newest"));
        newPair.add(new Pair<String, String>("count", "100"));

        String encoded = "user/" + getUserId() + "/tag/global.saved";
        encoded = URLEncoder.encode(encoded, "utf-8");
        String res = doGet("https://cloud.feedly.com/v3/streams/" + encoded + "/ids", newPair);
        ArrayList<String> serverStarList = parser.getItemIds(res);

        SQLiteDatabase db = SQLiteHelper.getInstance(context).getWritableDatabase();
        Cursor c = db.query("STAR",
                new String[]{"itemid"},
                null, null,
                null, null, null);

        ArrayList<String> localStarList = new ArrayList<String>();
        while (c.moveToNext()) {
            localStarList.add(c.getString(0));
        }

        // Clones are taken because removeAll changes its receiver, and each difference has to be
        // computed against the other list as it was before.
        ArrayList<String> serverClone = (ArrayList<String>) serverStarList.clone();
        ArrayList<String> localClone = (ArrayList<String>) localStarList.clone();

        localStarList.removeAll(serverClone);

        for (String itemid : localStarList) {
            db = SQLiteHelper.getInstance(context).getWritableDatabase();
            db.delete("STAR", "itemid=?", new String[]{itemid});
        }

        serverStarList.removeAll(localClone);

        if (serverStarList.size() != 0) {
            JSONObject object = new JSONObject();
            JSONArray ja = new JSONArray();
            for (String itemid : serverStarList) {
                ja.put(itemid);
            }

            try {
                object.put("ids", ja);
                String result = sendRequestWithBody("https://cloud.feedly.com/v3/entries/.mget", "POST", object);
                parser.parseEntries(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return 0;

    }

    @Override
    public int postStarredItem(String sessionid) throws IOException {
        SQLiteDatabase db = SQLiteHelper.getInstance(context).getWritableDatabase();
        // feedaddress "sync" marks stars that have not been pushed. Each row is set to "true" once
        // the PUT has been sent.
        Cursor c = db.query("STAR",
                new String[]{"itemid"},
                "feedaddress=?", new String[]{"sync"},
                null, null, null);

        if (c.getCount() == 0) {
            c.close();
            return 0;
        }

        JSONArray ja = new JSONArray();
        ContentValues cv = new ContentValues();
        cv.put("feedaddress", "true");
        while (c.moveToNext()) {
            ja.put(c.getString(0));
        }
        c.close();

        String encoded = "user/" + getUserId() + "/tag/global.saved";
        encoded = URLEncoder.encode(encoded, "utf-8");

        JSONObject object = new JSONObject();
        try {
            object.put("entryIds", ja);
            sendRequestWithBody("https://cloud.feedly.com/v3/tags/" + encoded, "PUT", object);
            for (int i = 0; i < ja.length(); i++) {
                db.update("STAR", cv, "itemid=?", new String[]{ja.getString(i)});
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return 0;
    }

    @Override
    public int getSingleFeedItems(String sid, String feedname)
            throws IOException {

        ArrayList<Pair<String, String>> newPair = new ArrayList<Pair<String, String>>();
        newPair.add(new Pair<String, String>("count", "20"));
        newPair.add(new Pair<String, String>("ranked", "newest"));
        newPair.add(new Pair<String, String>("unreadOnly", "true"));

        String url = "https://cloud.feedly.com/v3/streams/";
        url += URLEncoder.encode(feedname, "utf-8");
        url += "/contents";

        String res = doGet(url, newPair);

        parser.parseContent(res, "0");

        return 0;
    }

    @Override
    public int addFolder(String sid, String foldername, String feedname)
            throws IOException {

        updateFolder(foldername, feedname, false);

        return 0;

    }


    @Override
    public int removeFolder(String sid, String foldername, String feedname)
            throws IOException {

        updateFolder(foldername, feedname, true);

        return 0;

    }

    /**
     * Re-posts a subscription with its category list set to the named folder when adding, or to an
     * empty list when removing. It needs the feed in SUBLIST, for its title and feedURL, and at
     * least one of its entries in ITEMS, whose newest time is sent as "updated". If either is
     * missing, it returns 1 and sends nothing.
     */
    private int updateFolder(String foldername, String feedname, boolean isDelete) {

        SQLiteDatabase db = SQLiteHelper.getInstance(context).getWritableDatabase();
        Cursor c = db.query("SUBLIST",
                null, "feedname=?", new String[]{feedname},
                null, null, null, "1");

        if (!c.moveToNext())
            return 1;

        JSONObject object = new JSONObject();
        try {
            object.put("id", feedname);
            object.put("title", c.getString(c.getColumnIndex("feedtitle")));

            JSONArray array = new JSONArray();
            if (!isDelete) {
                JSONObject json = new JSONObject();
                // The category id takes the same "user/<id>/category/" form that markCategory
                // builds, with the folder name also used as its label.
                json.put("id", "user/" + getUserId() + "/category/" + foldername);
                json.put("label", foldername);
                array.put(json);
            }
            object.put("categories", array);

            db = SQLiteHelper.getInstance(context).getWritableDatabase();
            Cursor cu = db.query("ITEMS",
                    new String[]{"time"},
                    "feedname=?", new String[]{feedname},
                    null, null, "time DESC",
                    "1");

            if (!cu.moveToFirst())
                return 1;

            object.put("updated", cu.getString(0));
            cu.close();

            object.put("website", c.getString(c.getColumnIndex("feedURL")));

            sendRequestWithBody("https://cloud.feedly.com/v3/subscriptions", "POST", object);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        c.close();
        return 0;
    }

    /**
     * Pulls read marks newer than the given bound and passes them, together with that bound, to
     * the parser to update the local store.
     */
    private void updateLocalReadItems(String last) throws IOException {
        ArrayList<Pair<String, String>> newPair = new ArrayList<Pair<String, String>>();
        newPair.add(new Pair<String, String>("newerThan", last));

        String res = doGet("https://cloud.feedly.com/v3/markers/reads", newPair);

        parser.updateReads(res, last);
    }

    /**
     * Asks the search endpoint for up to 30 feeds matching the query. A parse IOException leaves
     * the empty list, so callers get no results rather than an exception.
     */
    public ArrayList<FeedInfo> searchFeeds(String feed) {
        ArrayList<Pair<String, String>> pair = new ArrayList<Pair<String, String>>();
        pair.add(new Pair<String, String>("q", feed));
        pair.add(new Pair<String, String>("n", "30"));

        String response = doGet("https://cloud.feedly.com/v3/search/feeds", pair);
        ArrayList<FeedInfo> results = new ArrayList<FeedInfo>();
        try {
            results = parser.parseSearchResult(response);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return results;
    }

    /**
     * Returns the Authorization header value and refreshes the token first when needed. Token age
     * t is the number of seconds since LastAccess.
     */
    private String getAccessToken() {
        long lastaccess = mSettings.getLong("LastAccess", 0);
        int expire = mSettings.getInt("ExpireIn", 3600 * 24 * 7);
        long t = System.currentTimeMillis() / 1000 - lastaccess;

        // Refresh the token when it is within a day of expiring
        if (t <= 0 || t >= expire - 3600 * 24) {

            BasicHttpClient hc = new BasicHttpClient();
            ParameterMap params = hc.newParams()
                    .add("refresh_token", mSettings.getString("RefreshToken", ""))
                    .add("client_id", "YOUR_CLIENT_ID")
                    .add("client_secret", "YOUR_CLIENT_SECRET")
                    .add("grant_type", "refresh_token");


            HttpResponse res = hc.post("https://cloud.feedly.com/v3/auth/token", params);

            // A null or non-200 reply leaves the stored keys as they are, and the existing AuthKey
            // is still returned below.
            if (res != null && res.getStatus() == 200) {
                String result = res.getBodyAsString();
                try {
                    // Only keys present in the refresh response are overwritten, so a stored
                    // RefreshToken survives if the response omits it. LastAccess is reset to the
                    // current time. An error response stores nothing.
                    parseToken(result, null);
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }

        // If no AuthKey was ever stored, string concatenation yields the header "OAuth null".
        return "OAuth " + mSettings.getString("AuthKey", null);
    }

    /**
     * Sends data.toString() as a UTF-8 JSON body: "POST" gives an HttpPost, and any other method
     * gives an HttpPut. A new client is created for each call. An error reply comes back as "",
     * and a response without an entity as null.
     */
    private String sendRequestWithBody(String theUrl, String method, Object data)
            throws IOException {

        AndroidHttpClient mClient = AndroidHttpClient.newInstance("Amber");
        HttpUriRequest req;

        if (method.equals("POST")) {
            req = new HttpPost(theUrl);
            req.setHeader("Content-Type", "application/json");
            ((HttpPost) req).setEntity(new ByteArrayEntity(data.toString().getBytes("UTF8")));
        } else {
            req = new HttpPut(theUrl);
            req.setHeader("Content-Type", "application/json");
            ((HttpPut) req).setEntity(new ByteArrayEntity(data.toString().getBytes("UTF8")));
        }

        // The header is added last because getAccessToken may itself make a refresh request and
        // update the preferences before this request is sent.
        req.addHeader("Authorization", getAccessToken());
        // A network failure throws IOException, which propagates to the caller; most callers
        // either declare it or catch and print it.
        org.apache.http.HttpResponse response = mClient.execute(req);
        HttpEntity entity = response.getEntity();
        String result;

        if (entity != null) {
            result = EntityUtils.toString(entity);

            DebugUtils.d("Feedly", result + "\n" + data.toString());

            mClient.close();
            return outputResult(result);
        } else {
            return null;
        }
    }

    /**
     * Builds the query string from the given pairs. The "?" is appended even when there are none,
     * as in the subscription and profile calls. gzip is requested, and the body is inflated only
     * when the server marks it gzip.
     */
    private String doGet(String theUrl, ArrayList<Pair<String, String>> values) {
        AndroidHttpClient mClient = AndroidHttpClient.newInstance("Amber");
        HttpGet mGet;
        List<BasicNameValuePair> mValuePairs = new ArrayList<BasicNameValuePair>();

        if (values != null) {
            for (Pair<String, String> p : values) {
                mValuePairs.add(new BasicNameValuePair(p.first, p.second));
            }
        }


        mGet = new HttpGet(theUrl + "?" +
                URLEncodedUtils.format(mValuePairs, "utf-8"));

        mGet.addHeader("Authorization", getAccessToken());

        mGet.addHeader("Accept-Encoding", "gzip");

        String result = null;
        try {
            org.apache.http.HttpResponse response = mClient.execute(mGet);

            InputStream instream = response.getEntity().getContent();
            Header contentEncoding = response.getFirstHeader("Content-Encoding");

            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                instream = new GZIPInputStream(instream);

                result = convertStreamToString(instream);
                mClient.close();
                return outputResult(result);
            } else {
                result = convertStreamToString(instream);
                mClient.close();
                return outputResult(result);
            }
        } catch (IOException e) {
            e.printStackTrace();
            mClient.close();
            return new JSONObject().toString();
        }
    }

    /**
     * Sends an authorized DELETE without a body. A null response gives "", otherwise the body
     * passes through outputResult.
     */
    private String doDelete(String url) {

        HttpResponse res;

        BasicHttpClient hc = new BasicHttpClient();
        hc.addHeader("Authorization", getAccessToken());

        res = hc.delete(url, null);

        String result = null;
        if (res == null)
            return "";
        else
            result = res.getBodyAsString();

        return outputResult(result);
    }

    /**
     * In the background, and when the Notification setting is "true", posts under the fixed id
     * 105, so each step replaces the previous one's notification. In the foreground it broadcasts
     * the text under SyncInfo instead.
     */
    private void displayNotification(Notification nt, String info) {
        if (mSettings.getString("Notification", "true").equals("true") && !AmberApplication.isAppForeground()) {
            mNotiManager.notify(105, nt);
        }

        if (AmberApplication.isAppForeground()) {
            Intent broadcastIntent = new Intent("com.dravonex.deerreader.syncinfo");
            broadcastIntent.putExtra("SyncInfo", info);
            context.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Treats a null body, or any body that contains the text "errorId" anywhere, as a failure and
     * returns "" for it.
     */
    private String outputResult(String result) {
        if (result == null || result.contains("errorId")) {
            return "";
        } else {
            return result;
        }
    }

}
