package com.dravonex.deerreader.text;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;

/**
 * Opens a new mail to a fixed address in the user's mail app.
 */
public class EmailSpan extends ClickableSpan {
    private static final String TAG = "EmailSpan";

    private String mAddress;

    /**
     * @param address A plain address such as "someone@mail.example", without "mailto:".
     */
    public EmailSpan(String address) {
        mAddress = address;
    }

    @Override
    public void onClick(View widget) {
        final Context c = widget.getContext();
        // ACTION_SENDTO with a mailto: URI is offered only to mail apps.
        final Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", mAddress, null));
        if (!(c instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            c.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No mail app installed: the tap does nothing.
            Log.w(TAG, "No activity for " + intent, e);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Drawn in the link colour like the app's other links, without an underline.
        ds.setColor(ds.linkColor);
        ds.setUnderlineText(false);
    }
}
