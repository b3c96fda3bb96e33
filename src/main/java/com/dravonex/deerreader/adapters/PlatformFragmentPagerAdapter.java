package com.dravonex.deerreader.adapters;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pages android.app.Fragment instances in a support ViewPager, which only pages support fragments
 * on its own. Each page is added to and removed from the pager through the FragmentManager under
 * the name getItemTag gives it, so a page the manager restored after recreation is reused.
 */
public abstract class PlatformFragmentPagerAdapter extends PagerAdapter {

    private final FragmentManager mFragmentManager;

    private FragmentTransaction mCurTransaction;

    public PlatformFragmentPagerAdapter(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
    }

    /**
     * Builds a new page for position. Only called when no page of that name is added yet.
     */
    public abstract Fragment getItem(int position);

    /**
     * Names the page at position; pages are keyed by their position unless a subclass says
     * otherwise.
     */
    public String getItemTag(int position) {
        return String.valueOf(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        // The pager id is part of the name, so two pagers in one activity keep apart.
        String tag = "pager:" + container.getId() + ":" + getItemTag(position);
        Fragment fragment = mFragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = getItem(position);
            mCurTransaction.add(container.getId(), fragment, tag);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        mCurTransaction.remove((Fragment) object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        // Run at once, so the pager finds the page views when it lays them out and a removed
        // page is gone before a page of the same name is added again.
        if (mCurTransaction != null) {
            mCurTransaction.commitAllowingStateLoss();
            mCurTransaction = null;
            mFragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
