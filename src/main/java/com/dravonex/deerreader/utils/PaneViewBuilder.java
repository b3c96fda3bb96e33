/*
 * Picks light or dark drawables for the toolbar buttons of the feed list and the article view. It
 * also keeps the feed pane's read-filter and scroll-mark buttons in step with stored settings.
 * loadResources must run first, because every other method only reads the resource ids it leaves
 * in fields. An id it did not fill for the current mode stays 0. toggleScrollMarkAsRead both flips
 * the SCROLL_MARK setting and redraws its button.
 */
package com.dravonex.deerreader.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ImageButton;

import com.dravonex.deerreader.R;

public class PaneViewBuilder {

    /**
     * Opened under UserProfile.PREFERENCE_NAME, so SHOW_READ and SCROLL_MARK are the same values
     * UserProfile reads.
     */
    private SharedPreferences mSettings;

    /**
     * Filled by loadResources. Star and share ids are set only in article mode, change-view and
     * scroll-mark ids only in feed mode, and any id not yet set is 0.
     */
    private int readIconEmptyRes;
    private int readIconFullRes;
    private int starEmptyRes;
    private int starFullRes;
    private int shareRes;
    private int markIconRes;
    private int changeViewRes;
    private int scrollMarkRes;

    public PaneViewBuilder(Context context) {
        mSettings = context.getSharedPreferences(UserProfile.PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Each call overwrites only the fields of the chosen mode, so ids from an earlier call for the
     * other mode remain; call again when the theme or mode changes.
     */
    public void loadResources(boolean darkModeOn, boolean isViewArticle) {
        if (isViewArticle) {
            if (darkModeOn) {
                markIconRes = R.drawable.ic_pane_mark_article_dark;
                starEmptyRes = R.drawable.ic_pane_star_empty_dark;
                starFullRes = R.drawable.ic_pane_star_full_dark;
                readIconEmptyRes = R.drawable.ic_pane_read_empty_dark;
                readIconFullRes = R.drawable.ic_pane_read_full_article_dark;
                shareRes = R.drawable.ic_pane_share_dark;
            } else {
                markIconRes = R.drawable.ic_pane_mark_article_light;
                readIconEmptyRes = R.drawable.ic_pane_read_empty_light;
                readIconFullRes = R.drawable.ic_pane_read_full_article_light;
                starEmptyRes = R.drawable.ic_pane_star_empty_light;
                starFullRes = R.drawable.ic_pane_star_full_light;
                shareRes = R.drawable.ic_pane_share_light;
            }
        } else {
            if (darkModeOn) {
                markIconRes = R.drawable.ic_pane_mark_dark;
                readIconEmptyRes = R.drawable.ic_pane_read_empty_dark;
                readIconFullRes = R.drawable.ic_pane_read_full_dark;
                changeViewRes = R.drawable.ic_pane_change_view_dark;
                scrollMarkRes = R.drawable.ic_pane_scroll_mark_dark;
            } else {
                markIconRes = R.drawable.ic_pane_mark_light;
                readIconEmptyRes = R.drawable.ic_pane_read_empty_light;
                readIconFullRes = R.drawable.ic_pane_read_full_light;
                changeViewRes = R.drawable.ic_pane_change_view_light;
                scrollMarkRes = R.drawable.ic_pane_scroll_mark_light;
            }
        }
    }

    /**
     * The empty/full mapping is reversed between modes. In article mode, updateRead=true shows the
     * empty read icon, while in the feed list it shows the full one. For example,
     * isViewArticle=false with updateRead=false sets readIconEmptyRes.
     */
    public void switchImage(ImageButton readToggle, boolean updateRead, boolean isViewArticle) {
        int firstRes;
        int secondRes;
        if (isViewArticle) {
            firstRes = readIconEmptyRes;
            secondRes = readIconFullRes;
        } else {
            firstRes = readIconFullRes;
            secondRes = readIconEmptyRes;
        }
        if (updateRead) {
            readToggle.setImageResource(firstRes);
        } else {
            readToggle.setImageResource(secondRes);
        }
    }

    public void switchStarImage(ImageButton starToggle, boolean updateStar) {
        if (updateStar) {
            starToggle.setImageResource(starFullRes);
        } else {
            starToggle.setImageResource(starEmptyRes);
        }
    }

    /**
     * Both settings default to false, so with nothing stored the read filter shows the empty icon
     * and the scroll button shows the plain mark icon.
     */
    public void setResourcesForFeed(ImageButton viewToggle, ImageButton readFilter,
            ImageButton scrollMark) {
        viewToggle.setImageResource(changeViewRes);
        if (mSettings.getBoolean(UserProfile.SHOW_READ, false)) {
            readFilter.setImageResource(readIconFullRes);
        } else {
            readFilter.setImageResource(readIconEmptyRes);
        }
        if (mSettings.getBoolean(UserProfile.SCROLL_MARK, false)) {
            scrollMark.setImageResource(scrollMarkRes);
        } else {
            scrollMark.setImageResource(markIconRes);
        }
    }

    /**
     * These are fixed starting icons, an empty star and a full read icon; no stored star or read
     * state is consulted here.
     */
    public void setResourcesForArticle(ImageButton starToggle, ImageButton readToggle,
            ImageButton shareButton) {
        starToggle.setImageResource(starEmptyRes);
        readToggle.setImageResource(readIconFullRes);
        shareButton.setImageResource(shareRes);
    }

    /**
     * Reads SCROLL_MARK (default false), writes its inverse with apply(), which saves
     * asynchronously, and returns the new value. For example, a stored false becomes true, shows
     * scrollMarkRes and returns true.
     */
    public boolean toggleScrollMarkAsRead(ImageButton scrollMark) {
        boolean scrollMarkOn = false;
        if (mSettings.getBoolean(UserProfile.SCROLL_MARK, false)) {
            mSettings.edit().putBoolean(UserProfile.SCROLL_MARK, false).apply();
            scrollMark.setImageResource(markIconRes);
        } else {
            mSettings.edit().putBoolean(UserProfile.SCROLL_MARK, true).apply();
            scrollMark.setImageResource(scrollMarkRes);
            scrollMarkOn = true;
        }
        return scrollMarkOn;
    }
}
