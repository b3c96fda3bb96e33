/*
 * Hosts a KenBurnsView header that shows article titles from a cursor, and lets the hosting
 * SlidingUpActivity move, fade and query it. The activity feeds the view through init and
 * updateFragment, both using cursors the activity holds. A click on the header maps the current
 * title back to a row position in the activity's loaded cursor. hide and show slide the whole
 * fragment view up by its own height or back to zero.
 */
package com.dravonex.deerreader.fragments;

import android.app.Fragment;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dravonex.deerreader.R;
import com.dravonex.deerreader.activities.SlidingUpActivity;
import com.dravonex.deerreader.customviews.KenBurnsView;
import com.dravonex.deerreader.utils.ClampInterpolator;

public class KenBurnsFragment extends Fragment implements View.OnClickListener {

    private KenBurnsView mKenBurnsView;
    private double mMinHeaderTranslation;
    private SlidingUpActivity mActivity;
    private String labelName;
    private int mActionBarHeight;

    public void setLabelName(String labelName) {
        this.labelName = labelName;
    }

    public double getMinHeaderTranslation() {
        return mMinHeaderTranslation;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The label comes from saved state only if setLabelName has not already supplied one. The
        // "LAbelName" key must match the one written in onSaveInstanceState.
        if (savedInstanceState != null) {
            if (labelName == null) {
                labelName = savedInstanceState.getString("LAbelName");
            }
        }

        int headerHeight = getResources().getDimensionPixelSize(R.dimen.feature_image_height);
        // This is the negative offset at which only an action-bar-high strip of the header stays
        // in place. Example: a 300 px header with a 56 px action bar gives -244.
        mMinHeaderTranslation = -headerHeight + getActionBarHeight();

        FrameLayout root = new FrameLayout(getActivity());
        root.addView(inflater.inflate(R.layout.fragment_headertitle, root, false));

        mKenBurnsView = (KenBurnsView) root.findViewById(R.id.kenburns_hero_view);
        mKenBurnsView.setOnClickListener(this);
        mKenBurnsView.setTitleTypeface(Typeface.createFromAsset(getActivity().getAssets(),
                "RobotoSlab-Regular.ttf"));
        // Kept so that updateFragment and onClick can reach the activity's loaded cursor.
        mActivity = (SlidingUpActivity) getActivity();

        return root;
    }

    public void init(Cursor cursor) {
        // Only valid after onCreateView, since mKenBurnsView is created there.
        mKenBurnsView.setCursor(cursor);
    }

    public void setKenBurnsClickable(boolean clickable) {
        if (mKenBurnsView != null) {
            mKenBurnsView.setClickable(clickable);
        }
    }

    public int getActionBarHeight() {
        // Zero means not yet resolved. The first call resolves the theme's actionBarSize to pixels
        // for the current display and caches it.
        if (mActionBarHeight != 0) {
            return mActionBarHeight;
        }
        TypedValue tv = new TypedValue();
        getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
        mActionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        return mActionBarHeight;
    }

    public void updateFragment() {
        if (mKenBurnsView != null) {
            mKenBurnsView.swapCursor(mActivity.getLoadedCursor());
        }
    }

    @Override
    public void onClick(View v) {
        String title = mKenBurnsView.getCurrentArticleTitle();
        if (title != null) {
            Cursor loadedFullCursor = mActivity.getLoadedCursor();
            // Walks from the first row, comparing column 2 with the title, until it finds a match
            // or reaches the last row. An empty cursor skips the callback entirely.
            if (loadedFullCursor.moveToFirst()) {
                while (!loadedFullCursor.getString(2).equals(title)) {
                    if (!loadedFullCursor.moveToNext()) {
                        break;
                    }
                }
                ((SlidingUpActivity) getActivity()).onHeaderClick(loadedFullCursor.getPosition());
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("LAbelName", labelName);
    }

    public void setTitleTextAlpha(float titleTextAlpha) {
        mKenBurnsView.setTitleTextAlpha(titleTextAlpha);
    }

    public void hide() {
        if (getView() != null) {
            // Slides the view upward by its full height; show moves it back to zero.
            getView().animate().translationY(-getView().getHeight()).start();
        }
    }

    public void show() {
        if (getView() != null) {
            getView()
                    .animate()
                    .translationY(0)
                    .setInterpolator(new ClampInterpolator())
                    .start();
            // Restores full title opacity, undoing any fade set through setTitleTextAlpha.
            setTitleTextAlpha(1.0f);
        }
    }

    public float getTransitionY() {
        // Returns 0 before the view exists.
        return getView() == null ? 0 : getView().getTranslationY();
    }
}
