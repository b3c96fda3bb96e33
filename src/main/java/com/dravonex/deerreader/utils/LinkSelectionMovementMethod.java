package com.dravonex.deerreader.utils;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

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
            final ClickableSpan link = findLink(widget, buffer, event);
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

    /**
     * @return The link under the touch point, or null when the point is off the text, e.g. in the
     * blank space after the end of a line.
     */
    private ClickableSpan findLink(TextView widget, Spannable buffer, MotionEvent event) {
        final Layout layout = widget.getLayout();
        if (layout == null) {
            return null;
        }
        final int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        final int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        if (y < 0 || y > layout.getHeight()) {
            return null;
        }
        final int line = layout.getLineForVertical(y);
        if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) {
            return null;
        }
        final int offset = layout.getOffsetForHorizontal(line, x);
        final ClickableSpan[] links = buffer.getSpans(offset, offset, ClickableSpan.class);
        return links.length > 0 ? links[0] : null;
    }
}
