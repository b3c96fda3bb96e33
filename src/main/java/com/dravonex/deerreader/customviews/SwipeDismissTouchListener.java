package com.dravonex.deerreader.customviews;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Lets a list row be swiped sideways. A swipe past a third of the row's width, or a fast fling,
 * dismisses the row; the row then slides back into place, since the adapter restyles it as read
 * instead of removing it. Touches that do not turn into a horizontal swipe are left to the row's
 * own click and long-click handling.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {

    /**
     * Callbacks for a row's swipe. The token is the row's adapter position, as an Integer.
     */
    public interface DismissCallbacks {
        /**
         * @return true if the row holding this token may be dismissed
         */
        boolean canDismiss(Object token);

        /**
         * Called when the row has been swiped past the threshold or flung.
         */
        void onDismiss(View view, Object token);

        /**
         * Called with true when a horizontal swipe starts and with false when it ends.
         */
        void onSwipe(boolean swiping);
    }

    private final int mSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private final long mAnimationTime;

    private final View mView;
    private final Object mToken;
    private final DismissCallbacks mCallbacks;

    private int mViewWidth = 1;
    private float mDownX;
    private float mDownY;
    private boolean mSwiping;
    // Signed slop taken off the translation so the row does not jump when the swipe starts
    private float mSwipingSlop;
    private VelocityTracker mVelocityTracker;

    /**
     * @param view      the row to swipe
     * @param position  the row's adapter position, passed back as the token
     * @param showRead  whether the list shows read articles. It changes nothing here: the row
     *                  always slides back, because the adapter keeps dismissed rows.
     * @param callbacks told about swipes and dismissals
     */
    public SwipeDismissTouchListener(View view, int position, boolean showRead,
                                     DismissCallbacks callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(view.getContext());
        mSlop = vc.getScaledTouchSlop();
        // A row is only flung away by a much faster move than the one that flings a list.
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        mAnimationTime = view.getContext().getResources().getInteger(
                android.R.integer.config_shortAnimTime);
        mView = view;
        mToken = position;
        mCallbacks = callbacks;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mViewWidth = Math.max(mView.getWidth(), 1);
                mDownX = event.getRawX();
                mDownY = event.getRawY();
                mSwiping = false;
                if (mCallbacks.canDismiss(mToken)) {
                    mVelocityTracker = VelocityTracker.obtain();
                    addMovement(event);
                }
                // The row still needs the down event for its click and long click.
                return false;

            case MotionEvent.ACTION_MOVE: {
                if (mVelocityTracker == null) {
                    break;
                }
                addMovement(event);
                float deltaX = event.getRawX() - mDownX;
                float deltaY = event.getRawY() - mDownY;
                if (!mSwiping && Math.abs(deltaX) > mSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    mSwiping = true;
                    mSwipingSlop = deltaX > 0 ? mSlop : -mSlop;
                    if (mView.getParent() != null) {
                        mView.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    // Cancel the row's pressed state and pending long click.
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    mView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                    mCallbacks.onSwipe(true);
                }
                if (mSwiping) {
                    float translationX = deltaX - mSwipingSlop;
                    mView.setTranslationX(translationX);
                    mView.setAlpha(Math.max(0.2f,
                            1f - Math.abs(translationX) / mViewWidth));
                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (mVelocityTracker == null) {
                    break;
                }
                if (mSwiping) {
                    addMovement(event);
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float velocityX = mVelocityTracker.getXVelocity();
                    float absVelocityX = Math.abs(velocityX);
                    float absVelocityY = Math.abs(mVelocityTracker.getYVelocity());
                    float deltaX = event.getRawX() - mDownX;
                    // A fling counts only when it is mostly horizontal and goes the swipe's way.
                    boolean dismiss = Math.abs(deltaX) > mViewWidth / 3f
                            || (absVelocityX >= mMinFlingVelocity
                            && absVelocityX <= mMaxFlingVelocity
                            && absVelocityY < absVelocityX
                            && (velocityX < 0) == (deltaX < 0));
                    if (dismiss) {
                        mCallbacks.onDismiss(mView, mToken);
                    }
                    endSwipe();
                    return true;
                }
                reset();
                break;
            }

            case MotionEvent.ACTION_CANCEL:
                if (mSwiping) {
                    endSwipe();
                } else {
                    reset();
                }
                break;

            default:
                break;
        }
        return false;
    }

    /**
     * Adds the event to the velocity tracker in list coordinates, so the row's own movement does
     * not count towards the speed.
     */
    private void addMovement(MotionEvent event) {
        float translationX = mView.getTranslationX();
        event.offsetLocation(translationX, 0);
        mVelocityTracker.addMovement(event);
        event.offsetLocation(-translationX, 0);
    }

    /**
     * Slides the row back into place and reports the end of the swipe.
     */
    private void endSwipe() {
        mView.animate()
                .translationX(0)
                .alpha(1f)
                .setDuration(mAnimationTime)
                .setListener(null);
        reset();
        mCallbacks.onSwipe(false);
    }

    private void reset() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        mSwiping = false;
    }
}
