package com.dravonex.deerreader.syncutils;

import android.content.Context;

import com.dravonex.deerreader.AmberApplication;

/**
 * Feedja uses the same API format as Feedbin.
 */
public class FeedjaSync extends FeedbinSync {
    /**
     * Only the base URL differs from Feedbin. It runs inside the superclass constructor, so it
     * must not use fields.
     */
    @Override
    protected String getApiBase() {
        return "https://www.feedja.com/v1/";
    }

    public FeedjaSync(Context c, AmberApplication app) {
        super(c, app);
    }
}
