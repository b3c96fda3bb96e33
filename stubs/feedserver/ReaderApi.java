// Part of the replacement feed-service server (see FeedServer): the Google Reader API of BazQux,
// InoReader, The Old Reader and FeedHQ, with ClientLogin accounts.
package feedserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class ReaderApi {
    private static final String STATE = "user/-/state/com.google/";
    private static final String LABEL = "user/-/label/";

    private final FeedServer server;
    /** Auth token to user. */
    private final Map<String, String> tokens = new HashMap<>();

    ReaderApi(FeedServer server) {
        this.server = server;
    }

    synchronized FeedServer.Reply handle(FeedServer.Call call) {
        if (call.path.equals("/accounts/ClientLogin")) {
            String user = call.param("Email");
            String password = server.users.get(user);
            if (password == null || !password.equals(call.param("Passwd"))) {
                return FeedServer.Reply.text(403, "Error=BadAuthentication");
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, user);
            return FeedServer.Reply.text(200, "SID=" + token + "\nLSID=" + token + "\nAuth="
                    + token + "\n");
        }
        String auth = call.header("Authorization");
        if (auth == null || !auth.startsWith("GoogleLogin auth=")
                || !tokens.containsKey(auth.substring("GoogleLogin auth=".length()))) {
            return FeedServer.Reply.text(401, "Unauthorized");
        }
        FeedStore store = server.store;
        String api = call.path.substring("/reader/api/0/".length());
        // The Old Reader's item ids are hex strings; the others' are decimal.
        boolean hexIds = call.host.equals("theoldreader.com");
        if (api.equals("token")) {
            // A fresh token is handed out, but no edit call here checks it, whereas the Google
            // Reader API rejects edits that lack a valid T token.
            return FeedServer.Reply.text(200, "T" + UUID.randomUUID().toString().replace("-", ""));
        } else if (api.equals("subscription/list")) {
            JsonArray list = new JsonArray();
            for (FeedStore.Feed feed : store.subscriptions()) {
                JsonObject object = new JsonObject();
                object.addProperty("id", feed.streamId());
                object.addProperty("title", feed.title);
                object.addProperty("url", feed.url);
                object.addProperty("htmlUrl", feed.siteUrl);
                object.addProperty("sortid", String.valueOf(feed.id));
                JsonArray categories = new JsonArray();
                if (!feed.label.isEmpty()) {
                    JsonObject category = new JsonObject();
                    category.addProperty("id", LABEL + feed.label);
                    category.addProperty("label", feed.label);
                    categories.add(category);
                }
                object.add("categories", categories);
                list.add(object);
            }
            JsonObject result = new JsonObject();
            result.add("subscriptions", list);
            return FeedServer.Reply.json(result);
        } else if (api.equals("unread-count")) {
            // Each subscription's count, then the reading list's, which is their sum.
            JsonArray counts = new JsonArray();
            int count = 0;
            for (FeedStore.Feed feed : store.subscriptions()) {
                int unread = 0;
                for (FeedStore.Entry entry : store.entries()) {
                    unread += entry.feed == feed && !entry.read ? 1 : 0;
                }
                JsonObject feedCount = new JsonObject();
                feedCount.addProperty("id", "feed/" + feed.url);
                feedCount.addProperty("count", unread);
                counts.add(feedCount);
                count += unread;
            }
            // Labels get no unread count of their own here, though the Google Reader API also
            // lists one per label.
            JsonObject reading = new JsonObject();
            reading.addProperty("id", STATE + "reading-list");
            reading.addProperty("count", count);
            counts.add(reading);
            JsonObject result = new JsonObject();
            result.addProperty("max", 1000);
            result.add("unreadcounts", counts);
            return FeedServer.Reply.json(result);
        } else if (api.equals("stream/items/ids")) {
            JsonArray refs = new JsonArray();
            // The n parameter is required, and no continuation is ever returned, so ids past n are
            // dropped; the Google Reader API pages the rest with a continuation.
            int n = Integer.parseInt(call.param("n"));
            for (FeedStore.Entry entry : stream(call.param("s"), call.param("xt"))) {
                if (refs.size() < n) {
                    JsonObject ref = new JsonObject();
                    ref.addProperty("id", hexIds ? entry.hexId() : String.valueOf(entry.id));
                    ref.add("directStreamIds", new JsonArray());
                    ref.addProperty("timestampUsec", String.valueOf(entry.timestampUsec()));
                    refs.add(ref);
                }
            }
            JsonObject result = new JsonObject();
            result.add("itemRefs", refs);
            return FeedServer.Reply.json(result);
        } else if (api.startsWith("stream/contents")) {
            // The stream is the "s" parameter, or the rest of the path (FeedHQ's form).
            String streamId = api.equals("stream/contents") ? call.param("s")
                    : api.substring("stream/contents/".length());
            return contents(streamId, call);
        } else if (api.equals("edit-tag")) {
            for (String id : call.params("i")) {
                FeedStore.Entry entry = store.entry(id);
                if (entry != null) {
                    // Only the read and starred states take effect; any other tag, such as a user
                    // label, is ignored, whereas the Google Reader API stores such labels on
                    // items.
                    tag(entry, call.param("a"), true);
                    tag(entry, call.param("r"), false);
                }
            }
            return FeedServer.Reply.text(200, "OK");
        } else if (api.equals("mark-all-as-read")) {
            long ts = Long.parseLong(call.param("ts"));
            for (FeedStore.Entry entry : stream(call.param("s"), null)) {
                if (entry.timestampUsec() <= ts) {
                    store.setRead(entry, true);
                }
            }
            return FeedServer.Reply.text(200, "OK");
        } else if (api.equals("subscription/edit")) {
            FeedStore.Feed feed = store.feedByUrl(call.param("s"));
            if (feed == null) {
                return FeedServer.Reply.text(404, "Not found");
            }
            // Only unsubscribe and adding a label are acted on. The title (t) and label removal
            // (r) are ignored, and a plain subscribe without a label changes nothing, unlike in
            // the Google Reader API.
            if ("unsubscribe".equals(call.param("ac"))) {
                feed.subscribed = false;
            } else if (call.param("a") != null && call.param("a").startsWith(LABEL)) {
                feed.subscribed = true;
                feed.label = call.param("a").substring(LABEL.length());
            }
            return FeedServer.Reply.text(200, "OK");
        } else if (api.equals("subscription/quickadd")) {
            FeedStore.Feed feed = store.feedByUrl(call.param("quickadd"));
            JsonObject result = new JsonObject();
            result.addProperty("query", call.param("quickadd"));
            result.addProperty("numResults", feed == null ? 0 : 1);
            if (feed != null) {
                feed.subscribed = true;
                result.addProperty("streamId", feed.streamId());
            }
            return FeedServer.Reply.json(result);
        }
        return null;
    }

    /** Applies one state tag (read or starred), added or removed; null does nothing. */
    private void tag(FeedStore.Entry entry, String state, boolean add) {
        if ((STATE + "read").equals(state)) {
            server.store.setRead(entry, add);
        } else if ((STATE + "starred").equals(state)) {
            server.store.setStarred(entry, add);
        }
    }

    /** A page of items, newest first; the continuation is the offset of the next page. */
    private FeedServer.Reply contents(String streamId, FeedServer.Call call) {
        List<FeedStore.Entry> entries = stream(streamId, call.param("xt"));
        int offset = call.param("c") == null ? 0 : Integer.parseInt(call.param("c"));
        int n = call.param("n") == null ? 20 : Integer.parseInt(call.param("n"));
        JsonArray items = new JsonArray();
        for (int i = offset; i < Math.min(entries.size(), offset + n); i++) {
            items.add(item(entries.get(i)));
        }
        JsonObject result = new JsonObject();
        result.addProperty("id", streamId);
        result.add("items", items);
        if (offset + n < entries.size()) {
            result.addProperty("continuation", String.valueOf(offset + n));
        }
        return FeedServer.Reply.json(result);
    }

    /** The entries of a stream, without those in the excluded state stream (xt). */
    private List<FeedStore.Entry> stream(String streamId, String exclude) {
        List<FeedStore.Entry> list = new ArrayList<>();
        for (FeedStore.Entry entry : server.store.entries()) {
            if (inStream(entry, streamId) && (exclude == null || !inStream(entry, exclude))) {
                list.add(entry);
            }
        }
        return list;
    }

    private static boolean inStream(FeedStore.Entry entry, String streamId) {
        switch (streamId) {
            case STATE + "reading-list":
                return true;
            case STATE + "read":
                return entry.read;
            case STATE + "kept-unread":
                return !entry.read;
            case STATE + "starred":
                return entry.starred;
            default:
                return streamId.startsWith(LABEL)
                        ? entry.feed.label.equals(streamId.substring(LABEL.length()))
                        : entry.feed.streamId().equals(streamId);
        }
    }

    private static JsonObject item(FeedStore.Entry entry) {
        JsonObject object = new JsonObject();
        object.addProperty("crawlTimeMsec", String.valueOf(entry.crawled));
        object.addProperty("timestampUsec", String.valueOf(entry.timestampUsec()));
        object.addProperty("id", entry.longId());
        JsonArray categories = new JsonArray();
        categories.add(STATE + "reading-list");
        if (!entry.feed.label.isEmpty()) {
            categories.add(LABEL + entry.feed.label);
        }
        if (entry.read) {
            categories.add(STATE + "read");
        }
        if (entry.starred) {
            categories.add(STATE + "starred");
        }
        object.add("categories", categories);
        object.addProperty("title", entry.title);
        object.addProperty("published", entry.published / 1000);
        object.addProperty("updated", entry.published / 1000);
        addItemParts(object, entry);
        return object;
    }

    /**
     * The parts a Google Reader item shares with a Feedly entry: link, summary, author, origin.
     */
    static void addItemParts(JsonObject object, FeedStore.Entry entry) {
        JsonArray alternate = new JsonArray();
        JsonObject link = new JsonObject();
        link.addProperty("href", entry.link);
        link.addProperty("type", "text/html");
        alternate.add(link);
        object.add("alternate", alternate);
        JsonObject summary = new JsonObject();
        summary.addProperty("direction", "ltr");
        summary.addProperty("content", entry.content);
        object.add("summary", summary);
        object.addProperty("author", entry.author);
        JsonObject origin = new JsonObject();
        origin.addProperty("streamId", entry.feed.streamId());
        origin.addProperty("title", entry.feed.title);
        origin.addProperty("htmlUrl", entry.feed.siteUrl);
        object.add("origin", origin);
    }
}
