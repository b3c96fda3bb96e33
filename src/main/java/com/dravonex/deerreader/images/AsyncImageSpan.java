/*
 * An ImageSpan built from a drawable and its source string that also records whether the image is
 * a video thumbnail, fixed at construction and only readable afterwards.
 */
package com.dravonex.deerreader.images;

import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

public class AsyncImageSpan extends ImageSpan {
    private boolean isVideoThumbnail;

    public AsyncImageSpan(final Drawable draw, final String source,
                          final boolean isVideoThumbnail) {
        super(draw, source);
        this.isVideoThumbnail = isVideoThumbnail;
    }

    public boolean isVideoThumbnail() {
        return isVideoThumbnail;
    }
}
