package com.dravonex.deerreader.text;

import android.os.Build;
import android.text.Layout;
import android.text.NoCopySpan;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Follows tapped links like {@link LinkMovementMethod}, and paints the link's background while
 * the finger is down on it. The link is followed only when the finger is lifted over the same
 * link it went down on.
 */
public class HighlightLinkMovementMethod extends LinkMovementMethod {
    /**
     * Used on API 15 and lower, which cannot read the TextView's highlight colour.
     */
    private static final int DEFAULT_HIGHLIGHT_COLOR = 0x6633B5E5;

    private static HighlightLinkMovementMethod sInstance;

    /**
     * Marks the link pressed in a buffer. It stays until the finger is lifted, so a press that
     * slides off the link is still consumed here and cannot click another link on release.
     */
    private static class PressedLink implements NoCopySpan {
        private final ClickableSpan mLink;
        private BackgroundColorSpan mHighlight;

        PressedLink(ClickableSpan link, BackgroundColorSpan highlight) {
            mLink = link;
            mHighlight = highlight;
        }
    }

    public static MovementMethod getInstance() {
        if (sInstance == null) {
            sInstance = new HighlightLinkMovementMethod();
        }
        return sInstance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        final int action = event.getActionMasked();
        final PressedLink pressed = getPressedLink(buffer);

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                if (pressed != null) {
                    release(buffer, pressed);
                }
                final ClickableSpan link = findLink(widget, buffer, event);
                if (link != null) {
                    press(widget, buffer, link);
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
                if (pressed != null) {
                    // Leaving the link drops the highlight; coming back does not restore it.
                    if (pressed.mHighlight != null
                            && findLink(widget, buffer, event) != pressed.mLink) {
                        buffer.removeSpan(pressed.mHighlight);
                        pressed.mHighlight = null;
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (pressed != null) {
                    release(buffer, pressed);
                    if (findLink(widget, buffer, event) == pressed.mLink) {
                        pressed.mLink.onClick(widget);
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // E.g. a parent ScrollView took over the gesture.
                if (pressed != null) {
                    release(buffer, pressed);
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(widget, buffer, event);
    }

    private void press(TextView widget, Spannable buffer, ClickableSpan link) {
        final int start = buffer.getSpanStart(link);
        final int end = buffer.getSpanEnd(link);
        final int color = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                ? widget.getHighlightColor() : DEFAULT_HIGHLIGHT_COLOR;
        final BackgroundColorSpan highlight = new BackgroundColorSpan(color);
        buffer.setSpan(highlight, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        buffer.setSpan(new PressedLink(link, highlight), start, end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private void release(Spannable buffer, PressedLink pressed) {
        if (pressed.mHighlight != null) {
            buffer.removeSpan(pressed.mHighlight);
        }
        buffer.removeSpan(pressed);
    }

    private PressedLink getPressedLink(Spannable buffer) {
        final PressedLink[] pressed = buffer.getSpans(0, buffer.length(), PressedLink.class);
        return pressed.length > 0 ? pressed[0] : null;
    }

    /**
     * @return The link under the touch point, or null when the point is off the text, e.g. in the
     * blank space after the end of a line.
     */
    public static ClickableSpan findLink(TextView widget, Spannable buffer, MotionEvent event) {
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
