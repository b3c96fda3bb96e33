/*
 * Keeps a local SQLite reading store in step with the Feedly cloud API over OkHttp. Each synced
 * operation builds a JSON body or query pairs and passes it to doGet, sendRequestWithBody or
 * doDelete. Each of these helpers first calls getAccessToken, so a stale OAuth token is refreshed
 * before the request goes out. The "Settings" preferences hold the shared state: tokens, expiry,
 * last access time, the cached user id and LastSync. Pending star changes live in the STAR table,
 * flagged in its feedaddress column: "sync" to add, "remove" to delete, "true" once a star has
 * been sent. Parsing of responses and writes to ITEMS are left to FeedlyParser.
 */
package com.dravonex.deerreader.syncutils;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.JsonReader;
import android.util.Pair;

import com.dravonex.deerreader.AmberApplication;
import com.dravonex.deerreader.R;
import com.dravonex.deerreader.database.SQLiteHelper;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedlySync extends BaseSync {
	private AmberApplication mApplication;
	/**
	 * Both preference fields open the same "Settings" file, so a write through one is visible
	 * through the other.
	 */
	private SharedPreferences mSettings;
	private SharedPreferences settings;
	/**
	 * Turns response bodies into database rows and id lists; every fetch in this class hands its
	 * raw JSON here.
	 */
	private FeedlyParser parser;

	public FeedlySync(Context context, AmberApplication application) {
		super(context);
		mApplication = application;
		mSettings = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		settings = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		parser = new FeedlyParser(context, mApplication);
	}

	/**
	 * Reads only the top-level fields of a token response and stores them in one batched edit. It
	 * returns the access token, or null if the response has no "access_token".
	 */
	public static String parseToken(Context context, String input)
			throws IOException {
		JsonReader stream = new JsonReader(
				new InputStreamReader(new ByteArrayInputStream(input.getBytes())));
		stream.beginObject();
		String token = null;
		SharedPreferences.Editor editor = context.getSharedPreferences("Settings",Context.MODE_PRIVATE). edit();
		while (stream.hasNext()) {
			String name = stream.nextName();
			if (name.equals("access_token")) {
				token = stream.nextString();
				editor.putString("AuthKey", token);
			} else if (name.equals("refresh_token")) {
				editor.putString("RefreshToken", stream.nextString());
			} else if (name.equals("expires_in")) {
				// The value is read as a string, so a numeric JSON value is accepted; a
				// non-integer value makes Integer.valueOf throw.
				editor.putInt("ExpireIn", Integer.valueOf(stream.nextString()));
			} else if (name.equals("id")) {
				editor.putString("UserId", stream.nextString());
			} else {
				stream.skipValue();
			}
		}
		stream.endObject();
		// Stored in seconds, the same unit getAccessToken subtracts from the current time to judge
		// the token's age.
		editor.putLong("LastAccess", System.currentTimeMillis() / 1000);
		editor.putString("AccountType", "Feedly");
		editor.apply();
		return token;
	}

	/**
	 * A cached id is reused. Otherwise the profile is fetched and the id is cached, and an empty
	 * string is returned when the profile has no "id".
	 */
	private String getUserId() throws IOException {
		if (settings.getString("UserId", "").length() > 0) {
			return settings.getString("UserId", "");
		} else {
			String res = doGet("https://cloud.feedly.com/v3/profile", null);
			String userId = parseUserId(res);
			if (userId != null) {
				settings.edit().putString("UserId", userId).apply();
				return userId;
			} else
				return "";
		}
	}

	/**
	 * Returns the first top-level "id" value, stopping the read there, or null if there is none.
	 */
	private String parseUserId(String input) throws IOException {
		JsonReader stream = new JsonReader(
				new InputStreamReader(new ByteArrayInputStream(input.getBytes())));
		stream.beginObject();

		while (stream.hasNext()) {
			String name = stream.nextName();
			if (name.equals("id")) {
				return stream.nextString();
			} else {
				stream.skipValue();
			}
		}
		return null;
	}
	
	/**
	 * Hands the subscription list to the parser and always returns 0, whatever was parsed.
	 */
	@Override
	public int getSubscriptions(String sessionId) throws IOException {
		String res = doGet("https://cloud.feedly.com/v3/subscriptions", null);
		parser.parseSubscription(res);
		return 0;
	}

	/**
	 * Gets the server's unread total and requests that many unread ids. Ids already unread locally
	 * are dropped, and the rest are fetched in batches of at most 500 and stored by the parser.
	 * Returns the sum of the parser's sync counts.
	 */
	@Override
	public int getArticles(String sessionId) throws IOException {
		int unread = getUnreadCountInt(sessionId);
		ArrayList<String> idList = getUnreadItems(String.valueOf(unread));
		// At most 2000 ids are fetched per sync. Example: 1200 ids give batches 0–499, 500–999 and
		// 1000–1199, three requests in all.
		int total = Math.min(idList.size(), 2000);
		int start = 0;
		int returnTotal = 0;
		SyncReturn syncReturn;
		while (start < total) {
			int count = Math.min(total, 500);
			JSONArray idJsonArray = new JSONArray();
			for (int i = start; i < Math.min(idList.size(), start + count); i++) {
				idJsonArray.put(idList.get(i));
			}
			JSONObject idJsonObject = new JSONObject();
			try {
				idJsonObject.put("ids", idJsonArray);
				String res = sendRequestWithBody(
						"https://cloud.feedly.com/v3/entries/.mget", "POST", idJsonObject);
				syncReturn = parser.parseEntries(res, "0", "ITEMS");
				returnTotal += syncReturn.getSyncCount();
				// The start moves by the ids actually sent, so the last, shorter batch ends the
				// loop exactly at total.
				start += idJsonArray.length();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		idList.clear();
		return returnTotal;
	}

	public int getUnreadCountInt(String sessionId) throws IOException {
		String result = doGet("https://cloud.feedly.com/v3/markers/counts", null);
		return parser.parseUnread(result);
	}

	/**
	 * Sends every pending unstar (STAR rows flagged "remove") in one DELETE on the saved tag, with
	 * the ids joined by commas.
	 */
	@Override
	public int postUnstarred(String sessionId) throws JSONException, IOException {
		StringBuilder itemIds = new StringBuilder();
		Cursor c = SQLiteHelper.getInstance(getContext()).getWritableDatabase()
				.query("STAR", new String[] { "itemid" }, "feedaddress=?",
						new String[] { "remove" }, null, null, null);
		// Returning early here also guarantees that itemIds is non-empty below, so the substring
		// that strips the trailing comma has a valid end index.
		if (c.getCount() == 0) {
			c.close();
			return 0;
		}
		ContentValues cv = new ContentValues();
		cv.put("feedaddress", "true");
		while (c.moveToNext()) {
			itemIds.append(c.getString(0));
			itemIds.append(",");
		}
		c.close();
		// Both the tag id and the comma-joined id list are URL-encoded, because each fills a
		// single path segment.
		doDelete("https://cloud.feedly.com/v3/tags/"
                + URLEncoder.encode("user/" + getUserId() + "/tag/global.saved", "UTF-8") + "/"
				+ URLEncoder.encode(itemIds.toString().substring(0, itemIds.length() - 1), "UTF-8"));
		// The rows go only once the server has the unstars, so a failed request is sent again.
		for (String itemId : itemIds.toString().split(",")) {
			SQLiteHelper.getInstance(getContext()).getWritableDatabase()
					.delete("STAR", "itemid=?", new String[] { itemId });
		}
		return 0;
	}

	/**
	 * Sends a keepUnread marker for just this one entry; the feed address is not used.
	 */
	@Override
	public int postUnread(String sessionId, String feedaddress, String itemid)
			throws IOException, JSONException {
		JSONObject object = new JSONObject();
		object.put("action", "keepUnread");
		object.put("type", "entries");
		JSONArray array = new JSONArray();
		array.put(itemid);
		object.put("entryIds", array);
		sendRequestWithBody("https://cloud.feedly.com/v3/markers", "POST", object);
		return 0;
	}

	/**
	 * Returns -1 if building the body or the request fails and 0 on success, so callers learn of
	 * failure from the code, not an exception.
	 */
	@Override
	public int subscribeFeed(String sessionId, String feedaddress,
			String feedtitle) {
		JSONObject object = new JSONObject();
		try {
			object.put("id", feedaddress);
			object.put("title", feedtitle);
			sendRequestWithBody("https://cloud.feedly.com/v3/subscriptions", "POST", object);
		} catch (JSONException e) {
			e.printStackTrace();
			return -1;
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
		return 0;
	}

	/**
	 * The feed id is URL-encoded because it fills one path segment.
	 */
	@Override
	public int unsubscribeFeed(String sessionId, String feedaddress)
			throws IOException {
		doDelete("https://cloud.feedly.com/v3/subscriptions/" + URLEncoder.encode(feedaddress, "utf-8"));
		return 0;
	}

	/**
	 * Request and JSON failures are only printed, and 0 is returned in every case.
	 */
	@Override
	public int markItemAsRead(String feedId, String itemId) {
		try {
			JSONObject object = new JSONObject();
			object.put("action", "markAsRead");
			object.put("type", "entries");
			JSONArray array = new JSONArray();
			array.put(itemId);
			object.put("entryIds", array);
			sendRequestWithBody("https://cloud.feedly.com/v3/markers", "POST", object);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Pulls read state from the server first, then pushes the batch's read entries in one marker
	 * request and its read feeds or categories through markCategory.
	 */
	@Override
	public int markMultipleItemAsRead(SyncBatch syncBatch) throws IOException, JSONException {
		// Runs only when a LastSync value exists; it brings server-side reads since then into the
		// local store before local reads are sent.
		if(settings.getString("LastSync", "").length() > 0){
			updateLocalReadItems(settings.getString("LastSync", ""));
		}
		ArrayList<String> readIds = syncBatch.getReadItems();
		ArrayList<String> readFeeds = syncBatch.getReadFeeds();
		// Nothing is sent when the batch is empty, but the server read pull above has still run.
		if(readIds.size() == 0 && readFeeds.size() == 0){
			return 0;
		}
		JSONObject object = new JSONObject();
		object.put("action", "markAsRead");
		object.put("type", "entries");
		JSONArray array = new JSONArray();
		ArrayList<String> readCates = new ArrayList<>();
		for(String feed : readFeeds){
			readCates.add(feed);
		}
		for(String id : readIds){
			array.put(id);
		}
		if(array.length() > 0) {
			object.put("entryIds", array);
			sendRequestWithBody("https://cloud.feedly.com/v3/markers", "POST", object);
		}
		if(readCates.size() > 0){
			markCategory(readCates);
		}
		return 0;
	}

	/**
	 *
	 * @param lastReadEntryId last read entry ID
	 * @param lastReadIdTime last read entry time
	 * @param selection
	 * @param selectionArgs
	 * @return new String array with first index of lastReadEntryId and second index of lastReadIdTime
	 */
	private String[] getLastReadEntryId(String lastReadEntryId, String lastReadIdTime, String selection, String[] selectionArgs){
		// Looks up the newest ITEMS row that matches the selection, where a null selection matches
		// every item. It keeps whichever of that row and the passed-in pair has the greater time
		// string.
		String newEntry, newTime;
		Cursor c = SQLiteHelper.getInstance(getContext()).getWritableDatabase()
				.query("ITEMS", new String[] { "itemid", "time" }, selection,
						selectionArgs, null, null, "time DESC", "1");
		if (c.moveToFirst()) {
			newEntry = c.getString(0);
			newTime = c.getString(1);
			if(lastReadEntryId == null){
				lastReadEntryId = newEntry;
				lastReadIdTime = newTime;
			}else {
				// Times are compared as strings. Example: a previous time "500" against a new
				// "700" gives a negative result, so the "700" entry is kept.
				if(lastReadIdTime.compareTo(newTime) < 0){
					lastReadEntryId = newEntry;
					lastReadIdTime = newTime;
				}
			}
		}
		c.close();
		return new String[] {lastReadEntryId, lastReadIdTime};
	}

	/**
	 * Splits the ids into feeds (starting "feed/") and categories, and maps each category to a
	 * server category name. It sends up to two markAsRead requests, each carrying one
	 * lastReadEntryId: the newest local item across all the given feeds and categories.
	 */
	private void markCategory(ArrayList<String> cates) throws JSONException, IOException {
		if(cates.size() == 0) {
			return;
		}
		String lastReadEntryId = null;
		String lastReadIdTime = null;
		String selection;
		String[] selectionArgs;
		JSONObject objectFeed = new JSONObject();
		objectFeed.put("action", "markAsRead");
		objectFeed.put("type", "feeds");
		JSONObject objectCate = new JSONObject();
		objectCate.put("action", "markAsRead");
		objectCate.put("type", "categories");
		JSONArray arrayFeed = new JSONArray();
		JSONArray arrayCate = new JSONArray();
		// Every category id sent is rebuilt under this user's prefix, whatever form it had
		// locally.
		String catePrefix = "user/" + getUserId() + "/category/";
		for (String cate : cates) {
			if (cate.startsWith("feed/")) {
				arrayFeed.put(cate);
				selection = "feedname=?";
				selectionArgs = new String[]{cate};
				String[] lastReads = getLastReadEntryId(lastReadEntryId, lastReadIdTime, selection, selectionArgs);
				lastReadEntryId = lastReads[0];
				lastReadIdTime = lastReads[1];
			} else {
                // The reading list maps to "global.all", and its newest entry is searched over all
                // local items with no filter.
                if(cate.equals("user/-/state/com.google/reading-list")){
                    cate = "global.all";
					String[] lastReads = getLastReadEntryId(lastReadEntryId, lastReadIdTime, null, null);
					lastReadEntryId = lastReads[0];
					lastReadIdTime = lastReads[1];
                }else {
                    // Example: "user/-/label/Tech" becomes "Tech". Local items are then matched on
                    // feedtag "Tech", and "user/<id>/category/Tech" is sent.
                    if (cate.startsWith("user/-/label/")) {
                        cate = cate.substring("user/-/label/".length());
                    } else if(cate.equals(getContext().getString(R.string.tag_uncategorized))){
                        cate = "global.uncategorized";
                    }
					selection = "feedtag=?";
					selectionArgs = new String[]{cate};
					String[] lastReads = getLastReadEntryId(lastReadEntryId, lastReadIdTime, selection, selectionArgs);
					lastReadEntryId = lastReads[0];
					lastReadIdTime = lastReads[1];
                }
                arrayCate.put(catePrefix + cate);
            }
		}
		// Categories are sent before feeds, and each request goes only when its list is non-empty.
		if (arrayCate.length() > 0) {
			objectCate.put("categoryIds", arrayCate);
			objectCate.put("lastReadEntryId", lastReadEntryId);
			sendRequestWithBody("https://cloud.feedly.com/v3/markers", "POST", objectCate);
		}
		if (arrayFeed.length() > 0){
			objectFeed.put("feedIds", arrayFeed);
			objectFeed.put("lastReadEntryId", lastReadEntryId);
			sendRequestWithBody("https://cloud.feedly.com/v3/markers", "POST", objectFeed);
		}
	}

	/**
	 * Collects the local unread ids newest first. It asks the server for read markers newer than
	 * the oldest of them and passes both to the parser, then returns the list.
	 */
	private ArrayList<String> syncReadItems() throws IOException {
		Cursor c = SQLiteHelper.getInstance(getContext()).getWritableDatabase()
				.query("ITEMS", new String[] { "itemid", "time" }, "read=?",
						new String[] { "false" }, null, null, "time DESC");
		ArrayList<String> localUnreadList = new ArrayList<>();
		// The time of the oldest local unread item bounds the read markers fetched below
		String oldestUnreadTime = null;
		while (c.moveToNext()) {
			localUnreadList.add(c.getString(0));
			// Rows are sorted by time descending, so the last row holds the oldest unread time.
			if (c.isLast()) {
				oldestUnreadTime = c.getString(1);
			}
		}
		// With no local unread items no request is made, and an empty list is returned.
		if (oldestUnreadTime != null) {
			ArrayList<Pair<String, String>> pairs = new ArrayList<>();
			pairs.add(new Pair<String, String>("newerThan", oldestUnreadTime));
			String res = doGet("https://cloud.feedly.com/v3/markers/reads", pairs);
			try {
				parser.syncReadItems(res, localUnreadList);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return localUnreadList;
	}

	/**
	 * Asks for the ids of the newest unread entries in the user's "global.all" category, limited
	 * to unreadCount.
	 */
	private ArrayList<String> getUnreadItems(String unreadCount)
			throws IOException {
		ArrayList<Pair<String, String>> pairs = new ArrayList<>();
		pairs.add(new Pair<>("ranked", "newest"));
		pairs.add(new Pair<>("unreadOnly", "true"));
		pairs.add(new Pair<>("count", unreadCount));
        String globalAll = URLEncoder.encode("user/" + getUserId() + "/category/global.all", "utf-8");
		String res = doGet("https://cloud.feedly.com/v3/streams/"+ globalAll + "/ids", pairs);
		ArrayList<String> serverUnreadList = parser.getItemIds(res);
		ArrayList<String> localUnreadList = syncReadItems();
		// Ids already held locally as unread are removed, so only entries not yet stored get
		// fetched.
		serverUnreadList.removeAll(localUnreadList);

		return serverUnreadList;
	}

	/**
	 * Reconciles stars with the server's saved tag, looking at up to 1000 saved ids. Example:
	 * server {a, b} and local {b, c} give: c's row is deleted, and a is fetched and parsed.
	 */
	@Override
	public int getStarredItems(String sessionId) throws IOException {
		ArrayList<Pair<String, String>> pairs = new ArrayList<>();
		pairs.add(new Pair<>("ranked", "newest"));
		pairs.add(new Pair<>("count", "1000"));
        String globalSaved = URLEncoder.encode("user/" + getUserId() + "/tag/global.saved", "utf-8");
		String res = doGet("https://cloud.feedly.com/v3/streams/" + globalSaved + "/ids", pairs);
		ArrayList<String> idList = parser.getItemIds(res);
		// Compare to local cache
		Cursor c = SQLiteHelper.getInstance(getContext()).getWritableDatabase()
				.query("STAR", new String[] { "itemid" }, null, null, null,
						null, null);
		ArrayList<String> local = new ArrayList<>();
		while (c.moveToNext()) {
			local.add(c.getString(0));
		}
		// Collection.removeAll() modifies the original list, so we need a
		// clone
		ArrayList<String> idListClone = (ArrayList<String>) idList.clone();
		ArrayList<String> localClone = (ArrayList<String>) local.clone();
		// Local ids absent on the server are the stars to drop locally.
		local.removeAll(idListClone);
		for (String id : local) {
			SQLiteHelper.getInstance(getContext()).getWritableDatabase()
					.delete("STAR", "itemid=?", new String[] { id });
		}
		// Server ids absent locally are the only entries fetched below.
		idList.removeAll(localClone);
		if (idList.size() == 0) {
			return 0;
		}
		JSONObject object = new JSONObject();
		JSONArray array = new JSONArray();
		for (String id : idList) {
			array.put(id);
		}
		try {
			object.put("ids", array);
			String result = sendRequestWithBody(
					"https://cloud.feedly.com/v3/entries/.mget", "POST", object);
			parser.parseEntries(result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Sends every pending star (STAR rows flagged "sync") in one PUT on the saved tag, then flags
	 * those rows "true".
	 */
	@Override
	public int postStarredItem(String sessionId) throws IOException {
		Cursor c = SQLiteHelper.getInstance(getContext()).getWritableDatabase()
				.query("STAR", new String[] { "itemid" }, "feedaddress=?",
						new String[] { "sync" }, null, null, null);
		if (c.getCount() == 0) {
			c.close();
			return 0;
		}
		JSONArray array = new JSONArray();
		ContentValues cv = new ContentValues();
		cv.put("feedaddress", "true");
		while (c.moveToNext()) {
			array.put(c.getString(0));
		}
		c.close();
        String globalSaved = URLEncoder.encode("user/" + getUserId() + "/tag/global.saved", "utf-8");
		JSONObject object = new JSONObject();
		try {
			object.put("entryIds", array);
			// This PUT is the only request in this class that goes through sendRequestWithBody's
			// non-POST branch.
			sendRequestWithBody("https://cloud.feedly.com/v3/tags/" + globalSaved, "PUT", object);
			// The rows are marked sent only once the server has the stars.
			for (int i = 0; i < array.length(); i++) {
				SQLiteHelper.getInstance(getContext()).getWritableDatabase()
						.update("STAR", cv, "itemid=?", new String[] { array.getString(i) });
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Moves the feed into the named folder by posting its subscription again with that single
	 * category.
	 */
	@Override
	public String addFolder(String sessionId, String foldername, String feedname)
			throws IOException {
		return updateFolder(foldername, feedname, false);
	}

	/**
	 * Returns the server's response body on success. On a local failure it returns a message
	 * string instead of throwing, so callers must tell the two apart by content.
	 */
	private String updateFolder(String foldername, String feedname,
			boolean isDelete) throws IOException {
		Cursor c = SQLiteHelper.getInstance(getContext()).getWritableDatabase()
				.query("SUBLIST", null, "feedname=?", new String[] { feedname },
						null, null, null, "1");
		// The feed must exist in SUBLIST, because its title and website are copied from that row.
		if (!c.moveToNext()) {
			return "Cursor cannot move to proper position";
		}
		JSONObject object = new JSONObject();
		try {
			object.put("id", feedname);
			object.put("title", c.getString(c.getColumnIndex("feedtitle")));
			JSONArray array = new JSONArray();
			// When deleting, the categories array stays empty, and the subscription is posted with
			// no category.
			if (!isDelete) {
				JSONObject categoryObject = new JSONObject();
				categoryObject.put("id", "user/" + getUserId() + "/category/"
						+ foldername);
				categoryObject.put("label", foldername);
				array.put(categoryObject);
			}
			object.put("categories", array);
			Cursor updateCursor = SQLiteHelper.getInstance(getContext()).getWritableDatabase()
					.query("ITEMS", new String[] { "time" }, "feedname=?",
							new String[] { feedname }, null, null,
							"time DESC", "1");
			if (!updateCursor.moveToFirst()) {
				return "Updated cursor cannot move to proper position";
			}
			// The time of the feed's newest local item is sent as "updated"; a feed with no stored
			// items stops before any request.
			object.put("updated", updateCursor.getString(0));
			updateCursor.close();
			object.put("website", c.getString(c.getColumnIndex("feedURL")));
			return sendRequestWithBody(
					"https://cloud.feedly.com/v3/subscriptions", "POST", object);
		} catch (JSONException e) {
			e.printStackTrace();
			return e.getMessage();
		}
	}

	/**
	 * Fetches read markers newer than the given time and lets the parser apply them to local
	 * items.
	 */
	private void updateLocalReadItems(String last) throws IOException {
		ArrayList<Pair<String, String>> pairs = new ArrayList<>();
		pairs.add(new Pair<>("newerThan", last));
		String res = doGet(
				"https://cloud.feedly.com/v3/markers/reads", pairs);
		parser.updateReads(res, last);
	}

	/**
	 * Returns an "OAuth "-prefixed header value. The token is reused while its age in seconds is
	 * between 0 and one day short of its lifetime. Example: the default 604800-second lifetime
	 * allows reuse up to 518400 seconds (6 days), after which it is refreshed.
	 */
	private String getAccessToken() throws IOException {
		long lastAccess = mSettings.getLong("LastAccess", 0);
		int expire = mSettings.getInt("ExpireIn", 3600 * 24 * 7);
		long diff = System.currentTimeMillis() / 1000 - lastAccess;
		if (diff > 0 && diff < expire - 86400) {
			return "OAuth " + mSettings.getString("AuthKey", null);
		}
		List<BasicNameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("refresh_token", mSettings.getString(
				"RefreshToken", "")));
		params.add(new BasicNameValuePair("client_id", "YOUR_CLIENT_ID"));
		params.add(new BasicNameValuePair("client_secret",
				"YOUR_CLIENT_SECRET"));
		params.add(new BasicNameValuePair("grant_type", "refresh_token"));
		// The refresh call uses the client directly rather than a request helper, which would call
		// getAccessToken again. parseToken then stores the new token and a fresh LastAccess.
		Request request = new Request.Builder()
				.url("https://cloud.feedly.com/v3/auth/token?"
						+ URLEncodedUtils.format(params, "utf-8")).post(null)
				.build();
		Response response = getClient().newCall(request).execute();
		if (response.code() != 200) {
			throw new IOException("Feedly access refresh failed");
		} else {
			String result = response.body().string();
			return "OAuth " + parseToken(getContext(), result);
		}
	}

	/**
	 * Asks for up to 30 feeds matching the keyword; a parse failure yields an empty list instead
	 * of an exception.
	 */
	@Override
	public ArrayList<FeedInfo> searchFeeds(String keyword) throws IOException {
		ArrayList<Pair<String, String>> pairs = new ArrayList<>();
		pairs.add(new Pair<>("q", keyword));
		pairs.add(new Pair<>("n", "30"));
		String result = doGet("https://cloud.feedly.com/v3/search/feeds",
				pairs);
		ArrayList<FeedInfo> infos = new ArrayList<>();
		try {
			infos = parser.parseSearchResult(result);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return infos;
	}

	/**
	 * Sends body.toString() as JSON. Any method other than "POST" is sent as PUT. A response
	 * outside the 2xx range throws, with the server's body in the message.
	 */
	private String sendRequestWithBody(String url, String method, Object body)
			throws IOException {
		Request request;
		if (method.equals("POST")) {
			request = new Request.Builder()
					.addHeader("Authorization", getAccessToken())
					.addHeader("Content-Type", "application/json")
					.post(RequestBody.create(JSON, body.toString())).url(url)
					.build();
		} else {
			request = new Request.Builder()
					.addHeader("Authorization", getAccessToken())
					.addHeader("Content-Type", "application/json")
					.put(RequestBody.create(JSON, body.toString())).url(url)
					.build();
		}
		Response response = getClient().newCall(request).execute();
		if (!response.isSuccessful()) {
			throw new IOException("Feedly Sync failed, "
					+ response.body().string());
		}
		return response.body().string();
	}

	/**
	 * Builds the query string from the pairs, URL-encoded as UTF-8; null params give an empty
	 * query after the "?".
	 */
	private String doGet(String url, ArrayList<Pair<String, String>> params)
			throws IOException {
		List<BasicNameValuePair> p = new ArrayList<>();
		if (params != null) {
			for (Pair<String, String> pair : params) {
				p.add(new BasicNameValuePair(pair.first, pair.second));
			}
		}
		Request request = new Request.Builder()
				.addHeader("Authorization", getAccessToken())
				.url(url + "?" + URLEncodedUtils.format(p, "utf-8")).build();
		Response response = getClient().newCall(request).execute();

		if (!response.isSuccessful()) {
			throw new IOException("Feedly Sync failed " + response.body()
					.string());
		}
		return response.body().string();
	}

	/**
	 * Sends an authorized DELETE and returns the response body; a response outside the 2xx range
	 * throws without the body in the message.
	 */
	private String doDelete(String url) throws IOException {
		Request request = new Request.Builder()
				.addHeader("Authorization", getAccessToken()).url(url)
				.delete().build();
		Response response = getClient().newCall(request).execute();
		if (!response.isSuccessful()) {
			throw new IOException("Feedly Sync failed");
		}
		return response.body().string();

	}
}
