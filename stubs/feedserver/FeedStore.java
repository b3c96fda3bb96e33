// Part of the replacement feed-service server (see FeedServer): the in-memory store that every
// protocol works on. A run or test seeds it with users, feeds and entries of its own.
package feedserver;

import java.util.ArrayList;
import java.util.List;

public class FeedStore {
    /** One feed of the catalogue; subscribed feeds are the account's subscriptions. */
    public static class Feed {
        public final long id;
        public final String url;
        public final String title;
        public final String siteUrl;
        public String label;
        public boolean subscribed;

        Feed(long id, String url, String title, String siteUrl, String label, boolean subscribed) {
            this.id = id;
            this.url = url;
            this.title = title;
            this.siteUrl = siteUrl;
            this.label = label;
            this.subscribed = subscribed;
        }

        /** The Google Reader / Feedly stream id. */
        public String streamId() {
            return "feed/" + url;
        }
    }

    public static class Entry {
        public final long id;
        public final Feed feed;
        public final String title;
        public final String content;
        public final String author;
        public final String link;
        public final long published;
        public final long crawled;
        public boolean read;
        public boolean starred;
        /** When it was last marked read, in ms; 0 while unread. */
        public long readAt;

        Entry(long id, Feed feed, String title, String content, String author, String link,
              long published, long crawled) {
            this.id = id;
            this.feed = feed;
            this.title = title;
            this.content = content;
            this.author = author;
            this.link = link;
            this.published = published;
            this.crawled = crawled;
        }

        /** 16 hex digits; they always hold a letter, so they never read as a decimal id. */
        public String hexId() {
            return String.format("%016x", id);
        }

        public String longId() {
            return "tag:google.com,2005:reader/item/" + hexId();
        }

        public long timestampUsec() {
            return crawled * 1000;
        }
    }

    /** Entry ids start here, so that their hex form begins with "0a". */
    private static final long FIRST_ENTRY_ID = 0x0a00000000000001L;

    final List<Feed> feeds = new ArrayList<>();
    final List<Entry> entries = new ArrayList<>();

    public synchronized Feed addFeed(String url, String title, String siteUrl, String label,
                                     boolean subscribed) {
        Feed feed = new Feed(feeds.size() + 1, url, title, siteUrl, label, subscribed);
        feeds.add(feed);
        return feed;
    }

    public synchronized Entry addEntry(Feed feed, String title, String content, String author,
                                       String link, long published, long crawled) {
        Entry entry = new Entry(FIRST_ENTRY_ID + entries.size(), feed, title, content, author,
                link, published, crawled);
        entries.add(entry);
        return entry;
    }

    public synchronized void setRead(Entry entry, boolean read) {
        entry.read = read;
        entry.readAt = read ? System.currentTimeMillis() : 0;
    }

    public synchronized void setStarred(Entry entry, boolean starred) {
        entry.starred = starred;
    }

    public synchronized List<Feed> subscriptions() {
        List<Feed> list = new ArrayList<>();
        for (Feed feed : feeds) {
            if (feed.subscribed) {
                list.add(feed);
            }
        }
        return list;
    }

    public synchronized Feed feedByUrl(String url) {
        for (Feed feed : feeds) {
            if (feed.url.equals(url) || feed.siteUrl.equals(url) || feed.streamId().equals(url)) {
                return feed;
            }
        }
        return null;
    }

    public synchronized Feed feedById(long id) {
        for (Feed feed : feeds) {
            if (feed.id == id) {
                return feed;
            }
        }
        return null;
    }

    /** Entries of subscribed feeds, newest first. */
    public synchronized List<Entry> entries() {
        List<Entry> list = new ArrayList<>();
        for (Entry entry : entries) {
            if (entry.feed.subscribed) {
                list.add(entry);
            }
        }
        list.sort((a, b) -> Long.compare(b.crawled, a.crawled));
        return list;
    }

    /** Finds an entry by any of its id forms: long, 16 hex digits, or decimal. */
    public synchronized Entry entry(String id) {
        String hex = id.startsWith("tag:") ? id.substring(id.lastIndexOf('/') + 1) : id;
        for (Entry entry : entries) {
            if (entry.hexId().equals(hex) || String.valueOf(entry.id).equals(id)) {
                return entry;
            }
        }
        return null;
    }

    /** The catalogue's feeds whose title or address holds the query, ignoring case. */
    public synchronized List<Feed> search(String query) {
        List<Feed> list = new ArrayList<>();
        String q = query.toLowerCase();
        for (Feed feed : feeds) {
            if (feed.title.toLowerCase().contains(q) || feed.url.toLowerCase().contains(q)) {
                list.add(feed);
            }
        }
        return list;
    }
}
