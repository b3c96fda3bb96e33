/*
 * Swaps an inline image placeholder in a TextView's spannable text for the downloaded bitmap once
 * the image loader reports a finished load. The constructor records the placeholder's offsets.
 * onLoadingComplete reads those offsets again from the current text and removes the placeholder
 * span. When a bitmap arrived and the span was still present, it puts a ResizeImageSpan over the
 * same range, with a play icon layered on top for video thumbnails.
 */
package com.dravonex.deerreader.customviews;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.Spannable;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.dravonex.deerreader.R;
import com.dravonex.deerreader.images.AsyncImageSpan;
import com.dravonex.deerreader.text.ResizeImageSpan;

public class ImageSpanListener extends SimpleImageLoadingListener {
    private TextView mContainer;
    private AsyncImageSpan mImageSpan;
    private int mSpanStart;
    private int mSpanEnd;
    private Resources mRes;

    public ImageSpanListener(TextView container, AsyncImageSpan imageSpan) {
        mContainer = container;
        mRes = container.getResources();
        Spannable spannable = (Spannable) container.getText();
        mImageSpan = imageSpan;
        // Offsets are captured now and read again when the image arrives, since the text may have
        // changed by then.
        mSpanStart = spannable.getSpanStart(mImageSpan);
        mSpanEnd = spannable.getSpanEnd(mImageSpan);
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        super.onLoadingComplete(imageUri, view, loadedImage);
        Spannable spannable = (Spannable) mContainer.getText();
        // The placeholder's range now: -1 when the text no longer holds it.
        mSpanStart = spannable.getSpanStart(mImageSpan);
        mSpanEnd = spannable.getSpanEnd(mImageSpan);
        // The placeholder is removed before the bitmap check, so a null bitmap leaves that range
        // with no image span at all.
        spannable.removeSpan(mImageSpan);
        if (loadedImage != null && mSpanStart >= 0) {
            Drawable resultDrawable = new BitmapDrawable(mContainer.getResources(),
                    loadedImage);
            if (mImageSpan.isVideoThumbnail()) {
                resultDrawable = new LayerDrawable(
                        new Drawable[]{resultDrawable,
                                mContainer.getResources().getDrawable(
                                        R.drawable.ic_thumbnail_play)});
            }
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the image, and
            // the container's width is read at this moment and handed to the span.
            spannable.setSpan(new ResizeImageSpan(resultDrawable, imageUri,
                    mContainer.getWidth()), mSpanStart, mSpanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
