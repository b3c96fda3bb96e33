package com.dravonex.deerreader.customviews;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its drawable into the view, zooms with a pinch from 1 up to the maximum
 * zoom and pans while zoomed, always kept within the image bounds. While not zoomed it leaves
 * drags to its parent, so a surrounding ViewPager can still page.
 */
public class TouchImageView extends ImageView {

    private final Matrix mMatrix = new Matrix();
    private final float[] mValues = new float[9];
    private final ScaleGestureDetector mScaleDetector;

    private float mMaxZoom = 3f;
    // Zoom relative to the fitted image; 1 means fitted
    private float mZoom = 1f;
    private int mActivePointerId;
    private float mLastX;
    private float mLastY;

    public TouchImageView(Context context) {
        super(context);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        setScaleType(ScaleType.MATRIX);
    }

    public void setMaxZoom(float maxZoom) {
        mMaxZoom = maxZoom;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mActivePointerId = event.getPointerId(0);
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger starts a pinch, which the parent must not take over.
                disallowParentIntercept();
                break;
            case MotionEvent.ACTION_MOVE: {
                int index = event.findPointerIndex(mActivePointerId);
                if (index < 0) {
                    break;
                }
                float x = event.getX(index);
                float y = event.getY(index);
                if (mZoom > 1f && !mScaleDetector.isInProgress()) {
                    mMatrix.postTranslate(x - mLastX, y - mLastY);
                    clampMatrix();
                    setImageMatrix(mMatrix);
                }
                mLastX = x;
                mLastY = y;
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                // Pan on with a remaining finger, from where it is now.
                int index = event.getActionIndex();
                if (event.getPointerId(index) == mActivePointerId) {
                    int newIndex = index == 0 ? 1 : 0;
                    mActivePointerId = event.getPointerId(newIndex);
                    mLastX = event.getX(newIndex);
                    mLastY = event.getY(newIndex);
                }
                break;
            }
            default:
                break;
        }
        if (mZoom > 1f) {
            disallowParentIntercept();
        }
        return true;
    }

    private void disallowParentIntercept() {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * Scales the drawable to fit inside the view, centres it and resets the zoom.
     */
    private void fitImage() {
        // Called by ImageView's constructor before the fields are set.
        if (mMatrix == null) {
            return;
        }
        mZoom = 1f;
        mMatrix.reset();
        Drawable drawable = getDrawable();
        int viewWidth = getContentWidth();
        int viewHeight = getContentHeight();
        if (drawable != null && drawable.getIntrinsicWidth() > 0
                && drawable.getIntrinsicHeight() > 0 && viewWidth > 0 && viewHeight > 0) {
            float scale = Math.min(viewWidth / (float) drawable.getIntrinsicWidth(),
                    viewHeight / (float) drawable.getIntrinsicHeight());
            mMatrix.setScale(scale, scale);
            clampMatrix();
        }
        setImageMatrix(mMatrix);
    }

    /**
     * Moves the image so it covers the view where it is larger than the view, and centres it
     * where it is smaller.
     */
    private void clampMatrix() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        mMatrix.getValues(mValues);
        float scale = mValues[Matrix.MSCALE_X];
        float dx = getClampShift(mValues[Matrix.MTRANS_X], getContentWidth(),
                drawable.getIntrinsicWidth() * scale);
        float dy = getClampShift(mValues[Matrix.MTRANS_Y], getContentHeight(),
                drawable.getIntrinsicHeight() * scale);
        mMatrix.postTranslate(dx, dy);
    }

    /**
     * @return the shift that brings an image edge at trans, of size imageSize, within a view of
     * size viewSize
     */
    private static float getClampShift(float trans, float viewSize, float imageSize) {
        if (imageSize <= viewSize) {
            return (viewSize - imageSize) / 2f - trans;
        }
        if (trans > 0f) {
            return -trans;
        }
        if (trans < viewSize - imageSize) {
            return viewSize - imageSize - trans;
        }
        return 0f;
    }

    private int getContentWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int getContentHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float zoom = Math.min(mMaxZoom, mZoom * detector.getScaleFactor());
            if (zoom <= 1f) {
                // Back at the fitted size: snap to it exactly.
                fitImage();
                return true;
            }
            float factor = zoom / mZoom;
            mZoom = zoom;
            mMatrix.postScale(factor, factor, detector.getFocusX() - getPaddingLeft(),
                    detector.getFocusY() - getPaddingTop());
            clampMatrix();
            setImageMatrix(mMatrix);
            return true;
        }
    }
}
