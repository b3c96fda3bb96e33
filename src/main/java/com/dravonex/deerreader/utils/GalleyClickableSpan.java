/*
 * Clickable span that opens GalleryActivity with the whole image URL array and the index of the
 * tapped image.
 */
package com.dravonex.deerreader.utils;

import android.content.Context;
import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

import com.dravonex.deerreader.activities.GalleryActivity;

public class GalleyClickableSpan extends ClickableSpan {

    private String[] urls;
    private String url;
    private Context context;

    public GalleyClickableSpan(Context context, String[] list, String url) {
        this.urls = list;
        this.url = url;
        this.context = context;
    }

    @Override
    public void onClick(View widget) {
        Intent intent = new Intent(context, GalleryActivity.class);
        int i = 0;

        // Linear search for the first entry equal to url, so with duplicates the earliest wins; if
        // url is absent, i ends at urls.length, e.g. 3 for a three-item array.
        while (i < urls.length) {
            if (urls[i].equals(url)) {
                break;
            }
            i++;
        }

        intent.putExtra("ImageUrls", urls);
        intent.putExtra("Position", i);
        context.startActivity(intent);
    }
}
