/*
 * Syncs the local article database with a Google Reader style API server, covering login,
 * subscriptions, unread and starred articles, and read and star state. Every endpoint URL is built
 * from one base address in the constructor. GET requests go through OkHttp in doGet, and form
 * POSTs go through Jsoup in doPost. Both send the stored "AuthKey" as a GoogleLogin header. Most
 * write calls first get an edit token from getToken, which caches it in the "Settings"
 * preferences. Article fetching runs getUnreadCount, then getItemIds and parseItemIds, then
 * fetchContent in batches, with FeedParser writing entries to the ITEMS or STAR table.
 */
package com.dravonex.deerreader.syncutils;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.dravonex.deerreader.AmberApplication;
import com.dravonex.deerreader.R;
import com.dravonex.deerreader.database.SQLiteHelper;
import com.dravonex.deerreader.utils.DebugUtils;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Sync client for servers that speak the Google Reader style API.
 */
public class OpenReaderSync extends BaseSync {
    /**
     * Receives the raw server text after login (code 2) and after edit-tag and subscription edits
     * (code 5). It may be null, and every caller checks for that before using it.
     */
    private ResponseCallback callback;
    private AmberApplication mApplication;
    /**
     * Shared "Settings" preferences, holding the "AuthKey" sent on every request and the cached
     * "Token".
     */
    private SharedPreferences mSettings;

    public String mAPIBase;
    public String mRegisterAPI;
    public String mLoginAPI;
    public String mQuickAddAPI;
    public String mListAPI;
    public String mTokenAPI;
    public String mUnreadAPI;
    public String mGetItemsAPI;
    public String mGetItemsIdsAPI;
    public String mEditTagsAPI;
    public String mMarkAllAsReadAPI;
    public String mEditSubscriptionAPI;
    public String mStarredItemsAPI;
    /**
     * Parses subscription lists and entry streams and stores them in the database. It is built
     * once per instance and exposed through getFeedParser.
     */
    private FeedParser feedParser;

    public OpenReaderSync(Context context, String apibase, AmberApplication application) {
        super(context);
        mSettings = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        mApplication = application;
        feedParser = new FeedParser(context, mApplication);

        mAPIBase = apibase;
        mRegisterAPI = mAPIBase + "/accounts/register";
        mLoginAPI = mAPIBase + "/accounts/ClientLogin";
        mQuickAddAPI = mAPIBase + "/reader/api/0/subscription/quickadd";
        mListAPI = mAPIBase + "/reader/api/0/subscription/list";
        mTokenAPI = mAPIBase + "/reader/api/0/token";
        mUnreadAPI = mAPIBase + "/reader/api/0/unread-count";
        // This URL and mStarredItemsAPI already carry a query string, so callers extend them with
        // "&" rather than "?".
        mGetItemsAPI = mAPIBase + "/reader/api/0/stream/contents?s=user/-/state/com.google/reading-list&xt=user/-/state/com.google/read&output=json";
        mGetItemsIdsAPI = mAPIBase + "/reader/api/0/stream/items/ids";
        mEditTagsAPI = mAPIBase + "/reader/api/0/edit-tag";
        mMarkAllAsReadAPI = mAPIBase + "/reader/api/0/mark-all-as-read";
        mEditSubscriptionAPI = mAPIBase + "/reader/api/0/subscription/edit";
        mStarredItemsAPI = mAPIBase + "/reader/api/0/stream/contents?s=user/-/state/com.google/starred&output=json";
    }

    /**
     * Returns the cached edit token while it is fresh. Otherwise it fetches a new token with the
     * stored AuthKey and caches it with the current time. It returns null when the token request
     * does not answer 200, and doPost then leaves out the null "T" field.
     */
    public String getToken() throws IOException {
        // Stored as "<token><&&&><timestamp>"; reused for 30 minutes
        String tokenTemp = mSettings.getString("Token", "");
        if (tokenTemp.length() != 0) {
            // The timestamp is everything after the separator. For "abc<&&&>1000" the time is 1000
            // and the token is "abc".
            long time = Long.parseLong(tokenTemp.substring(tokenTemp.indexOf("<&&&>") + "<&&&>".length(), tokenTemp.length()));
            DebugUtils.d("DeerReader - DeeRSSSyncUtils", "Using cached token");
            if (System.currentTimeMillis() - time < 1800000L) {
                return tokenTemp.substring(0, tokenTemp.indexOf("<&&&>"));
            }
        }

        Request request;
        request = new Request.Builder().addHeader("Authorization", "GoogleLogin auth=" + mSettings.getString("AuthKey", "")).url(mTokenAPI).build();
        Response response = getClient().newCall(request).execute();
        // Clears the expired cached value so a failed request returns null rather than the stale
        // token.
        tokenTemp = null;
        if (response.code() == 200) {
            tokenTemp = response.body().string();
            mSettings.edit().putString("Token", tokenTemp + "<&&&>" + System.currentTimeMillis()).apply();

        }
        return tokenTemp;
    }

    /**
     * A Handler built with no Looper attaches to the thread that constructs this object, so that
     * thread must have a Looper. It shows msg.obj as a short Toast and is used to report login
     * failures from the background thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Toast.makeText(getContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
        }
    };
    public FeedParser getFeedParser() {
        return feedParser;
    }

    /**
     * Fetches the subscription list as JSON and hands it to FeedParser for storage. It returns 0
     * whatever the content, and failures surface only as IOException.
     */
    @Override
    public int getSubscriptions(String auth) throws IOException {
        Request request;
        request = new Request.Builder().addHeader("Authorization", "GoogleLogin auth=" + auth).url(mListAPI + "?output=json").build();
        Response response = getClient().newCall(request).execute();
        feedParser.parseSubscriptionList(response.body().string());
        return 0;
    }

    /**
     * Looks up the unread count first, because getFeedContent uses it to size the id request. A
     * count of "0" skips fetching entirely.
     */
    @Override
    public int getArticles(String readerAuth) throws IOException {
        String count = getUnreadCount(readerAuth);
        return getFeedContent(count);
    }

    /**
     * Uses the auth string passed in, not the stored AuthKey, and returns the reading-list count
     * as text.
     */
    public String getUnreadCount(String readerAuth) throws IOException {
        Request request = new Request.Builder().addHeader("Authorization", "GoogleLogin auth=" + readerAuth).url(mUnreadAPI + "?output=json").build();
        Response response = getClient().newCall(request).execute();
        return parseUnreadCount(response.body().string());
    }

    @Override
    public int postUnstarred(String auth) throws IOException {
        // Rows whose feedaddress is "remove" are unstars that have not been sent yet. They are
        // deleted once the server has them.
        if (postStarTag("r", "remove")) {
            SQLiteHelper.getInstance(getContext()).getWritableDatabase().delete("STAR", "feedaddress=?", new String[]{"remove"});
        }
        return 0;
    }

    /**
     * Asks the edit-tag endpoint to remove the read state ("r") from one item in the itemSource
     * stream. The token and all fields go in the query string.
     */
    @Override
    public int postUnread(String readerAuth, String itemSource, String itemId) throws IOException {
        List<BasicNameValuePair> pairs = new ArrayList<>();
        pairs.add(new BasicNameValuePair("T", getToken()));
        pairs.add(new BasicNameValuePair("r", "user/-/state/com.google/read"));
        pairs.add(new BasicNameValuePair("s", itemSource));
        pairs.add(new BasicNameValuePair("i", itemId));
        Request request = new Request.Builder().addHeader("Authorization", "GoogleLogin auth=" + readerAuth).
                url(mEditTagsAPI + "?" + URLEncodedUtils.format(pairs, "utf-8")).post(null).build();
        getClient().newCall(request).execute();
        doPost(mEditTagsAPI, pairs, null);
        return 0;
    }

    /**
     * Returns 0 when quick-add reports at least one result, -2 when it reports none or gives no
     * numResults field, and -1 when the request or parsing throws IOException. readerAuth and
     * feedTitle are not used, and the request takes its auth from settings.
     */
    @Override
    public int subscribeFeed(String readerAuth, String rssAddress, String feedTitle) {
        int result = -1;
        try {
            String response = quickAdd(rssAddress);
            result = parseResult(response);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Only the first numResults field decides the result, and reading stops there. For
     * {"numResults":"1"} it returns 0, and for {"numResults":"0"} it returns -2.
     */
    protected int parseResult(String result) throws IOException {
        int returnResult = -2;
        JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(result.getBytes()), "UTF-8"));
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equalsIgnoreCase("numResults")) {
                String numberString = reader.nextString();
                if (!numberString.equals("0")) {
                    returnResult = 0;
                }
                break;
            } else {
                reader.skipValue();
            }
        }
        return returnResult;
    }

    /**
     * Always returns 0, even when the unsubscribe request failed, and the exception is only
     * printed.
     */
    @Override
    public int unsubscribeFeed(String readerAuth, String rssAddress) {
        try {
            unsubscribeFeed(rssAddress);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Always returns 0 and swallows IOException, so callers cannot tell whether the read state
     * reached the server.
     */
    @Override
    public int markItemAsRead(String itemsource, String itemid) {
        try {
            markSingleItemRead(itemsource, itemid);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Sends all chosen items as one edit-tag post, and sends one mark-all-as-read request per
     * chosen feed.
     */
    @Override
    public int markMultipleItemAsRead(SyncBatch userChoices) throws IOException, JSONException {
        ArrayList<String> readItems = userChoices.getReadItems();
        ArrayList<String> readFeeds = userChoices.getReadFeeds();

        List<BasicNameValuePair> items = new ArrayList<>();
        items.add(new BasicNameValuePair("T", getToken()));
        items.add(new BasicNameValuePair("a", "user/-/state/com.google/read"));
        boolean changed = false;
        // Items missing from the local ITEMS table are skipped, since their feedname is needed as
        // the stream "s". One i/s pair is appended per item found.
        for (String markRead : readItems) {
            Cursor cursor = SQLiteHelper.getInstance(getContext()).getWritableDatabase().query("ITEMS", new String[]{"feedname"}, "itemid=?", new String[]{markRead}, null, null, null, "1");
            if (cursor.moveToFirst()) {
                items.add(new BasicNameValuePair("i", markRead));
                items.add(new BasicNameValuePair("s", cursor.getString(0)));
                changed = true;
            }
            cursor.close();
        }

        // Whole feeds are marked read before the item post, and they are sent even when no single
        // item was found.
        for (String feed : readFeeds) {
            markAllAsRead(feed);
        }
        // When no item matched locally, no edit-tag request is made and the callback is not
        // called.
        if (changed) {
            String r = doPost(mEditTagsAPI, items, null);
            if (callback != null) {
                callback.onResponse(5, r);
            }

        }
        return 0;
    }

    /**
     * Passes "0" as the latest local time, so every starred entry in the response counts as new.
     * The entries are written to the STAR table instead of ITEMS.
     */
    @Override
    public int getStarredItems(String readerAuth) throws IOException {
        feedParser.parseEntries(doGet(mStarredItemsAPI, null), "0", "STAR");
        return 0;
    }

    @Override
    public int postStarredItem(String readerAuth) throws IOException {
        // Rows whose feedaddress is "sync" are stars that have not been sent yet. They are
        // flipped to "true" only after the post returns. If doPost throws, they stay "sync" and
        // are sent on the next call.
        if (postStarTag("a", "sync")) {
            // Runs only after postStarTag posted at least one row. With no pending rows, the
            // update is skipped.
            ContentValues cv = new ContentValues();
            cv.put("feedaddress", "true");
            SQLiteHelper.getInstance(getContext()).getWritableDatabase().update("STAR", cv, "feedaddress=?", new String[]{"sync"});
        }
        return 0;
    }

    /**
     * Adds ("a") or removes ("r") the starred tag of the STAR rows whose feedaddress is marker, in
     * one edit-tag post. Returns false, posting nothing, when there are no such rows.
     */
    private boolean postStarTag(String action, String marker) throws IOException {
        Cursor cursor = SQLiteHelper.getInstance(getContext()).getWritableDatabase().query("STAR", new String[]{"feedname", "itemid"}, "feedaddress=?", new String[]{marker}, null, null, null);
        List<BasicNameValuePair> pairs = new LinkedList<>();
        pairs.add(new BasicNameValuePair(action, "user/-/state/com.google/starred"));
        pairs.add(new BasicNameValuePair("T", getToken()));
        // Each pending row adds an s/i pair, so N rows become 2N pairs plus the action and token
        // in a single request.
        while (cursor.moveToNext()) {
            pairs.add(new BasicNameValuePair("s", cursor.getString(0)));
            pairs.add(new BasicNameValuePair("i", cursor.getString(1)));
        }
        // The count is read before closing the cursor, and it decides whether anything is posted
        // at all.
        boolean found = cursor.getCount() > 0;
        cursor.close();
        if (found) {
            doPost(mEditTagsAPI, pairs, null);
        }
        return found;
    }

    /**
     * folderId is passed as the subscription stream to tag, and the server's body text is
     * returned. readerAuth is not used.
     */
    @Override
    public String addFolder(String readerAuth, String folderName, String folderId) throws IOException {
        return addTagToSubscription(folderName, folderId);
    }

    /**
     * Searches through FeedFinder and does not contact the configured server.
     */
    @Override
    public ArrayList<FeedInfo> searchFeeds(String keyword) throws IOException {
        return new FeedFinder().findFeed(keyword);
    }

    /**
     * Codes seen here are 2 for the login response text and 5 for edit-tag and subscription edit
     * results.
     */
    public interface ResponseCallback {
        void onResponse(int responseCode, String responseData);
    }

    public void setResponseCallback(ResponseCallback callback) {
        this.callback = callback;
    }

    /**
     * Runs clientLogin on a new thread so the network call stays off the caller's thread. An
     * IOException sends message 1 with the localized failure text to mHandler, which shows it as a
     * Toast.
     */
    public void startLogin(final String email, final String password) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    clientLogin(email, password);
                } catch (IOException e) {
                    e.printStackTrace();
                    mHandler.sendMessage(mHandler.obtainMessage(1, getContext().getResources().getString(R.string.login_failed)));
                }
            }
        }).start();
    }

    /**
     * Posts the credentials as form fields with a 30 second timeout. The page text is handed to
     * the callback, which is left to extract the auth key. No AuthKey is stored here.
     */
    public void clientLogin(String email, String password) throws IOException {
        Document doc = Jsoup.connect(mLoginAPI).data("Email", email).data("Passwd", password).timeout(30000).post();
        DebugUtils.d("DeerReader - DeeRSSSyncUtils", "Client login response received");
        if (callback != null) {
            callback.onResponse(2, doc.text());
        }
    }

    /**
     * On a 200 answer it returns the JSON body. Any other status returns the localized "cannot
     * find feed" text, which is not JSON, for parseResult to handle.
     */
    public String quickAdd(String address) throws IOException {
        List<NameValuePair> pairs = new LinkedList<>();
        pairs.add(new BasicNameValuePair("T", getToken()));
        pairs.add(new BasicNameValuePair("quickadd", address));

        Request request = new Request.Builder().addHeader("Authorization", "GoogleLogin auth=" + mSettings.getString("AuthKey", ""))
                .url(mQuickAddAPI + "?" + URLEncodedUtils.format(pairs, "utf-8")).build();
        Response response = getClient().newCall(request).execute();

        if (response.code() == 200) {
            return response.body().string();
        }

        return getContext().getString(R.string.error_cannot_find_feed);
    }

    /**
     * Adds the read state ("a") to one item in the given stream and passes the server's reply to
     * the callback as code 5.
     */
    public void markSingleItemRead(String feedAddress, String itemId) throws IOException {
        List<BasicNameValuePair> pairs = new ArrayList<>();
        pairs.add(new BasicNameValuePair("T", getToken()));
        pairs.add(new BasicNameValuePair("a", "user/-/state/com.google/read"));
        pairs.add(new BasicNameValuePair("i", itemId));
        pairs.add(new BasicNameValuePair("s", feedAddress));

        String r = doPost(mEditTagsAPI, pairs, null);
        if (callback != null) {
            callback.onResponse(5, r);
        }
    }

    /**
     * Sends "ac=unsubscribe" for the given stream to the subscription edit endpoint and reports
     * the reply as code 5.
     */
    public void unsubscribeFeed(String feedAddress) throws IOException {
        List<BasicNameValuePair> pairs = new ArrayList<>();
        pairs.add(new BasicNameValuePair("T", getToken()));
        pairs.add(new BasicNameValuePair("ac", "unsubscribe"));
        pairs.add(new BasicNameValuePair("s", feedAddress));

        String r = doPost(mEditSubscriptionAPI, pairs, null);
        if (callback != null) {
            callback.onResponse(5, r);
        }
    }

    /**
     * Finds the newest local item time in the chosen scope and asks the server to mark everything
     * up to just past it as read. The scope is every item, one feed, or a tag. When the scope has
     * no local items, no request is sent.
     */
    public void markAllAsRead(String feed) throws IOException {
        List<BasicNameValuePair> pairs;

        Cursor cursor;
        // matches() needs the whole string to match, so this catches any stream ending in
        // "/reading-list", such as "user/-/state/com.google/reading-list".
        if (feed.matches(".*/reading-list")) {  // All items
            cursor = SQLiteHelper.getInstance(getContext()).getWritableDatabase().query("ITEMS", new String[]{"time"}, null, null, null, null, "time DESC", "1");
        } else if (feed.matches(".*http[s]*://.*") // A single feed
                || feed.matches("feed/.*")) {
            cursor = SQLiteHelper.getInstance(getContext()).getWritableDatabase().query("ITEMS", new String[]{"time"}, "feedname=?", new String[]{feed}, null, null, "time DESC", "1");
        } else {  // A tag
            // Anything that is neither the reading list nor a feed address is treated as a tag. It
            // is looked up by feedtag locally and sent as a label stream.
            cursor = SQLiteHelper.getInstance(getContext()).getWritableDatabase().query("ITEMS", new String[]{"time"}, "feedtag=?", new String[]{feed}, null, null, "time DESC", "1");
            feed = "user/-/label/" + feed;
        }

        if (cursor.moveToFirst()) {
            pairs = new ArrayList<>();
            pairs.add(new BasicNameValuePair("T", getToken()));
            String c = cursor.getString(0);
            // Replaces the last four characters with seven nines to cover items up to the end of
            // that time. For example, "1234567890" becomes "123456" + "9999999" = "1234569999999".
            // The stored time must have at least four characters.
            pairs.add(new BasicNameValuePair("ts", c.substring(0, c.length() - 4) + "9999999"));
            pairs.add(new BasicNameValuePair("s", feed));
            doPost(mMarkAllAsReadAPI, pairs, null);
        }
    }

    /**
     * Adds the label "user/-/label/<name>" to one subscription through the subscription edit
     * endpoint and returns the reply body text.
     */
    private String addTagToSubscription(String newTagName, String rssAddress) throws IOException {
        List<BasicNameValuePair> pairs = new ArrayList<>();
        pairs.add(new BasicNameValuePair("s", rssAddress));
        pairs.add(new BasicNameValuePair("ac", "edit"));
        pairs.add(new BasicNameValuePair("a", "user/-/label/" + newTagName));
        pairs.add(new BasicNameValuePair("T", getToken()));

        return doPost(mEditSubscriptionAPI, pairs, null);
    }

    /**
     * Returns the count of the entry whose id contains "reading-list", and handles the count
     * coming before or after the id within that entry. It returns "0" when no such entry exists.
     */
    private String parseUnreadCount(String result) throws IOException {
        // Only the "unreadcounts" array is read, and every other top-level field is skipped.
        JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(result.getBytes()), "UTF-8"));
        boolean readingList = false;
        // "-1" marks "no count seen yet in this entry". It is how the code tells whether the count
        // came before the id.
        String number = "-1";
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("unreadcounts")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    reader.beginObject();
                    // Each entry's count belongs to that entry alone.
                    number = "-1";
                    while (reader.hasNext()) {
                        String arrayName = reader.nextName();
                        if (arrayName.equals("id")) {
                            String idTemp = reader.nextString();
                            if (idTemp.contains("reading-list")) {
                                // Continue to find the count
                                if (number.equals("-1")) {
                                    readingList = true;
                                } else return number;
                            }
                        } else if (arrayName.equals("count")) {
                            // nextString also accepts JSON numbers, so both "count":5 and
                            // "count":"5" give "5".
                            number = reader.nextString();
                            if (readingList) {
                                return number;
                            }
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                }
                reader.endArray();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        // Also reached when the response has no unreadcounts array, or when its array is empty.
        return "0";
    }

    /**
     * Gets the ids of unread items newer than the stored latest time, then fetches that many
     * entries in batches of at most 200. It stops early when the parser says so, and stores the
     * newest item time seen. Only the size of the id list is used, not the ids themselves.
     */
    public int getFeedContent(String number) throws IOException {
        SharedPreferences settings = getContext().getSharedPreferences("Settings", Context.MODE_PRIVATE);
        String localLatestItemTime = settings.getString("Amber.LatestItemTime", "0");

        ArrayList<String> ids = getItemIds(number, localLatestItemTime);
        String continuation = null;
        int result = 0;
        // At most 2000 entries are fetched per sync, whatever the number of ids.
        int numberInt = Math.min(ids.size(), 2000);
        int amount;

        String latestItemTimeFetched = null;

        while (numberInt > 0) {
            // With 450 ids the batches are 200, 200, then 50. Each later batch continues from the
            // continuation the previous one returned.
            amount = Math.min(200, numberInt);
            SyncReturn syncReturn = fetchContent(continuation, amount, localLatestItemTime);
            result += syncReturn.getSyncCount();
            continuation = syncReturn.getContinuation();
            numberInt -= amount;

            // Only the first batch's latest time is kept, on the assumption that it holds the
            // newest entries.
            if (latestItemTimeFetched == null) {
                latestItemTimeFetched = syncReturn.getLatestItemTime();
            }

            if (syncReturn.isStopEarly()) {
                break;
            }
        }

        // Keep the newer of the stored and the fetched latest item time
        if (latestItemTimeFetched != null) {
            // The comparison is on strings, so it orders times correctly only when they have the
            // same number of digits.
            if (localLatestItemTime.compareTo(latestItemTimeFetched) < 0) {
                localLatestItemTime = latestItemTimeFetched;
            }
        }

        // Written even when nothing was fetched, in which case the stored value is written back
        // unchanged.
        settings.edit().putString("Amber.LatestItemTime", localLatestItemTime).apply();

        return result;
    }

    /**
     * Gets specific amount articles, with continuation.
     *
     * @param continuation        Continuation code, null if first time sync.
     * @param amount              How many articles to get in this batch.
     * @param localLatestItemTime Timestamp of the latest item stored locally.
     * @return Result of parsing this batch, including the next continuation code.
     */
    protected SyncReturn fetchContent(String continuation, int amount, String localLatestItemTime) throws IOException {
        // The first batch has no "c" parameter. Later batches append the continuation, which is
        // not URL-encoded here.
        String url;
        if (continuation == null) {
            url = mGetItemsAPI + "&n=" + amount;
        } else {
            url = mGetItemsAPI + "&n=" + amount + "&c=" + continuation;
        }

        return feedParser.parseEntries(doGet(url, null), localLatestItemTime, "ITEMS");
    }

    /**
     * A count of "0" returns an empty list without any request. Otherwise it requests up to that
     * many unread reading-list ids and filters them against local data.
     */
    public ArrayList<String> getItemIds(String number, String latestItemTime) throws IOException {
        ArrayList<String> ids;
        if (number.equals("0")) {
            ids = new ArrayList<>();
        } else {
            List<BasicNameValuePair> pairs = new ArrayList<>();
            pairs.add(new BasicNameValuePair("n", number));
            pairs.add(new BasicNameValuePair("r", "n"));
            pairs.add(new BasicNameValuePair("xt", "user/-/state/com.google/read"));
            pairs.add(new BasicNameValuePair("s", "user/-/state/com.google/reading-list"));
            pairs.add(new BasicNameValuePair("output", "json"));

            String result = doGet(mGetItemsIdsAPI, pairs);
            ids = parseItemIds(result, latestItemTime);
        }
        return ids;
    }

    /**
     * Collects the server's unread ids, marks local unread items read when the server no longer
     * lists them, and returns only the ids still to fetch. The ids are cut at the first item not
     * newer than latestItemTime, have items already stored removed, and are capped at 3000.
     */
    protected ArrayList<String> parseItemIds(String result, String latestItemTime) throws IOException {
        int latestItemIndex = -1;
        JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(result.getBytes()), "UTF-8"));
        ArrayList<String> idLong = new ArrayList<>();
        reader.beginObject();
        while (reader.hasNext()) {
            JsonToken token = reader.peek();
            if (token == JsonToken.NAME) {
                String name = reader.nextName();
                if (name.equals("itemRefs")) {
                    reader.beginArray();
                    boolean parsedOnce = false;
                    while (reader.hasNext()) {
                        // Remembers the list size after the first item that is not newer than
                        // latestItemTime. This marks where the newer items end in the server's
                        // order.
                        boolean parsedTemp = parseSingleItemId(idLong, reader, latestItemTime);
                        if (parsedTemp && !parsedOnce) {
                            parsedOnce = true;
                            latestItemIndex = idLong.size();
                        }
                    }
                    reader.endArray();
                } else {
                    reader.skipValue();
                }
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        // Local unread items, newest first. When there are none, the whole filtering block is
        // skipped and the uncut id list is returned.
        Cursor cursor = SQLiteHelper.getInstance(getContext()).getWritableDatabase().query("ITEMS", new String[]{"itemid"}, "read=?", new String[]{"false"}, null, null, "time DESC");
        if (cursor.moveToFirst()) {
            String firstLocal = null;
            ArrayList<String> locals = new ArrayList<>();
            do {
                if (firstLocal == null) {
                    firstLocal = cursor.getString(0);
                }
                locals.add(cursor.getString(0));
            } while (cursor.moveToNext());

            // The read check runs against the full server list before it is cut down. Cutting
            // first would wrongly mark older unread items as read.
            ArrayList<String> readElsewhere = (ArrayList<String>) locals.clone();
            // Find read items
            readElsewhere.removeAll(idLong);

            ContentValues cv = new ContentValues();
            cv.put("read", "true");
            // Each item is updated in its own statement. With no items read elsewhere, no update
            // runs.
            for (String alreadyRead : readElsewhere) {
                // Mark the item as read
                int ret = SQLiteHelper.getInstance(getContext()).getWritableDatabase().update("ITEMS", cv, "itemid=?", new String[]{alreadyRead});
                DebugUtils.d("SyncUtils", "Affected column: " + ret);
            }

            // Get items after the latest one
            if (latestItemIndex >= 0) {
                idLong = new ArrayList<>(idLong.subList(0, latestItemIndex));
            }
            // Make sure not sync locals already exist
            idLong.removeAll(locals);
            // Sync latest items only
            int lastSaveIndex = Math.min(3000, idLong.size());
            idLong = new ArrayList<>(idLong.subList(0, lastSaveIndex));
        }
        return idLong;
    }

    /**
     * Parse one item as id.
     *
     * @param list           List the parsed id is added to.
     * @param reader         JsonReader.
     * @param latestItemTime Timestamp of the latest item stored locally.
     * @return True if the item is not newer than the latest local item.
     */
    protected boolean parseSingleItemId(ArrayList<String> list, JsonReader reader, String latestItemTime) throws IOException {
        // Adds the item's id, converted by parseId, to list. It returns true as soon as its
        // timestampUsec is not greater than latestItemTime as a string, and false when the object
        // ends without such a timestamp.
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("id")) {
                list.add(parseId(reader.nextString()));
            } else if (name.equals("timestampUsec")) {
                String itemTime = reader.nextString();
                // For equal-length timestamps the string order matches numeric order. "1500" is
                // not newer than "1500", so the result is true.
                if (itemTime.compareTo(latestItemTime) <= 0) {
                    reader.endObject();
                    return true;
                }
            } else {
                reader.skipValue();
            }
        }

        reader.endObject();
        return false;
    }

    /**
     * Parse item id as long.
     *
     * @param idLong Long version id.
     * @return String version id.
     */
    protected String parseId(String idLong) {
        // The decimal id becomes 16 hex digits with leading zeros. For example, "255" gives
        // "00000000000000ff", which is appended to the item tag prefix. Negative values give their
        // 16-digit two's complement form.
        String idString = Long.toHexString(Long.parseLong(idLong));
        while (idString.length() < 16) {
            idString = "0" + idString;
        }
        return "tag:google.com,2005:reader/item/" + idString;
    }

    /**
     * Sends a GET with the stored AuthKey and the params URL-encoded as UTF-8 after "?". It
     * returns the body, or throws IOException on any non-2xx status. For that reason params must
     * be null for URLs that already contain "?".
     */
    private String doGet(String url, List<BasicNameValuePair> params) throws IOException {
        String query = "";
        if (params != null) {
            query = "?" + URLEncodedUtils.format(params, "utf-8");
        }
        Request request = new Request.Builder().addHeader("Authorization", "GoogleLogin auth=" + mSettings.getString("AuthKey", ""))
                .url(url + query).build();
        Response response = getClient().newCall(request).execute();
        if (response.isSuccessful()) {
            return response.body().string();
        } else {
            throw new IOException("Sync Failed");
        }
    }

    /**
     * Builds a form POST with Jsoup, sending the stored AuthKey header, and returns the text of
     * the response body. The cursor argument is not used.
     */
    protected String doPost(String uri, List<BasicNameValuePair> parameters, Object cursor) throws IOException {
        Connection conn = Jsoup.connect(uri).header("Authorization", "GoogleLogin auth=" + mSettings.getString("AuthKey", ""));
        for (BasicNameValuePair pair : parameters) {
            // Pairs with a null value are left out, so a missing token from getToken drops the "T"
            // field instead of breaking the request.
            if (pair.getValue() == null) {
                continue;
            }
            conn = conn.data(pair.getName(), pair.getValue());
        }
        Document doc = conn.post();
        return doc.body().text();
    }
}
