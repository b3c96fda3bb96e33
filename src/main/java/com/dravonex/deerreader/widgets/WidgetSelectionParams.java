package com.dravonex.deerreader.widgets;

/**
 * value is a feed address, a category name or "All". feedTitle is set only for feeds.
 */
public class WidgetSelectionParams {
    private boolean isCategory;
    private String value;
    private String feedTitle;

    public WidgetSelectionParams(String value, String feedTitle, boolean isCategory) {
        this.value = value;
        this.isCategory = isCategory;
        this.feedTitle = feedTitle;
    }

    public String getFeedTitle() {
        return feedTitle;
    }

    public String getValue() {
        return value;
    }

    public boolean isCategory() {
        return isCategory;
    }
}
