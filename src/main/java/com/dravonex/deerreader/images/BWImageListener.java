/*
 * Image-loading callback that shows a placeholder drawable while a bitmap loads, then cross-fades
 * to the loaded bitmap in grayscale or full color. The placeholder passed to the constructor does
 * two jobs: it is shown from the start, and it is the first layer of the fade. The loader passes
 * the target view to both callbacks, and both cast it to ImageView, so the listener only works
 * with ImageView targets.
 */
package com.dravonex.deerreader.images;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class BWImageListener extends SimpleImageLoadingListener {
    /**
     * A ColorDrawable built with no color argument draws transparent, so it can serve as an empty
     * placeholder.
     */
    public static final Drawable DEFAULT_DRAWABLE = new ColorDrawable();

    private Drawable mDefaultImageDrawable;
    private boolean mBW;

    public BWImageListener(Drawable defaultDrawable, boolean isBlackWhite) {
        mDefaultImageDrawable = defaultDrawable;
        mBW = isBlackWhite;
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
        // Shows the placeholder at once, so a recycled view does not keep showing its previous
        // image.
        super.onLoadingStarted(imageUri, view);
        ((ImageView) view).setImageDrawable(mDefaultImageDrawable);
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        super.onLoadingComplete(imageUri, view, loadedImage);

        // Set Black and White image for fully loaded image.
        setBWColorFilter((ImageView) view, new BitmapDrawable(
                view.getResources(), loadedImage), mBW);
    }

    /**
     * @param imageView  ImageView needs to set color filter.
     * @param drawable   Drawable needs to be set as B&W or colored.
     * @param isBlackWhite If true, the drawable will be black and white; otherwise,
     *                   color preserved.
     */
    private void setBWColorFilter(ImageView imageView, Drawable drawable, boolean isBlackWhite) {
        if (drawable != null) {
            ColorMatrix cm = new ColorMatrix();
            ColorMatrixColorFilter f;
            if (isBlackWhite) {
                // Saturation 0 removes all color to give grayscale, while saturation 1 is the
                // identity matrix and leaves colors unchanged.
                cm.setSaturation(0);
                f = new ColorMatrixColorFilter(cm);
            } else {
                cm.setSaturation(1);
                f = new ColorMatrixColorFilter(cm);
            }
            // mutate() gives this drawable its own state, so the filter does not spread to other
            // drawables that share it.
            drawable.mutate().setColorFilter(f);
            // Layer 0 is the placeholder and layer 1 the filtered bitmap, so the transition fades
            // from the placeholder into the image.
            TransitionDrawable transitionDrawable = new TransitionDrawable(
                    new Drawable[]{mDefaultImageDrawable, drawable});
            imageView.setImageDrawable(transitionDrawable);
            // The fade from placeholder to image runs over 300 ms.
            transitionDrawable.startTransition(300);
        }

    }
}
