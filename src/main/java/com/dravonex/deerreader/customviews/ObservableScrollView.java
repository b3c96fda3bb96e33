package com.dravonex.deerreader.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports its scroll changes and over-scrolls to an
 * {@link OnScrollChangedListener}, for example to move a header image with the content.
 */
public class ObservableScrollView extends ScrollView {

    private OnScrollChangedListener mOnScrollChangedListener;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the listener that receives every scroll change and over-scroll. Only one listener is
     * kept; null removes it.
     */
    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        mOnScrollChangedListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnScrollChangedListener != null) {
            mOnScrollChangedListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        if (mOnScrollChangedListener != null) {
            mOnScrollChangedListener.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        }
    }

    /**
     * Receives the scroll events of an ObservableScrollView.
     */
    public interface OnScrollChangedListener {
        /**
         * Called after the scroll position changed.
         *
         * @param who  The view that scrolled.
         * @param l    Current horizontal scroll origin.
         * @param t    Current vertical scroll origin.
         * @param oldl Previous horizontal scroll origin.
         * @param oldt Previous vertical scroll origin.
         */
        void onScrollChanged(ScrollView who, int l, int t, int oldl, int oldt);

        /**
         * Called after an over-scroll, with the values ScrollView itself receives.
         *
         * @param scrollX  New horizontal scroll value.
         * @param scrollY  New vertical scroll value.
         * @param clampedX True if scrollX was clamped to an over-scroll boundary.
         * @param clampedY True if scrollY was clamped to an over-scroll boundary.
         */
        void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY);
    }
}
