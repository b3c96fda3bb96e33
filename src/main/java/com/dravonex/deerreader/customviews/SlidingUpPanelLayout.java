package com.dravonex.deerreader.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * A layout of exactly two children. The first child is the main content and fills the layout.
 * The second child is the panel: it has the full height of the layout and slides up over the
 * content, from collapsed, where only its top strip of {@link #getPanelHeight()} px shows at the
 * bottom, to expanded, where it covers the whole layout.
 * <p/>
 * The panel is dragged by the view given to {@link #setDragView(android.view.View)}, or anywhere
 * on the strip while collapsed, and settles at whichever end a fling points to, or at the nearer
 * end when released slowly. A tap is not a drag, so buttons in the drag view still get clicks.
 */
public class SlidingUpPanelLayout extends ViewGroup {

    /**
     * Collapsed panel height used until {@link #setPanelHeight(int)} is called, in dp.
     */
    private static final int DEFAULT_PANEL_HEIGHT = 68;

    /**
     * Height of the strip the shadow drawable is drawn in, in dp.
     */
    private static final int DEFAULT_SHADOW_HEIGHT = 4;

    /**
     * Slower releases are not flings and settle at the nearer end, in dp per second.
     */
    private static final int MIN_FLING_VELOCITY = 400;

    private final ViewDragHelper mDragHelper;
    private final int mShadowHeight;
    private int mPanelHeight;
    private Drawable mShadowDrawable;
    private View mDragView;
    private PanelSlideListener mPanelSlideListener;
    private boolean mSlidingEnabled = true;

    /**
     * Whether the current touch gesture started where it may drag the panel. Decided on each
     * ACTION_DOWN.
     */
    private boolean mDragAllowed;

    /**
     * How far the panel is open: 0 when collapsed, 1 when expanded. Layout places the panel from
     * this value, so it also holds a position set before the first layout.
     */
    private float mSlideOffset;

    /**
     * The end the panel last settled at. It changes only once the panel comes to rest, so it
     * keeps its value during a drag or a slide.
     */
    private boolean mExpanded;

    /**
     * Moves the panel one step along its slide, and posts itself again until the slide ends.
     */
    private final Runnable mSettleRunnable = new Runnable() {
        @Override
        public void run() {
            if (mDragHelper.continueSettling(true)) {
                ViewCompat.postOnAnimation(SlidingUpPanelLayout.this, this);
            }
        }
    };

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final float density = context.getResources().getDisplayMetrics().density;
        mPanelHeight = (int) (DEFAULT_PANEL_HEIGHT * density + 0.5f);
        mShadowHeight = (int) (DEFAULT_SHADOW_HEIGHT * density + 0.5f);
        mDragHelper = ViewDragHelper.create(this, 1.0f, new DragHelperCallback());
        mDragHelper.setMinVelocity(MIN_FLING_VELOCITY * density);
    }

    /**
     * Sets the view the user drags the panel by. It should be inside the panel, normally its
     * handle. Clickable views inside it still receive taps.
     */
    public void setDragView(View dragView) {
        mDragView = dragView;
    }

    /**
     * Sets the drawable drawn in a strip just above the panel's top edge; null draws nothing.
     */
    public void setShadowDrawable(Drawable drawable) {
        mShadowDrawable = drawable;
        invalidate();
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        mPanelSlideListener = listener;
    }

    /**
     * Sets the height of the strip the collapsed panel shows, in px, and lays the panel out again.
     * A height of 0 hides the collapsed panel completely.
     */
    public void setPanelHeight(int panelHeight) {
        mPanelHeight = panelHeight;
        requestLayout();
    }

    /**
     * @return The height of the strip the collapsed panel shows, in px.
     */
    public int getPanelHeight() {
        return mPanelHeight;
    }

    /**
     * Turns dragging the panel by touch on or off. A drag in progress when sliding is turned off
     * settles at the nearer end. {@link #expandPane()} and {@link #collapsePane()} work either way.
     */
    public void setSlidingEnabled(boolean enabled) {
        mSlidingEnabled = enabled;
        if (!enabled && mDragHelper.getViewDragState() == ViewDragHelper.STATE_DRAGGING) {
            smoothSlideTo(mSlideOffset >= 0.5f);
        }
    }

    /**
     * @return true if the panel last came to rest fully expanded. It stays true while the panel is
     * dragged or slides away, until it settles collapsed.
     */
    public boolean isExpanded() {
        return mExpanded;
    }

    /**
     * This layout has no anchor point between collapsed and expanded, so the panel never rests
     * anchored and this always returns false.
     */
    public boolean isAnchored() {
        return false;
    }

    /**
     * Slides the panel open. Before the first layout, the panel is placed expanded at once.
     */
    public void expandPane() {
        smoothSlideTo(true);
    }

    /**
     * Slides the panel closed. Before the first layout, the panel is placed collapsed at once.
     */
    public void collapsePane() {
        smoothSlideTo(false);
    }

    /**
     * @return The panel, or null while the second child is missing.
     */
    private View getPanel() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    /**
     * @return How many px the panel's top edge travels between collapsed and expanded.
     */
    private int getSlideRange() {
        return Math.max(0, getHeight() - getPaddingTop() - getPaddingBottom() - mPanelHeight);
    }

    /**
     * @return The top of the panel for a slide offset, e.g. offset 0 gives the collapsed top.
     */
    private int computePanelTop(float slideOffset) {
        return getPaddingTop() + (int) ((1 - slideOffset) * getSlideRange());
    }

    /**
     * @return The slide offset for a panel top. With no range to slide in, the offset is kept.
     */
    private float computeSlideOffset(int top) {
        final int slideRange = getSlideRange();
        if (slideRange == 0) {
            return mSlideOffset;
        }
        return (float) (getPaddingTop() + slideRange - top) / slideRange;
    }

    private void smoothSlideTo(boolean expand) {
        final View panel = getPanel();
        if (panel == null || !ViewCompat.isLaidOut(this)) {
            // Nothing to animate yet: the next layout places the panel from the offset.
            setPanelSettled(expand);
            return;
        }
        final int top = computePanelTop(expand ? 1f : 0f);
        if (mDragHelper.smoothSlideViewTo(panel, panel.getLeft(), top)) {
            postSettleStep();
        } else {
            // Already there.
            setPanelSettled(expand);
        }
    }

    /**
     * Runs the next step of a slide on the next animation frame. The steps are posted rather than
     * run from computeScroll, so a slide goes on without waiting for the layout to be drawn.
     */
    private void postSettleStep() {
        removeCallbacks(mSettleRunnable);
        ViewCompat.postOnAnimation(this, mSettleRunnable);
    }

    /**
     * Records that the panel rests at one end, and tells the listener if the end changed.
     */
    private void setPanelSettled(boolean expanded) {
        final float slideOffset = expanded ? 1f : 0f;
        final View panel = getPanel();
        if (mSlideOffset != slideOffset) {
            mSlideOffset = slideOffset;
            requestLayout();
            if (mPanelSlideListener != null) {
                mPanelSlideListener.onPanelSlide(panel, slideOffset);
            }
        }
        if (mExpanded != expanded) {
            mExpanded = expanded;
            if (mPanelSlideListener != null) {
                if (expanded) {
                    mPanelSlideListener.onPanelExpanded(panel);
                } else {
                    mPanelSlideListener.onPanelCollapsed(panel);
                }
            }
        }
    }

    /**
     * @return true if a touch at (x, y), in this layout's coordinates, may start a drag: on the
     * drag view, or anywhere on the panel while it is collapsed.
     */
    private boolean isInDragRegion(int x, int y) {
        final View panel = getPanel();
        if (panel == null || panel.getVisibility() != VISIBLE) {
            return false;
        }
        if (mSlideOffset == 0f && x >= panel.getLeft() && x < panel.getRight()
                && y >= panel.getTop() && y < panel.getBottom()) {
            return true;
        }
        return isViewUnder(mDragView != null ? mDragView : panel, x, y);
    }

    private boolean isViewUnder(View view, int x, int y) {
        final int[] viewLocation = new int[2];
        view.getLocationOnScreen(viewLocation);
        final int[] parentLocation = new int[2];
        getLocationOnScreen(parentLocation);
        final int screenX = parentLocation[0] + x;
        final int screenY = parentLocation[1] + y;
        return screenX >= viewLocation[0] && screenX < viewLocation[0] + view.getWidth()
                && screenY >= viewLocation[1] && screenY < viewLocation[1] + view.getHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getChildCount() != 2) {
            throw new IllegalStateException(
                    "SlidingUpPanelLayout needs exactly two children: the content and the panel");
        }
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(widthSize, heightSize);

        // Both children take the full inner size: the content fills the layout, and the panel is
        // as tall as the layout so that it covers it when expanded.
        final int childWidth = Math.max(0, widthSize - getPaddingLeft() - getPaddingRight());
        final int childHeight = Math.max(0, heightSize - getPaddingTop() - getPaddingBottom());
        final int childWidthSpec = MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY);
        final int childHeightSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(childWidthSpec, childHeightSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int left = getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            final int top = i == 1 ? computePanelTop(mSlideOffset) : getPaddingTop();
            child.layout(left, top, left + child.getMeasuredWidth(),
                    top + child.getMeasuredHeight());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        final View panel = getPanel();
        if (mShadowDrawable != null && panel != null && panel.getVisibility() == VISIBLE) {
            final int bottom = panel.getTop();
            mShadowDrawable.setBounds(panel.getLeft(), bottom - mShadowHeight, panel.getRight(),
                    bottom);
            mShadowDrawable.draw(canvas);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDragAllowed = mSlidingEnabled && isInDragRegion((int) ev.getX(), (int) ev.getY());
        }
        if (!mSlidingEnabled || !mDragAllowed) {
            mDragHelper.cancel();
            return false;
        }
        // The helper takes the gesture only once it moves past the touch slop, so taps still
        // reach the children.
        return mDragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mSlidingEnabled || !mDragAllowed) {
            return super.onTouchEvent(ev);
        }
        mDragHelper.processTouchEvent(ev);
        return true;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState ss = new SavedState(super.onSaveInstanceState());
        ss.expanded = mExpanded;
        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        // Restored without listener calls: the listener is not set yet when views are restored.
        mExpanded = ss.expanded;
        mSlideOffset = mExpanded ? 1f : 0f;
        requestLayout();
    }

    private class DragHelperCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return mSlidingEnabled && mDragAllowed && child == getPanel();
        }

        @Override
        public void onViewDragStateChanged(int state) {
            if (state == ViewDragHelper.STATE_IDLE) {
                setPanelSettled(mSlideOffset >= 0.5f);
            }
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            mSlideOffset = computeSlideOffset(top);
            if (mPanelSlideListener != null) {
                mPanelSlideListener.onPanelSlide(changedView, mSlideOffset);
            }
            // The shadow is drawn outside the panel, so the whole layout is redrawn.
            invalidate();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // The helper reports 0 for releases slower than the minimum fling velocity.
            final boolean expand = yvel < 0 || (yvel == 0 && mSlideOffset >= 0.5f);
            if (mDragHelper.settleCapturedViewAt(releasedChild.getLeft(),
                    computePanelTop(expand ? 1f : 0f))) {
                postSettleStep();
            }
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            return getSlideRange();
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            final int expandedTop = getPaddingTop();
            return Math.min(Math.max(top, expandedTop), expandedTop + getSlideRange());
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            return child.getLeft();
        }
    }

    /**
     * Keeps whether the panel was expanded across the recreation of the view.
     */
    static class SavedState extends BaseSavedState {
        boolean expanded;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            expanded = in.readInt() != 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(expanded ? 1 : 0);
        }

        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }

    /**
     * Receives the movements and resting states of the panel.
     */
    public interface PanelSlideListener {
        /**
         * Called whenever the panel moves.
         *
         * @param panel       The panel.
         * @param slideOffset How far it is open: 0 when collapsed, 1 when expanded.
         */
        void onPanelSlide(View panel, float slideOffset);

        /**
         * Called when the panel settles collapsed.
         */
        void onPanelCollapsed(View panel);

        /**
         * Called when the panel settles expanded.
         */
        void onPanelExpanded(View panel);

        /**
         * Called when the panel settles at an anchor point. This layout has none, so it never
         * calls it.
         */
        void onPanelAnchored(View panel);
    }
}
