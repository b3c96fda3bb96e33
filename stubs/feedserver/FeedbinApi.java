// Part of the replacement feed-service server (see FeedServer): the Feedbin v2 API (Feedja's v1
// has the same shape) with Basic authentication, and the feed find API that the Feedbin and
// Google Reader back ends search with.
package feedserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

class FeedbinApi {
    /** Feeds' ids here are their subscription ids plus this. */
    private static final long FEED_ID_OFFSET = 1000;
    private static final DateTimeFormatter TIME = DateTimeFormatter
            .ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'").withZone(ZoneOffset.UTC);

    private final FeedServer server;

    FeedbinApi(FeedServer server) {
        this.server = server;
    }

    synchronized FeedServer.Reply handle(FeedServer.Call call) {
        if (call.basicUser(server.users) == null) {
            return FeedServer.Reply.text(401, "Unauthorized");
        }
        FeedStore store = server.store;
        String api = call.path.substring(4);
        boolean post = call.method.equals("POST");
        JsonObject body = post ? JsonParser.parseString(call.body).getAsJsonObject() : null;
        if (api.equals("subscriptions.json")) {
            if (!post) {
                JsonArray list = new JsonArray();
                for (FeedStore.Feed feed : store.subscriptions()) {
                    list.add(subscription(feed));
                }
                return FeedServer.Reply.json(list);
            }
            FeedStore.Feed feed = store.feedByUrl(body.get("feed_url").getAsString());
            if (feed == null) {
                return FeedServer.Reply.text(404, "Not found");
            }
            feed.subscribed = true;
            return created(subscription(feed));
        } else if (api.startsWith("subscriptions/") && call.method.equals("DELETE")) {
            FeedStore.Feed feed = store.feedById(Long.parseLong(
                    api.substring("subscriptions/".length(), api.indexOf(".json"))));
            if (feed == null) {
                return FeedServer.Reply.text(404, "Not found");
            }
            feed.subscribed = false;
            return new FeedServer.Reply(204, "application/json", new byte[0]);
        } else if (api.equals("taggings.json")) {
            if (!post) {
                JsonArray list = new JsonArray();
                for (FeedStore.Feed feed : store.subscriptions()) {
                    if (!feed.label.isEmpty()) {
                        list.add(tagging(feed));
                    }
                }
                return FeedServer.Reply.json(list);
            }
            FeedStore.Feed feed = store.feedById(body.get("feed_id").getAsLong() - FEED_ID_OFFSET);
            if (feed == null) {
                return FeedServer.Reply.text(404, "Not found");
            }
            // Posting a tagging replaces the feed's single label in this stub, while Feedbin keeps
            // each tagging as its own record, so a feed there can carry several tags.
            feed.label = body.get("name").getAsString();
            return created(tagging(feed));
        } else if (api.equals("unread_entries.json") || api.equals("starred_entries.json")) {
            boolean unread = api.startsWith("unread");
            if (post) {
                for (FeedStore.Entry entry : entries(body, unread)) {
                    if (unread) {
                        store.setRead(entry, false);
                    } else {
                        store.setStarred(entry, true);
                    }
                }
                return FeedServer.Reply.json(body);
            }
            JsonArray ids = new JsonArray();
            for (FeedStore.Entry entry : store.entries()) {
                if (unread ? !entry.read : entry.starred) {
                    ids.add(entry.id);
                }
            }
            return FeedServer.Reply.json(ids);
        } else if (api.equals("unread_entries/delete.json")
                || api.equals("starred_entries/delete.json")) {
            boolean unread = api.startsWith("unread");
            for (FeedStore.Entry entry : entries(body, unread)) {
                if (unread) {
                    store.setRead(entry, true);
                } else {
                    store.setStarred(entry, false);
                }
            }
            return FeedServer.Reply.json(body);
        } else if (api.equals("entries.json")) {
            JsonArray list = new JsonArray();
            // Only the ids parameter is read, so a call without ids gets an empty list here,
            // whereas Feedbin then returns a page of the account's entries.
            String ids = call.param("ids");
            for (String id : ids == null ? new String[0] : ids.split(",")) {
                FeedStore.Entry entry = id.isEmpty() ? null : store.entry(id);
                if (entry != null) {
                    list.add(entry(entry));
                }
            }
            return FeedServer.Reply.json(list);
        }
        return null;
    }

    /** The entries a body lists under "unread_entries" or "starred_entries". */
    private List<FeedStore.Entry> entries(JsonObject body, boolean unread) {
        List<FeedStore.Entry> list = new ArrayList<>();
        for (JsonElement id : body.getAsJsonArray(unread ? "unread_entries" : "starred_entries")) {
            FeedStore.Entry entry = server.store.entry(id.getAsString());
            if (entry != null) {
                list.add(entry);
            }
        }
        return list;
    }

    private static FeedServer.Reply created(JsonObject object) {
        return new FeedServer.Reply(201, "application/json; charset=utf-8",
                object.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject subscription(FeedStore.Feed feed) {
        JsonObject object = new JsonObject();
        object.addProperty("id", feed.id);
        // Here created_at is the time of each reply, not the fixed time Feedbin records when the
        // subscription was made.
        object.addProperty("created_at", TIME.format(Instant.now()));
        object.addProperty("feed_id", feed.id + FEED_ID_OFFSET);
        object.addProperty("title", feed.title);
        object.addProperty("feed_url", feed.url);
        object.addProperty("site_url", feed.siteUrl);
        return object;
    }

    private static JsonObject tagging(FeedStore.Feed feed) {
        JsonObject object = new JsonObject();
        object.addProperty("id", feed.id);
        object.addProperty("feed_id", feed.id + FEED_ID_OFFSET);
        object.addProperty("name", feed.label);
        return object;
    }

    private static JsonObject entry(FeedStore.Entry entry) {
        JsonObject object = new JsonObject();
        object.addProperty("id", entry.id);
        object.addProperty("feed_id", entry.feed.id + FEED_ID_OFFSET);
        object.addProperty("title", entry.title);
        object.addProperty("url", entry.link);
        object.addProperty("author", entry.author);
        object.addProperty("content", entry.content);
        // The summary repeats the title in this stub, while Feedbin sends a plain-text extract of
        // the content.
        object.addProperty("summary", entry.title);
        object.addProperty("published", TIME.format(Instant.ofEpochMilli(entry.published)));
        object.addProperty("created_at", TIME.format(Instant.ofEpochMilli(entry.crawled)));
        return object;
    }

    /** The feed find API: catalogue feeds matching "q". */
    static FeedServer.Reply findFeeds(FeedServer server, FeedServer.Call call) {
        String query = call.param("q");
        JsonArray entries = new JsonArray();
        for (FeedStore.Feed feed : server.store.search(query)) {
            JsonObject object = new JsonObject();
            object.addProperty("url", feed.url);
            object.addProperty("title", feed.title);
            object.addProperty("contentSnippet", "Articles from " + feed.title);
            object.addProperty("link", feed.siteUrl);
            entries.add(object);
        }
        JsonObject data = new JsonObject();
        data.addProperty("query", query);
        data.add("entries", entries);
        JsonObject result = new JsonObject();
        result.add("responseData", data);
        result.addProperty("responseStatus", 200);
        return new FeedServer.Reply(200, "text/javascript; charset=utf-8",
                result.toString().getBytes(StandardCharsets.UTF_8));
    }
}
