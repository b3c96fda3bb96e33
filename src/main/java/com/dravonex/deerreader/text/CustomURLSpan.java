/*
 * Link span that opens its URL when tapped. On each click it reads the "InternalBrowser" setting
 * and sends the URL either to the app's BrowserViewActivity or to any app that handles a view
 * intent. It draws the link in the app color with no underline.
 */
package com.dravonex.deerreader.text;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;

import com.dravonex.deerreader.AmberApplication;
import com.dravonex.deerreader.activities.BrowserViewActivity;

public class CustomURLSpan extends URLSpan {
    /**
     * Set on every click; nothing in this class reads or resets it.
     */
    private boolean mClicked = false;

    public CustomURLSpan(final String url) {
        super(url);
    }

    @Override
    public void onClick(final View widget) {
        mClicked = true;

        // A missing setting counts as "true"; any stored value other than exactly "true" sends the
        // link to an external app instead.
        if (AmberApplication.generalSettings.getString("InternalBrowser", "true")
                .equals("true")) {
            final Context c = widget.getContext();
            final Intent openBrowser = new Intent(c, BrowserViewActivity.class);
            openBrowser.putExtra(Browser.EXTRA_APPLICATION_ID, c.getPackageName());
            // The in-app browser gets the address only through this extra, not as intent data.
            openBrowser.putExtra("httpaddress", getURL());
            c.startActivity(openBrowser);
        } else {
            final Uri uri = Uri.parse(getURL());
            final Intent i = new Intent(Intent.ACTION_VIEW, uri);
            i.putExtra("httpaddress", getURL());
            final Context c = widget.getContext();
            c.startActivity(i);
        }
    }

    @Override
    public void updateDrawState(final TextPaint ds) {
        ds.setColor(AmberApplication.getAppColor());
        ds.setUnderlineText(false);
    }
}
