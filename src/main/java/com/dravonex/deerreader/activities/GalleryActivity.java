package com.dravonex.deerreader.activities;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dravonex.deerreader.R;
import com.dravonex.deerreader.adapters.PlatformFragmentPagerAdapter;
import com.dravonex.deerreader.fragments.GalleryImageFragment;

/**
 * Pages through the images of an article, one GalleryImageFragment per "ImageUrls" entry, starting
 * at "Position".
 */
public class GalleryActivity extends Activity {

    private String[] mImageUrls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        mImageUrls = getIntent().getStringArrayExtra("ImageUrls");
        if (mImageUrls == null) {
            mImageUrls = new String[0];
        }
        // GalleyClickableSpan passes urls.length when the tapped image is not in the list, so the
        // position is kept within the pages.
        int position = Math.max(0, Math.min(getIntent().getIntExtra("Position", 0),
                mImageUrls.length - 1));

        ViewPager viewPager = (ViewPager) findViewById(R.id.gallery_pager);
        viewPager.setAdapter(new PlatformFragmentPagerAdapter(getFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                Bundle args = new Bundle();
                args.putString("URL", mImageUrls[position]);
                GalleryImageFragment fragment = new GalleryImageFragment();
                fragment.setArguments(args);
                return fragment;
            }

            @Override
            public int getCount() {
                return mImageUrls.length;
            }
        });
        // After recreation the pager restores its own page instead.
        if (savedInstanceState == null) {
            viewPager.setCurrentItem(position, false);
        }
    }

    /**
     * The shared loader that AmberApplication configures.
     */
    public ImageLoader getImageFetcher() {
        return ImageLoader.getInstance();
    }
}
