package com.dravonex.deerreader.text;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.style.ImageSpan;

/**
 * Image span whose drawable is scaled to a given width, keeping its aspect ratio. The source URL
 * stays readable through {@link #getSource()}.
 */
public class ResizeImageSpan extends ImageSpan {

    /**
     * @param d      The drawable to show. For a LayerDrawable the first layer gives the size and
     *               the other layers (e.g. a play icon) keep their own size, centred on it.
     * @param source The URL the drawable was loaded from.
     * @param width  The width to scale to, in pixels. Zero or less keeps the intrinsic size, e.g.
     *               when the container has not been laid out yet.
     */
    public ResizeImageSpan(Drawable d, String source, int width) {
        super(d, source);
        resize(d, width);
    }

    private static void resize(Drawable d, int width) {
        final Drawable base = d instanceof LayerDrawable
                && ((LayerDrawable) d).getNumberOfLayers() > 0
                ? ((LayerDrawable) d).getDrawable(0) : d;
        final int intrinsicWidth = base.getIntrinsicWidth();
        final int intrinsicHeight = base.getIntrinsicHeight();

        // An unknown size cannot be scaled, and an image of 1px or less in either direction is a
        // tracking pixel or spacer that would otherwise grow into a huge blank block.
        if (intrinsicWidth <= 1 || intrinsicHeight <= 1) {
            d.setBounds(0, 0, 0, 0);
            return;
        }

        int targetWidth = intrinsicWidth;
        int targetHeight = intrinsicHeight;
        if (width > 0) {
            targetWidth = width;
            // e.g. 400x300 at width 1000 gives 1000x750.
            targetHeight = Math.round((float) width * intrinsicHeight / intrinsicWidth);
        }

        if (d instanceof LayerDrawable) {
            // Every layer is stretched to the drawable's bounds, so the overlays are inset to keep
            // their intrinsic size in the middle of the picture.
            final LayerDrawable layers = (LayerDrawable) d;
            for (int i = 1; i < layers.getNumberOfLayers(); i++) {
                final Drawable layer = layers.getDrawable(i);
                final int layerWidth = layer.getIntrinsicWidth();
                final int layerHeight = layer.getIntrinsicHeight();
                if (layerWidth > 0 && layerHeight > 0) {
                    final int dx = Math.max(0, (targetWidth - layerWidth) / 2);
                    final int dy = Math.max(0, (targetHeight - layerHeight) / 2);
                    layers.setLayerInset(i, dx, dy, dx, dy);
                }
            }
        }
        d.setBounds(0, 0, targetWidth, targetHeight);
    }
}
