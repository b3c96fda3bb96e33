/*
 * Image span that hands back a new transparent ColorDrawable whenever the base ImageSpan returns
 * no drawable, so callers of getDrawable never receive null.
 */
package com.dravonex.deerreader.text;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

public class CustomImageSpan extends ImageSpan {

    public CustomImageSpan(Drawable d, String source) {
        super(d, source);
    }

    @Override
    public Drawable getDrawable() {
        Drawable drawable = super.getDrawable();
        return drawable == null ? new ColorDrawable(Color.TRANSPARENT) : drawable;
    }
}
