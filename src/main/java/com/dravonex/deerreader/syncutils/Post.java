/*
 * Carries one article from FeedParser's parseSingleContent, which fills it through the setters, to
 * executeWritingDB, which binds the getters' values into a row of ITEMS or STAR.
 */
package com.dravonex.deerreader.syncutils;

/**
 * One article as the parsers read it. Every field starts as "" (the engagement as "0"), so the
 * parsers can bind any of them into the item tables without a null check.
 */
public class Post {
    /**
     * Stored as itemid; starring uses it to find the article's copy in ITEMS.
     */
    private String id = "";
    private String title = "";
    // Epoch milliseconds as a string.
    private String updated = "";
    /**
     * HTML; executeWritingDB derives the abstract and a fallback preview image from it.
     */
    private String content = "";
    private String summary = "";
    private String author = "";
    private String engagement = "0";
    /**
     * When empty, the first img src in the content is used instead.
     */
    private String image = "";
    /**
     * One label only: parseCategory overwrites it for each label, so the last one wins.
     */
    private String categories = "";
    /**
     * The origin's stream id, written to the feedname column.
     */
    private String feedAddr = "";
    private String feedTitle = "";
    /**
     * parseAlternative sets it only while empty, so the first href is kept.
     */
    private String link = "";

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        // A published time in seconds gets "000" appended, so "1234" becomes "1234000", and only
        // while this is still empty.
        this.updated = updated;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getEngagement() {
        return engagement;
    }

    public void setEngagement(String engagement) {
        this.engagement = engagement;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getCategories() {
        return categories;
    }

    public void setCategories(String categories) {
        this.categories = categories;
    }

    public String getFeedAddr() {
        return feedAddr;
    }

    public void setFeedAddr(String feedAddr) {
        this.feedAddr = feedAddr;
    }

    public String getFeedTitle() {
        return feedTitle;
    }

    public void setFeedTitle(String feedTitle) {
        this.feedTitle = feedTitle;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    @Override
    public String toString() {
        // Shows only the summary's length, not its text.
        return "Post[" + id + ", " + title + ", " + updated + ", " + feedAddr + ", " + link
                + ", " + summary.length() + " chars of summary]";
    }
}
