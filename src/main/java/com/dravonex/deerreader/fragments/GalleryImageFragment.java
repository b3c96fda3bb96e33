/*
 * Shows one gallery image in a zoomable view and can hand back its decoded bitmap. The image URL
 * arrives through the argument bundle. The image loader supplied by the hosting GalleryActivity
 * loads it into a TouchImageView. getBitmap later reads the bitmap out of the drawable that the
 * load left in that view.
 */
package com.dravonex.deerreader.fragments;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dravonex.deerreader.activities.GalleryActivity;
import com.dravonex.deerreader.customviews.TouchImageView;
import com.dravonex.deerreader.images.BWImageListener;

public class GalleryImageFragment extends Fragment {

    private String url;
    private TouchImageView touchImageView;

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // The URL is read as soon as arguments are set, so it is in place before onCreateView
        // runs; args must not be null here.
        url = args.getString("URL");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        touchImageView = new TouchImageView(getActivity());
        touchImageView.setMaxZoom(3f);

        // The host must be a GalleryActivity, because the loader comes from its getImageFetcher
        // and the cast fails for any other activity.
        ImageLoader imageLoader = ((GalleryActivity) getActivity()).getImageFetcher();
        imageLoader.displayImage(url, touchImageView, new BWImageListener(BWImageListener.DEFAULT_DRAWABLE, false));

        return touchImageView;
    }

    public Bitmap getBitmap() {
        BitmapDrawable bitmapDrawable;
        Drawable d = touchImageView.getDrawable();
        Bitmap bitmap = null;
        // Only a TransitionDrawable is read, and only its second layer (index 1) is taken. Any
        // other drawable, or no drawable yet, makes this return null.
        if (d instanceof TransitionDrawable) {
            bitmapDrawable = (BitmapDrawable) ((TransitionDrawable) d).getDrawable(1);
            bitmap = bitmapDrawable.getBitmap();
        }
        return bitmap;
    }
}
