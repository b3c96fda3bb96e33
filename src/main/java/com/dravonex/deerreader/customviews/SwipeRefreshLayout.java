package com.dravonex.deerreader.customviews;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

/**
 * Pull-to-refresh around one scrolling child. Pulling down while the child is at its top moves
 * the child down by the resistance times the finger distance and grows a four-colour bar at the
 * top edge. Releasing past the trigger distance calls the listener and animates the bar until
 * {@link #setRefreshing(boolean)} is given false. A disabled layout does not react to pulls.
 */
public class SwipeRefreshLayout extends FrameLayout {

    /**
     * Called when the user has pulled far enough and released.
     */
    public interface OnRefreshListener {
        void onRefresh();
    }

    private static final int INVALID_POINTER = -1;
    private static final float MAX_TRIGGER_DISTANCE_DP = 120f;
    private static final float BAR_HEIGHT_DP = 4f;
    private static final long RETURN_DURATION = 300;
    // Time each colour takes to grow across the bar while refreshing
    private static final long COLOR_DURATION = 500;

    private final int mTouchSlop;
    private final float mMaxTriggerDistance;
    private final float mBarHeight;
    private final Paint mPaint = new Paint();
    private final int[] mColors = {0xB3000000, 0x80000000, 0x4D000000, 0x1A000000};

    private OnRefreshListener mListener;
    private float mResistance = 0.5f;
    private boolean mRefreshing;
    private long mRefreshStartTime;

    private boolean mIsBeingDragged;
    private int mActivePointerId = INVALID_POINTER;
    private float mInitialY;
    // Finger distance of the current pull; the child moves mResistance times this
    private float mPullDistance;
    private ValueAnimator mReturnAnimator;

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        float density = getResources().getDisplayMetrics().density;
        mMaxTriggerDistance = MAX_TRIGGER_DISTANCE_DP * density;
        mBarHeight = BAR_HEIGHT_DP * density;
        setWillNotDraw(false);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    /**
     * Sets the four colours of the progress bar.
     */
    public void setColorSchemeColor(int color1, int color2, int color3, int color4) {
        mColors[0] = color1;
        mColors[1] = color2;
        mColors[2] = color3;
        mColors[3] = color4;
        invalidate();
    }

    /**
     * @param resistance how far the content moves per pixel of pull, e.g. 0.3 moves it 30 px for
     *                   a 100 px pull
     */
    public void setResistance(float resistance) {
        mResistance = resistance;
    }

    /**
     * Shows or hides the animated progress bar. Showing it again while shown keeps the animation
     * running from where it is.
     */
    public void setRefreshing(boolean refreshing) {
        if (mRefreshing != refreshing) {
            mRefreshing = refreshing;
            mRefreshStartTime = AnimationUtils.currentAnimationTimeMillis();
            invalidate();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!canStartPull()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mActivePointerId = ev.getPointerId(0);
                mInitialY = ev.getY();
                mIsBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                int index = ev.findPointerIndex(mActivePointerId);
                if (index < 0) {
                    return false;
                }
                startDragIfNeeded(ev.getY(index));
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                mActivePointerId = INVALID_POINTER;
                break;
            default:
                break;
        }
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only reached when no child took the down event.
                mActivePointerId = ev.getPointerId(0);
                mInitialY = ev.getY();
                mIsBeingDragged = false;
                return canStartPull();
            case MotionEvent.ACTION_MOVE: {
                int index = ev.findPointerIndex(mActivePointerId);
                if (index < 0) {
                    return false;
                }
                if (!mIsBeingDragged) {
                    startDragIfNeeded(ev.getY(index));
                } else if (!isEnabled()) {
                    // Disabled in the middle of a pull: drop it.
                    endPull(false);
                }
                if (mIsBeingDragged) {
                    setPullDistance(Math.max(0f, ev.getY(index) - mInitialY));
                }
                return true;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                // The newest finger takes over the pull without a jump.
                int index = ev.getActionIndex();
                mActivePointerId = ev.getPointerId(index);
                mInitialY = ev.getY(index) - mPullDistance;
                return true;
            }
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    endPull(ev.getActionMasked() == MotionEvent.ACTION_UP);
                }
                mActivePointerId = INVALID_POINTER;
                return false;
            default:
                return mIsBeingDragged;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        float width = getWidth();
        float center = width / 2f;
        if (mRefreshing) {
            // The previous colour fills the bar while the current one grows over it from the
            // centre.
            long elapsed = AnimationUtils.currentAnimationTimeMillis() - mRefreshStartTime;
            int colorIndex = (int) ((elapsed / COLOR_DURATION) % mColors.length);
            float fraction = (elapsed % COLOR_DURATION) / (float) COLOR_DURATION;
            drawBar(canvas, 0, width, mColors[(colorIndex + mColors.length - 1) % mColors.length]);
            drawBar(canvas, center - center * fraction, center + center * fraction,
                    mColors[colorIndex]);
            postInvalidateOnAnimation();
        } else if (mPullDistance > 0f) {
            // The bar grows from the centre and reaches full width at the trigger distance.
            float barWidth = width * Math.min(1f, mPullDistance / getTriggerDistance());
            float segment = barWidth / mColors.length;
            float left = center - barWidth / 2f;
            for (int i = 0; i < mColors.length; i++) {
                drawBar(canvas, left + i * segment, left + (i + 1) * segment, mColors[i]);
            }
        }
    }

    private void drawBar(Canvas canvas, float left, float right, int color) {
        mPaint.setColor(color);
        canvas.drawRect(left, 0, right, mBarHeight, mPaint);
    }

    /**
     * A pull may start only when enabled, not refreshing or returning, and the child is at its
     * top.
     */
    private boolean canStartPull() {
        View target = getChildAt(0);
        return target != null
                && isEnabled()
                && !mRefreshing
                && (mReturnAnimator == null || !mReturnAnimator.isRunning())
                && !target.canScrollVertically(-1);
    }

    private void startDragIfNeeded(float y) {
        if (!mIsBeingDragged && y - mInitialY > mTouchSlop && canStartPull()) {
            mIsBeingDragged = true;
            // Measure the pull from the slop so the content does not jump.
            mInitialY += mTouchSlop;
        }
    }

    private void onSecondaryPointerUp(MotionEvent ev) {
        int index = ev.getActionIndex();
        if (ev.getPointerId(index) == mActivePointerId) {
            int newIndex = index == 0 ? 1 : 0;
            mActivePointerId = ev.getPointerId(newIndex);
            mInitialY = ev.getY(newIndex) - mPullDistance;
        }
    }

    /**
     * Ends the pull, refreshing when it was released past the trigger distance, and animates the
     * content back to the top.
     */
    private void endPull(boolean released) {
        mIsBeingDragged = false;
        if (released && mPullDistance >= getTriggerDistance()) {
            setRefreshing(true);
            if (mListener != null) {
                mListener.onRefresh();
            }
        }
        mReturnAnimator = ValueAnimator.ofFloat(mPullDistance, 0f);
        mReturnAnimator.setDuration(RETURN_DURATION);
        mReturnAnimator.setInterpolator(new DecelerateInterpolator());
        mReturnAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setPullDistance((Float) animation.getAnimatedValue());
            }
        });
        mReturnAnimator.start();
    }

    private void setPullDistance(float distance) {
        mPullDistance = distance;
        View target = getChildAt(0);
        if (target != null) {
            target.setTranslationY(distance * mResistance);
        }
        invalidate();
    }

    /**
     * Finger distance needed to refresh: 120dp, or 60% of the height on short layouts.
     */
    private float getTriggerDistance() {
        float distance = Math.min(mMaxTriggerDistance, getHeight() * 0.6f);
        return distance > 0f ? distance : mMaxTriggerDistance;
    }
}
