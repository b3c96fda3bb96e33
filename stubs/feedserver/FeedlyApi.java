// Part of the replacement feed-service server (see FeedServer): Feedly's v3 API as the app uses
// it, with OAuth access and refresh tokens.
package feedserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

class FeedlyApi {
    static final String USER_ID = "feedly-user";
    private static final String CATEGORY = "user/" + USER_ID + "/category/";
    private static final String SAVED = "user/" + USER_ID + "/tag/global.saved";

    private final FeedServer server;
    private final Set<String> codes = new HashSet<>();
    private final Set<String> accessTokens = new HashSet<>();
    /** Refresh token to the user it was issued for. */
    private final Map<String, String> refreshTokens = new HashMap<>();

    FeedlyApi(FeedServer server) {
        this.server = server;
    }

    /** Access tokens stop working, as when they expire; refresh tokens still do. */
    synchronized void expireAccessTokens() {
        accessTokens.clear();
    }

    synchronized FeedServer.Reply handle(FeedServer.Call call) {
        String[] segments = call.rawPath.split("/");
        // segments: "", "v3", resource, ...
        String resource = segments.length > 2 ? segments[2] : "";
        if (resource.equals("auth")) {
            return auth(call, segments.length > 3 ? segments[3] : "");
        }
        String auth = call.header("Authorization");
        if (auth == null || !auth.startsWith("OAuth ")
                || !accessTokens.contains(auth.substring(6))) {
            return FeedServer.Reply.text(401, "{\"errorCode\":401,\"errorMessage\":\"unauthorized\"}");
        }
        FeedStore store = server.store;
        switch (resource) {
            case "profile": {
                JsonObject profile = new JsonObject();
                profile.addProperty("id", USER_ID);
                return FeedServer.Reply.json(profile);
            }
            case "subscriptions":
                if (call.method.equals("GET")) {
                    JsonArray list = new JsonArray();
                    for (FeedStore.Feed feed : store.subscriptions()) {
                        list.add(subscription(feed));
                    }
                    return FeedServer.Reply.json(list);
                } else if (call.method.equals("DELETE")) {
                    FeedStore.Feed feed = store.feedByUrl(FeedServer.decode(segments[3]));
                    if (feed == null) {
                        return null;
                    }
                    feed.subscribed = false;
                    return FeedServer.Reply.json(new JsonObject());
                } else {
                    return subscribe(JsonParser.parseString(call.body).getAsJsonObject());
                }
            case "markers":
                if (segments.length > 3 && segments[3].equals("counts")) {
                    return counts();
                } else if (segments.length > 3 && segments[3].equals("reads")) {
                    return reads(Long.parseLong(call.param("newerThan")));
                }
                return mark(JsonParser.parseString(call.body).getAsJsonObject());
            case "streams": {
                JsonArray ids = new JsonArray();
                // Without a count this stub sends up to 1000 ids and never a continuation, so ids
                // past the count are lost; Feedly defaults to 20 and pages the rest with a
                // continuation.
                int count = call.param("count") == null ? 1000 : Integer.parseInt(call.param("count"));
                boolean unreadOnly = "true".equals(call.param("unreadOnly"));
                for (FeedStore.Entry entry : stream(FeedServer.decode(segments[3]))) {
                    if (ids.size() < count && !(unreadOnly && entry.read)) {
                        ids.add(entry.hexId());
                    }
                }
                JsonObject result = new JsonObject();
                result.add("ids", ids);
                return FeedServer.Reply.json(result);
            }
            case "entries": {
                JsonArray list = new JsonArray();
                for (JsonElement id : JsonParser.parseString(call.body).getAsJsonObject()
                        .getAsJsonArray("ids")) {
                    FeedStore.Entry entry = store.entry(id.getAsString());
                    if (entry != null) {
                        list.add(entry(entry));
                    }
                }
                return FeedServer.Reply.json(list);
            }
            // The tag named in the path is ignored, so any tag stars or unstars here, whereas
            // Feedly keeps user tags apart and only global.saved means saved.
            case "tags": {
                // PUT tags/{tag} stars the body's entries; DELETE tags/{tag}/{ids} unstars.
                boolean star = call.method.equals("PUT");
                List<String> ids = new ArrayList<>();
                if (star) {
                    for (JsonElement id : JsonParser.parseString(call.body).getAsJsonObject()
                            .getAsJsonArray("entryIds")) {
                        ids.add(id.getAsString());
                    }
                } else {
                    for (String id : FeedServer.decode(segments[4]).split(",")) {
                        ids.add(id);
                    }
                }
                for (String id : ids) {
                    FeedStore.Entry entry = store.entry(id);
                    if (entry != null) {
                        store.setStarred(entry, star);
                    }
                }
                return FeedServer.Reply.json(new JsonObject());
            }
            case "search": {
                JsonArray results = new JsonArray();
                for (FeedStore.Feed feed : store.search(call.param("q"))) {
                    JsonObject result = new JsonObject();
                    result.addProperty("feedId", feed.streamId());
                    result.addProperty("title", feed.title);
                    result.addProperty("website", feed.siteUrl);
                    // The subscriber count is just 0 or 1 and velocity is always 1.0 here, not
                    // Feedly's real subscriber numbers and posting rates.
                    result.addProperty("subscribers", feed.subscribed ? 1 : 0);
                    result.addProperty("velocity", 1.0);
                    results.add(result);
                }
                JsonObject result = new JsonObject();
                result.addProperty("hint", call.param("q"));
                result.add("results", results);
                return FeedServer.Reply.json(result);
            }
            default:
                return null;
        }
    }

    /** The sign-in page redirects at once with a code; the token endpoint trades it. */
    private FeedServer.Reply auth(FeedServer.Call call, String action) {
        if (action.equals("auth")) {
            String code = UUID.randomUUID().toString();
            codes.add(code);
            return FeedServer.Reply.redirect(call.param("redirect_uri") + "?code=" + code
                    + "&state=" + call.param("state"));
        }
        // The token step reads neither a client id nor a client secret, both of which Feedly
        // checks before it grants tokens.
        String user = null;
        String refresh = call.param("refresh_token");
        if ("authorization_code".equals(call.param("grant_type"))
                && codes.remove(call.param("code"))) {
            user = USER_ID;
            refresh = UUID.randomUUID().toString();
            refreshTokens.put(refresh, user);
        } else if ("refresh_token".equals(call.param("grant_type"))) {
            user = refreshTokens.get(refresh);
        }
        if (user == null) {
            return FeedServer.Reply.text(401, "{\"errorCode\":401,\"errorMessage\":\"bad grant\"}");
        }
        String token = UUID.randomUUID().toString();
        accessTokens.add(token);
        JsonObject result = new JsonObject();
        result.addProperty("id", user);
        result.addProperty("access_token", token);
        result.addProperty("refresh_token", refresh);
        // Here expires_in always claims a week, but tokens last until expireAccessTokens is
        // called, while Feedly's tokens lapse on their own.
        result.addProperty("expires_in", 604800);
        result.addProperty("token_type", "Bearer");
        return FeedServer.Reply.json(result);
    }

    private static JsonObject subscription(FeedStore.Feed feed) {
        JsonObject object = new JsonObject();
        object.addProperty("id", feed.streamId());
        object.addProperty("title", feed.title);
        object.addProperty("website", feed.siteUrl);
        object.addProperty("sortid", String.valueOf(feed.id));
        object.add("categories", categories(feed));
        return object;
    }

    private static JsonArray categories(FeedStore.Feed feed) {
        JsonArray categories = new JsonArray();
        if (!feed.label.isEmpty()) {
            JsonObject category = new JsonObject();
            category.addProperty("id", CATEGORY + feed.label);
            category.addProperty("label", feed.label);
            categories.add(category);
        }
        return categories;
    }

    /** Subscribes to a catalogue feed, or moves a subscription to the given categories. */
    private FeedServer.Reply subscribe(JsonObject body) {
        FeedStore.Feed feed = server.store.feedByUrl(body.get("id").getAsString());
        if (feed == null) {
            return FeedServer.Reply.text(400, "{\"errorCode\":400,\"errorMessage\":\"no feed\"}");
        }
        feed.subscribed = true;
        if (body.has("categories")) {
            JsonArray categories = body.getAsJsonArray("categories");
            // Only the first category is kept, since a feed holds one label here, whereas Feedly
            // lets a subscription sit in several categories.
            feed.label = categories.size() == 0 ? ""
                    : categories.get(0).getAsJsonObject().get("label").getAsString();
        }
        JsonArray result = new JsonArray();
        result.add(subscription(feed));
        return FeedServer.Reply.json(result);
    }

    /** The entries of a stream: a feed, a category, global.all or the saved tag. */
    private List<FeedStore.Entry> stream(String streamId) {
        List<FeedStore.Entry> list = new ArrayList<>();
        for (FeedStore.Entry entry : server.store.entries()) {
            if (streamId.equals(SAVED) ? entry.starred : inStream(entry, streamId)) {
                list.add(entry);
            }
        }
        return list;
    }

    private static boolean inStream(FeedStore.Entry entry, String streamId) {
        if (streamId.equals(CATEGORY + "global.all")) {
            return true;
        } else if (streamId.equals(CATEGORY + "global.uncategorized")) {
            return entry.feed.label.isEmpty();
        } else if (streamId.startsWith(CATEGORY)) {
            return entry.feed.label.equals(streamId.substring(CATEGORY.length()));
        }
        return entry.feed.streamId().equals(streamId);
    }

    private FeedServer.Reply counts() {
        JsonArray counts = new JsonArray();
        int all = 0;
        Map<String, Integer> byFeed = new HashMap<>();
        for (FeedStore.Entry entry : server.store.entries()) {
            if (!entry.read) {
                all++;
                byFeed.merge(entry.feed.streamId(), 1, Integer::sum);
            }
        }
        // Only global.all and one count per feed are sent, while Feedly's reply also gives a count
        // for each category.
        counts.add(count(CATEGORY + "global.all", all));
        for (Map.Entry<String, Integer> feed : byFeed.entrySet()) {
            counts.add(count(feed.getKey(), feed.getValue()));
        }
        JsonObject result = new JsonObject();
        result.add("unreadcounts", counts);
        return FeedServer.Reply.json(result);
    }

    private static JsonObject count(String id, int count) {
        JsonObject object = new JsonObject();
        object.addProperty("id", id);
        object.addProperty("count", count);
        object.addProperty("updated", System.currentTimeMillis());
        return object;
    }

    /** The entries marked read since newerThan (ms). */
    private FeedServer.Reply reads(long newerThan) {
        JsonArray entries = new JsonArray();
        for (FeedStore.Entry entry : server.store.entries()) {
            if (entry.read && entry.readAt > newerThan) {
                entries.add(entry.hexId());
            }
        }
        JsonObject result = new JsonObject();
        result.add("entries", entries);
        result.add("feeds", new JsonArray());
        return FeedServer.Reply.json(result);
    }

    /**
     * markAsRead or keepUnread for entries; markAsRead for feeds or categories up to the last
     * read entry the app saw.
     */
    private FeedServer.Reply mark(JsonObject body) {
        FeedStore store = server.store;
        boolean read = body.get("action").getAsString().equals("markAsRead");
        String type = body.get("type").getAsString();
        if (type.equals("entries")) {
            for (JsonElement id : body.getAsJsonArray("entryIds")) {
                FeedStore.Entry entry = store.entry(id.getAsString());
                if (entry != null) {
                    store.setRead(entry, read);
                }
            }
        } else {
            // For feeds and categories every action marks read and asOf is ignored, so without
            // lastReadEntryId the whole stream is marked; Feedly also honours asOf and
            // undoMarkAsRead there.
            FeedStore.Entry last = body.has("lastReadEntryId") && !body.get("lastReadEntryId")
                    .isJsonNull() ? store.entry(body.get("lastReadEntryId").getAsString()) : null;
            for (JsonElement id : body.getAsJsonArray(type.equals("feeds") ? "feedIds"
                    : "categoryIds")) {
                for (FeedStore.Entry entry : stream(id.getAsString())) {
                    if (last == null || entry.crawled <= last.crawled) {
                        store.setRead(entry, true);
                    }
                }
            }
        }
        return FeedServer.Reply.json(new JsonObject());
    }

    private static JsonObject entry(FeedStore.Entry entry) {
        JsonObject object = new JsonObject();
        object.addProperty("id", entry.hexId());
        object.addProperty("title", entry.title);
        object.addProperty("crawled", entry.crawled);
        object.addProperty("published", entry.published);
        object.addProperty("unread", !entry.read);
        // Engagement is always 0 in this stub rather than Feedly's popularity figure.
        object.addProperty("engagement", 0);
        ReaderApi.addItemParts(object, entry);
        object.add("categories", categories(entry.feed));
        return object;
    }
}
