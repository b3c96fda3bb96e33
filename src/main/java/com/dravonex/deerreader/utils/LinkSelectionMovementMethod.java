package com.dravonex.deerreader.utils;

import android.text.Selection;
import android.text.Spannable;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.dravonex.deerreader.text.HighlightLinkMovementMethod;

/**
 * Keeps the text selectable, as {@link ArrowKeyMovementMethod} does, and still follows a link
 * when it is tapped. Meant for a TextView after setTextIsSelectable(true), which would otherwise
 * ignore its links.
 */
public class LinkSelectionMovementMethod extends ArrowKeyMovementMethod {
    private static LinkSelectionMovementMethod sInstance;

    public static MovementMethod getInstance() {
        if (sInstance == null) {
            sInstance = new LinkSelectionMovementMethod();
        }
        return sInstance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            final ClickableSpan link = HighlightLinkMovementMethod.findLink(widget, buffer, event);
            // While a range is selected (a drag or long press just made one), lifting the finger
            // belongs to the selection, so the link is only followed on a plain tap.
            if (link != null
                    && Selection.getSelectionStart(buffer) == Selection.getSelectionEnd(buffer)) {
                link.onClick(widget);
                return true;
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
