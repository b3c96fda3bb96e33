/*
 * Shows a rotating slideshow of article images with their titles, taken from a Cursor, and
 * inflates its image and title children in onFinishInflate. setCursor fills the first image and
 * title. After that, a Handler-driven runnable calls replaceImage again and again; it is posted
 * when the view attaches and removed when it detaches. swapCursor replaces the Cursor and shows
 * the next image at once. replaceImage steps a shared index through the first rows, reads the
 * title from column 2 and the image address from column 9, and hands loading to the image loader.
 */
package com.dravonex.deerreader.customviews;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dravonex.deerreader.R;
import com.dravonex.deerreader.images.BWImageListener;
import com.dravonex.deerreader.text.FullHtml;

import java.util.Random;

/**
 * A view that shows images in a slide-show like mode with Ken-Burns effect.
 * Use {@link #setCursor(android.database.Cursor)} once to set the Cursor. To rotate the images
 * use {@link #swapCursor(android.database.Cursor)} with a new or an re-queried Cursor.
 */
public class KenBurnsView extends FrameLayout {

    private final Random random = new Random();
    private ImageView mImageView;
    private TextView mTitleText;
    private int mSwapMs = 10000;
    private Cursor mCursor;
    /**
     * Counts images shown and is never wrapped itself; taken modulo the row count, capped at five,
     * it picks the next row. Only fillImageViews resets it.
     */
    private int mCursorIndex;
    private ImageLoader mImageLoader;

    //Periodically load a new photo
    private Runnable mSwapImageRunnable = new Runnable() {
        @Override
        public void run() {
            replaceImage();

            // Reschedules itself 800 ms short of mSwapMs, so with the default 10000 the next swap
            // comes 9200 ms later; the first run is posted with no delay.
            mHandler.postDelayed(mSwapImageRunnable, mSwapMs - 800);
        }
    };

    private final Handler mHandler = new Handler();

    public KenBurnsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mImageLoader = ImageLoader.getInstance();
    }

    public KenBurnsView(Context context) {
        this(context, null);
        mImageLoader = ImageLoader.getInstance();
    }

    public KenBurnsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        mImageLoader = ImageLoader.getInstance();
    }

    public void swapCursor(Cursor cursor) {
        mCursor = cursor;
        replaceImage();
    }

    /**
     * Set initial cursor and fill other views.
     *
     * @param cursor The {@link android.database.Cursor} to pull images from.
     */
    public void setCursor(Cursor cursor) {
        mCursor = cursor;
        // An empty Cursor leaves the views untouched; otherwise the title text and tag are copied
        // from the image tag that fillImageViews sets.
        if (mCursor.getCount() != 0) {
            fillImageViews();
            mTitleText.setText(FullHtml.fromHtml(
                    mImageView.getTag().toString()));
            mTitleText.setTag(mImageView.getTag());
        }
    }

    public void setTitleTextAlpha(float alpha) {
        mTitleText.setAlpha(alpha);
    }

    public String getCurrentArticleTitle() {
        if (mTitleText != null && mTitleText.getTag() != null) {
            return mTitleText.getTag().toString();
        }
        return null;
    }

    public void setTitleTypeface(Typeface typeface) {
        mTitleText.setTypeface(typeface);
    }

    private void replaceImage() {
        // A missing or empty Cursor blanks both views, while a closed Cursor keeps whatever is
        // currently shown.
        if (mCursor == null || mCursor.getCount() == 0) {
            //Show blank image
            mTitleText.setText("");
            mImageView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
        } else if (mCursor.isClosed()) {
            //Do nothing
        } else if (mCursor.moveToPosition(mCursorIndex % Math.min(5, mCursor.getCount()))) {
            // Rotate through at most the first five rows
            mCursorIndex++;
            // With 8 rows the rows shown cycle 0,1,2,3,4,0 because the modulus is min(5, 8) = 5;
            // with 3 rows they cycle 0,1,2,0.
            String itemTitle = mCursor.getString(2);
            mImageView.setTag(itemTitle);
            mTitleText.setText(FullHtml.fromHtml(itemTitle));
            mTitleText.setTag(itemTitle);
            String itemImage = mCursor.getString(9);
            mImageLoader.displayImage(itemImage, mImageView,
                    new BWImageListener(BWImageListener.DEFAULT_DRAWABLE, false));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startKenBurnsAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removing the pending runnable stops the swaps while detached; onAttachedToWindow posts
        // it again.
        mHandler.removeCallbacks(mSwapImageRunnable);
    }

    /**
     * Start the perpetual and repeating Ken Burns effect
     */
    private void startKenBurnsAnimation() {
        mHandler.post(mSwapImageRunnable);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // inflate attaches the layout to this view, so mImageView and mTitleText are set only once
        // inflation has finished.
        View contentView = inflate(getContext(), R.layout.view_ken_burns, this);
        mImageView = (ImageView) contentView.findViewById(R.id.iv_image);
        mTitleText = (TextView) contentView.findViewById(R.id.widget_title);
        mTitleText.setShadowLayer(3, 1, 1, Color.BLACK);
    }

    /**
     * Set the initial images for the {@link android.widget.ImageView}s.
     * Only called when first initialized.
     */
    private void fillImageViews() {
        mCursorIndex = 0;

        // Moves to the first row and advances the index to 1 before the tag and image address are
        // read from that row.
        if (mCursor.moveToPosition(mCursorIndex % mCursor.getCount())) {
            mCursorIndex++;
        }

        mImageView.setAlpha(1.0f);

        mImageView.setTag(mCursor.getString(2));

        String itemImage = mCursor.getString(9);
        // An empty image address shows the built-in no-image picture; otherwise replaceImage loads
        // the row at the current index and advances the index again.
        if (itemImage.length() == 0) {
            mImageView.setImageResource(R.drawable.pic_widget_no_image);
        } else {
            replaceImage();
        }
    }
}
