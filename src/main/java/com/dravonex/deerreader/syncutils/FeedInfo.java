/*
 * Holds one feed search result and builds a styled summary line from its velocity and subscriber
 * count. The fields are plain strings filled through setters, as FeedFinder does, and
 * getComposedSnippet reads them to colour the numbers with the app colour.
 */
package com.dravonex.deerreader.syncutils;

import android.app.Activity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.dravonex.deerreader.AmberApplication;
import com.dravonex.deerreader.R;

public class FeedInfo {
    private String url;
    private String title;
    private String snippet;
    private String subscribers;
    private String velocity;

    public String getVelocity() {
        return velocity;
    }

    public void setVelocity(String velocity) {
        this.velocity = velocity;
    }

    public String getSubscribers() {
        return subscribers;
    }

    public void setSubscribers(String subscribers) {
        this.subscribers = subscribers;
    }

    /**
     * The velocity part appears only when velocity is set, while a space and the subscribers part
     * are always added; subscribers must be set before calling, and without velocity the text
     * starts with that space.
     */
    public SpannableStringBuilder getComposedSnippet(Activity context) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        int beforeLength;
        if (getVelocity() != null) {
            beforeLength = ssb.length();
            ssb.append(context.getString(R.string.aclist_other_velocity));
            ssb.append(" ");
            ssb.append(getVelocity());
            ssb.setSpan(new ForegroundColorSpan(AmberApplication.getAppColor()),
                    beforeLength, beforeLength + getVelocity().length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }
        ssb.append(" ");

        ssb.append(context.getString(R.string.aclist_other_subscrib));
        ssb.append(" ");
        // Taken after the label and its space so the span covers only the count: if the builder
        // holds 14 characters here and subscribers is "250", characters 14 to 17 are coloured.
        beforeLength = ssb.length();
        ssb.append(getSubscribers());
        ssb.setSpan(new ForegroundColorSpan(AmberApplication.getAppColor()),
                beforeLength, beforeLength + getSubscribers().length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        return ssb;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
