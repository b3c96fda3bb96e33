package com.dravonex.deerreader.syncutils;

/**
 * One subscription as the parsers read it. Every field starts as "", so it can be bound into
 * SUBLIST without a null check.
 */
public class Feed {
    // The feed's key: the feedname column of SUBLIST and ITEMS.
    private String address = "";
    private String title = "";
    private String categories = "";
    private String siteURL = "";
    private String id = "";
    private String feedBinId = "";

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCategories() {
        return categories;
    }

    public void setCategories(String categories) {
        this.categories = categories;
    }

    public String getSiteURL() {
        return siteURL;
    }

    public void setSiteURL(String siteURL) {
        this.siteURL = siteURL;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFeedBinId() {
        return feedBinId;
    }

    public void setFeedBinId(String feedBinId) {
        this.feedBinId = feedBinId;
    }
}
