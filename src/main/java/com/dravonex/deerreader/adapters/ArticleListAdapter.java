/*
 * Binds article rows from a Cursor into list items: newView inflates a layout picked by
 * getItemViewType, and bindView fills it through buildContentView and setupPanels. A per-position
 * map of read states is seeded from the cursor the first time each row is bound. After that,
 * swipe-dismiss, the mark button and updateReadState change it, so rows keep their toggled state
 * across rebinds until changeCursor clears it. A long click flips a row's ViewSwitcher to a button
 * panel. At most one panel is tracked in switchedView, and mDisable blocks row clicks while it is
 * open. Panel buttons delegate their actions to LongClickHelper.
 */
package com.dravonex.deerreader.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dravonex.deerreader.AmberApplication;
import com.dravonex.deerreader.R;
import com.dravonex.deerreader.activities.SlidingUpActivity;
import com.dravonex.deerreader.customviews.SwipeDismissTouchListener;
import com.dravonex.deerreader.database.SQLiteHelper;
import com.dravonex.deerreader.fragments.ArticleListFragment;
import com.dravonex.deerreader.images.BWImageListener;
import com.dravonex.deerreader.text.FullHtml;
import com.dravonex.deerreader.toys.Constants;
import com.dravonex.deerreader.toys.LongClickHelper;

import java.util.HashMap;

/**
 * Serves as the click, long-click and touch listener for every row and panel button; onClick tells
 * them apart by view id.
 */
public class ArticleListAdapter extends CursorAdapter implements View.OnClickListener,
        View.OnLongClickListener, View.OnTouchListener {

    /**
     * Row background taken from the "Theme" setting in the constructor.
     */
    private int mBackgroundColor;
    /**
     * The ViewSwitcher whose button panel is open, or null when none is.
     */
    private ViewSwitcher switchedView;
    /**
     * Keyed by cursor position. Once a position has an entry, that entry wins over the cursor's
     * read column for styling and for the mark button.
     */
    private HashMap<Integer, Boolean> mReadStates = new HashMap<>();
    /**
     * While true, the row-click branch of onClick returns at once. It is set while a panel is open
     * and during a row click.
     */
    private boolean mDisable = false;
    // Indicate whether user is scrolling in enter mode.
    private boolean isEnterScrollMode = false;
    /**
     * Used by showReadLayout together with isEnterScrollMode.
     */
    private int mCurrentDepth = 0;
    private LayoutInflater mInflater;
    private SlidingUpActivity mActivity;
    private ImageLoader mImageLoader;
    private Drawable mDefaultDrawable;
    private ArticleListFragment.OnLandscapeListItemClickListener listener;
    /**
     * 4 picks image rows, 5 picks bookmark rows, and any other value gives the mixed card and
     * simple layouts in getItemViewType.
     */
    private int mLayoutType = 4;
    private AmberApplication mApplication;
    /**
     * True when the activity shows the liked-articles label; it turns off swipe-dismiss and
     * updateReadState.
     */
    private boolean mSaved;
    private int mTimeTextColor;
    private ArticleListFragment fragment;
    /**
     * When false, bindView skips the content and still sets up the panel buttons.
     */
    private boolean mEnabled = true;

    /**
     * Passes autoRequery false to CursorAdapter. The fragment's activity must be a
     * SlidingUpActivity or the cast throws. mLongClickHelper and mShowRead are assigned here
     * although they are declared further down.
     */
    public ArticleListAdapter(AmberApplication application, ArticleListFragment fragment,
                              Cursor c, int layoutType, ArticleListFragment.OnLandscapeListItemClickListener listener) {
        super(fragment.getActivity(), c, false);
        this.fragment = fragment;
        this.mActivity = (SlidingUpActivity) fragment.getActivity();
        this.listener = listener;
        mInflater = LayoutInflater.from(mActivity);
        mLayoutType = layoutType;
        mImageLoader = ImageLoader.getInstance();
        mLongClickHelper = new LongClickHelper(fragment.getActivity());
        mApplication = application;

        // The placeholder drawable depends on the dark status and is handed to every
        // BWImageListener.
        if (mApplication.getStatus().isDark) {
            mDefaultDrawable = mActivity.getResources().getDrawable(R.drawable.about_me);
        } else {
            mDefaultDrawable = mActivity.getResources().getDrawable(R.drawable.nav_drawer_bg);
        }
        Resources res = mActivity.getResources();
        mTimeTextColor = res.getColor(R.color.amber_gray_text_color);

        // A missing setting counts as "dark"; any value other than "dark" or "black" gives the
        // white background.
        String theme = mActivity.getSharedPreferences("Settings",
                Context.MODE_PRIVATE).getString("Theme", "dark");
        if (theme.equals("dark")) {
            mBackgroundColor = res.getColor(R.color.dark_theme_background);
        } else if (theme.equals("black")) {
            mBackgroundColor = Color.BLACK;
        } else {
            mBackgroundColor = res.getColor(R.color.amber_white);
        }

        mShowRead = mActivity.getSharedPreferences("Settings", Context.MODE_PRIVATE).getBoolean("showRead", false);

        initReadStates();
    }

    public void setDepth(int depth) {
        mCurrentDepth = depth;
    }

    public void setEnterScrollMode(boolean enterScrollMode) {
        this.isEnterScrollMode = enterScrollMode;
    }

    /**
     * Called from the constructor and from changeCursor, so stale positions are dropped whenever
     * the rows change.
     */
    private void initReadStates() {
        mReadStates.clear();
        mSaved = mActivity.getLabelName().equals(mActivity.getString(R.string.navigation_drawer_liked_articles_id));
    }

    /**
     * Fills one row and returns whether it is styled as read. The cursor must already be at the
     * row's position, as CursorAdapter guarantees during bindView.
     */
    private boolean buildContentView(View view, final int viewType, Cursor c) {
        // Only record the initial read state from the cursor.
        if (!mReadStates.containsKey(c.getPosition())) {
            // Any column value other than the exact string "false" counts as read. Later binds
            // keep the adapter's value, so a toggle survives a rebind.
            mReadStates.put(c.getPosition(), !c.getString(5).equals("false"));
        }

        final int position = c.getPosition();
        view.setTag(R.id.tag_for_click_listener, position);

        // Unboxing is sound because the entry was ensured just above.
        final boolean isRead = mReadStates.get(position).booleanValue();

        final View root = view.findViewById(R.id.relativeLayout);
        final TextView title = (TextView) view.findViewById(R.id.blogTitle);
        final TextView info = (TextView) view.findViewById(R.id.blogInfo);
        final ImageView firstImage = (ImageView) view.findViewById(R.id.firstImage);
        final TextView titleFromFeed = (TextView) view.findViewById(R.id.titleFromFeed);
        final ViewSwitcher viewSwitcher = (ViewSwitcher) view.findViewById(R.id.vs_simple_item);
        final TextView snippetText = (TextView) view.findViewById(R.id.snippetText);

        info.setAllCaps(true);
        titleFromFeed.setAllCaps(true);

        // Apply read layout to enter scroll mode.
        final boolean showMarkAsRead = isRead || showReadLayout(position);

        title.setEnabled(!showMarkAsRead);

        if (root != null) {
            root.setBackgroundColor(mBackgroundColor);
        }

        // Restore view switcher to un-switched state.
        if (viewSwitcher.getDisplayedChild() == 1) {
            viewSwitcher.showPrevious();
        }

        final String feedName = c.getString(12);
        titleFromFeed.setText(feedName);

        final String blogTitle = FullHtml.fromHtml(c.getString(2)).toString();
        title.setText(blogTitle);

        // Convert the stored timestamp to a relative time
        String time = c.getString(4);
        String displayEngagement = Constants.generateDisplayEngagement(c.getString(16));
        // Column 4 must hold epoch milliseconds as text; anything non-numeric throws
        // NumberFormatException.
        long longTime = Long.parseLong(time);

        String relativeTime = DateUtils.getRelativeTimeSpanString(longTime, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
        // Color the engagement part of the info text
        SpannableString spanString = new SpannableString(relativeTime + " " + displayEngagement);
        // The span starts right after the relative time and covers the space and engagement text.
        // For example, a 10-character time colors index 10 through the end.
        spanString.setSpan(new ForegroundColorSpan(AmberApplication.getAppColor()), relativeTime.length(), spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        info.setText(spanString);
        if (firstImage != null) {
            // The read flag is passed so the listener can style the loaded image for read rows.
            mImageLoader.displayImage(c.getString(9), firstImage, new BWImageListener(mDefaultDrawable, showMarkAsRead));
        }
        if (snippetText != null) {
            // The blob is decoded with the platform default charset.
            snippetText.setText(new String(c.getBlob(11)));
        }
        // False here leaves existing image color filters untouched during an ordinary bind.
        switchViewByType(view, viewType, showMarkAsRead, false);
        bindListeners(view, viewType, position, showMarkAsRead);

        return showMarkAsRead;
    }

    /**
     * Colors a row by read state. Only the card layout, type 3, gets an explicit title color;
     * other layouts rely on the title's enabled state. When shouldRemoveColorMatrix is true, as
     * after a swipe, the image is desaturated to saturation 0 or has its filter cleared.
     */
    private void switchViewByType(View view, int viewType, boolean showMarkAsRead, boolean shouldRemoveColorMatrix) {
        TextView title = (TextView) view.findViewById(R.id.blogTitle);
        TextView info = (TextView) view.findViewById(R.id.blogInfo);
        ImageView firstimage = (ImageView) view.findViewById(R.id.firstImage);
        TextView titleFromFeed = (TextView) view.findViewById(R.id.titleFromFeed);

        title.setEnabled(!showMarkAsRead);
        if (viewType == 3) {
            if (showMarkAsRead) {
                title.setTextColor(Color.LTGRAY);
            } else {
                title.setTextColor(Color.WHITE);
            }
        }
        if (showMarkAsRead) {
            // The info and feed-name texts copy the title's current color so the whole row dims
            // together.
            info.setTextColor(title.getCurrentTextColor());
            titleFromFeed.setTextColor(title.getCurrentTextColor());
            if (firstimage != null && firstimage.getDrawable() != null) {
                if (shouldRemoveColorMatrix) {
                    ColorMatrix matrix = new ColorMatrix();
                    matrix.setSaturation(0);
                    ColorMatrixColorFilter cmcf = new ColorMatrixColorFilter(matrix);
                    firstimage.getDrawable().setColorFilter(cmcf);
                }
            }
        } else {
            info.setTextColor(mTimeTextColor);
            titleFromFeed.setTextColor(AmberApplication.getAppColor());
            if (firstimage != null && firstimage.getDrawable() != null) {
                if (shouldRemoveColorMatrix) {
                    firstimage.getDrawable().clearColorFilter();
                }
            }
        }
    }

    /**
     * Read from the "showRead" setting and passed to every swipe listener.
     */
    private boolean mShowRead;

    /**
     * Builds a fresh SwipeDismissTouchListener on each bind, replacing the view's previous one.
     * The token it reports back is the row position.
     */
    private void bindListeners(final View view, final int viewType, final int position, final boolean showMarkAsRead) {

        SwipeDismissTouchListener swipeDismissTouchListener = new SwipeDismissTouchListener(view, position, mShowRead, new SwipeDismissTouchListener.DismissCallbacks() {
            @Override
            public boolean canDismiss(Object token) {
                // Rows already shown as read, and every row in the liked list, refuse the swipe.
                return !showMarkAsRead && !mSaved;
            }

            @Override
            public void onDismiss(View view, Object token) {
                // Marks the row read through remove, which leaves the row in the list, then
                // restyles it as read with the image desaturated.
                int index = (Integer) token;
                remove(index);
                switchViewByType(view, viewType, true, true);
                mApplication.getStatus().hasItemSwiped = true;
            }

            @Override
            public void onSwipe(boolean isSwiped) {
                // Pull-to-refresh stays off while a swipe is in progress, so the two gestures do
                // not fight.
                fragment.setSwipeRefreshLayoutEnabled(!isSwiped);
            }
        });
        view.setOnTouchListener(swipeDismissTouchListener);
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);

    }

    /**
     * Marks one item read, not removed. It stores "sync" in the read column of ITEMS for the
     * matching itemid, tells LongClickHelper, and records true in the map. getItem moves the
     * adapter's shared cursor to that position.
     */
    public void remove(int position) {
        Cursor cursor = (Cursor) getItem(position);
        if (cursor != null) {
            String itemId = cursor.getString(7);
            String feedName = cursor.getString(1);
            ContentValues cv = new ContentValues();
            cv.put("read", "sync");
            SQLiteHelper.getInstance(mActivity).getWritableDatabase().update(
                    "ITEMS", cv, "itemid=?", new String[]{itemId});
            mLongClickHelper.markSingleItemRead(feedName, itemId);
            mReadStates.put(position, true);
        }
    }

    /**
     * Content is built only while enabled; the panel tags and icons are always refreshed.
     */
    public void bindView(View currentView, int viewType, Cursor c) {
        if (mEnabled) {
            buildContentView(currentView, viewType, c);
        }
        setupPanels(currentView, c);
    }

    /**
     * Stores on each button the tags onClick reads back. The item id comes from column 7 for mark,
     * star and share, and the browser button gets column 8 instead.
     */
    private void setupPanels(View view, Cursor c) {
        ImageButton markImageButton =(ImageButton) view.findViewById(R.id.markSeenButton);
        ImageButton starImageButton = (ImageButton) view.findViewById(R.id.starButton);
        ImageButton shareImageButton = (ImageButton) view.findViewById(R.id.shareButton);
        ImageButton browserImageButton = (ImageButton) view.findViewById(R.id.browserButton);
        markImageButton.setTag(R.id.tag_for_long_click_helper, c.getString(7));
        markImageButton.setTag(R.id.tag_for_feed_name, c.getString(1));

        // tag for read state
        markImageButton.setTag(R.id.tag_for_position, c.getPosition());
        starImageButton.setTag(R.id.tag_for_long_click_helper, c.getString(7));
        shareImageButton.setTag(R.id.tag_for_long_click_helper, c.getString(7));
        browserImageButton.setTag(R.id.tag_for_long_click_helper, c.getString(8));

        // Column 6 equal to 1 shows the starred icon.
        if (c.getInt(6) == 1) {
            starImageButton.setImageResource(R.drawable.ic_action_important);
        } else {
            starImageButton.setImageResource(R.drawable.ic_action_not_important);
        }

        // The read state that the button toggles: the adapter's own once it has one.
        if (mReadStates.containsKey(c.getPosition()) ? !mReadStates.get(c.getPosition())
                : c.getString(5).equals("false")) {
            markImageButton.setImageResource(R.drawable.ic_action_accept);
        } else {
            markImageButton.setImageResource(R.drawable.ic_action_not_accept);
        }
        markImageButton.setOnClickListener(this);
        starImageButton.setOnClickListener(this);
        shareImageButton.setOnClickListener(this);
        browserImageButton.setOnClickListener(this);

        // SRC_IN keeps each icon's shape and replaces its color with the app color.
        markImageButton.getDrawable().setColorFilter(AmberApplication.getAppColor(), PorterDuff.Mode.SRC_IN);
        starImageButton.getDrawable().setColorFilter(AmberApplication.getAppColor(), PorterDuff.Mode.SRC_IN);
        shareImageButton.getDrawable().setColorFilter(AmberApplication.getAppColor(), PorterDuff.Mode.SRC_IN);
        browserImageButton.getDrawable().setColorFilter(AmberApplication.getAppColor(), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Types 5 and 6 share the bookmark layout, and unknown types fall back to the simple item.
     */
    @Override
    public View newView(Context context, Cursor c, ViewGroup parent) {
        int viewType = getItemViewType(c.getPosition());
        View v;
        switch (viewType) {
            case 1:
                v = mInflater.inflate(R.layout.simple_listitem, parent, false);
                break;
            case 2:
                v = mInflater.inflate(R.layout.simple_listitem_nop, parent, false);
                break;
            case 3:
                v = mInflater.inflate(R.layout.cardview_item, parent, false);
                break;
            case 4:
                v = mInflater.inflate(R.layout.itemview_new_layout_horizontal_peek_behind_actionbar,
                        parent, false);
                break;
            case 5:
                v = mInflater.inflate(R.layout.bookmark_simple_listitem, parent, false);
                break;
            case 6:
                v = mInflater.inflate(R.layout.bookmark_simple_listitem, parent, false);
                break;
            default:
                v = mInflater.inflate(R.layout.simple_listitem, parent, false);
        }
        return v;
    }

    @Override
    public void bindView(View v, Context context, Cursor c) {
        int type = getItemViewType(c.getPosition());
        bindView(v, type, c);
    }

    /**
     * Examples: with mLayoutType 4, a row whose column 9 is non-empty is type 4, else 6. With 5
     * every row is 5. Otherwise rows with column 9 text are type 3 at positions 0, 5, 10 and so
     * on, and type 1 elsewhere; rows without it, or with invalid positions, are type 2.
     */
    @Override
    public int getItemViewType(int position) {
        int type = 6;
        Cursor cursor = (Cursor) getItem(position);
        if (mLayoutType == 4) {
            if (cursor != null
                    && position != AdapterView.INVALID_POSITION
                    && position < cursor.getCount()
                    && cursor.getString(9).length() != 0) {
                type = 4;
            }
        } else if (mLayoutType == 5) {
            type = 5;
        } else {
            if (cursor == null || position == AdapterView.INVALID_POSITION || position >= cursor.getCount()) {
                type = 2;
            } else if (cursor.getString(9).length() > 0) {
                if (position % 5 == 0) {
                    type = 3;
                } else {
                    type = 1;
                }
            } else {
                type = 2;
            }
        }
        return type;
    }

    @Override
    public void changeCursor(Cursor cursor) {
        initReadStates();
        super.changeCursor(cursor);
    }

    @Override
    public int getViewTypeCount() {
        // Returned types run up to 6, and the list requires each type to be below this count.
        return 7;
    }

    @Override
    public void onClick(View v) {
        String itemId = (String) v.getTag(R.id.tag_for_long_click_helper);
        String feedName = (String) v.getTag(R.id.tag_for_feed_name);
        switch (v.getId()) {
            case R.id.markSeenButton:
                int position = (Integer) v.getTag(R.id.tag_for_position);
                // Relies on the entry buildContentView recorded for this position.
                if (mReadStates.get(position)) {
                    // Mark as UNREAD
                    mReadStates.put(position, false);
                    // Assumes the button sits three levels inside the row's ViewSwitcher. Both
                    // branches close the panel, while mDisable stays set until the helper's
                    // onAnimationEnd clears it.
                    ViewSwitcher switcher = (ViewSwitcher) v.getParent().getParent().getParent();
                    switcher.showPrevious();
                    mLongClickHelper.markAsUnread(itemId, feedName, mActionListener);
                    switchedView = null;
                } else {
                    //  mark as Read
                    mReadStates.put(position, true);
                    ViewSwitcher switcher = (ViewSwitcher) v.getParent().getParent().getParent();
                    switcher.showPrevious();
                    mLongClickHelper.animatedMarkSingleItemRead(switcher, itemId, feedName, mActionListener);
                    switchedView = null;
                }
                break;
            case R.id.starButton:
                // markStar returns the item's new starred state, which picks the icon.
                boolean star = mLongClickHelper.markStar(itemId);
                if (star) {
                    ((ImageButton) v).setImageResource(R.drawable.ic_action_important);
                } else {
                    ((ImageButton) v).setImageResource(R.drawable.ic_action_not_important);
                }

                break;
            case R.id.shareButton:
                mLongClickHelper.shareItem(itemId);
                break;
            case R.id.browserButton:
                mLongClickHelper.viewInBrowser(itemId);
                break;
            default:
                // Row taps are ignored while a panel is open, and for 500 ms after the previous
                // tap, because toggleClickLock delays the unlock.
                if (mDisable) {
                    return;
                }
                toggleClickLock(true);
                position = (Integer) v.getTag(R.id.tag_for_click_listener);
                if (listener != null) {
                    listener.onListItemClicked(getCursor(), null, position);
                }
                toggleClickLock(false);
        }
    }

    private LongClickHelper mLongClickHelper;

    /**
     * When a mark animation finishes, it re-enables row clicks and rebinds every row so the icons
     * and colors follow mReadStates.
     */
    private LongClickHelper.LongClickCallback mActionListener = new LongClickHelper.LongClickCallback() {
        @Override
        public void onPreAnimation() {

        }

        @Override
        public void onAnimationEnd(View v, String feedId, boolean isMarkAction) {
            mApplication.getStatus().hasItemSwiped = true;
            mDisable = false;
            notifyDataSetChanged();
        }
    };

    @Override
    public boolean onLongClick(View v) {
        // Only one panel may be open at a time, so another row's open panel is closed first. The
        // row view itself must be the ViewSwitcher for the cast below.
        if (switchedView != null && switchedView != v) {
            switchedView.showPrevious();
        }
        ViewSwitcher switcher = (ViewSwitcher) v;
        int currentShowing = switcher.getDisplayedChild();
        // Child 0 is the article and child 1 is the panel; opening it also blocks row clicks.
        // Returning true consumes the long click.
        if (currentShowing == 0) {
            switcher.showNext();
            switchedView = switcher;
            mDisable = true;
        } else {
            switcher.showPrevious();
            switchedView = null;
            mDisable = false;
        }
        return true;
    }

    /**
     * Pauses or resumes the shared ImageLoader's loading work.
     */
    public void setPauseWork(boolean pauseWork) {
        if (pauseWork) {
            mImageLoader.pause();
        } else {
            mImageLoader.resume();
        }
    }

    public boolean hasSwitchedView() {
        return switchedView != null;
    }

    /**
     * Closes any open panel, and re-enables row clicks even if no panel was open.
     */
    public void hidePanel() {
        if (switchedView != null) {
            switchedView.showPrevious();
            switchedView = null;
        }
        mDisable = false;
    }

    private boolean mClickLock;

    /**
     * A separate lock from mDisable: while set, isEnabled reports every position disabled.
     */
    public void setClickLock(boolean value) {
        mClickLock = value;
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !mClickLock && super.isEnabled(position);
    }

    /**
     * Locking takes effect at once, while unlocking is posted 500 ms later on a Handler tied to
     * the calling thread's looper. A second row tap within that window is ignored.
     */
    private void toggleClickLock(final boolean locked) {
        if (locked) {
            mDisable = locked;
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mDisable = locked;
                }
            }, 500);
        }
    }

    /**
     * With enter scroll mode on and depth 3, positions 0, 1 and 2 get the read layout; depth 0
     * gives none.
     */
    private boolean showReadLayout(int position) {
        return isEnterScrollMode && position <= mCurrentDepth - 1;
    }

    public void updateReadState(int position, boolean state) {
        // Ignored in the liked list. The change shows only when the row is next bound.
        if (!mSaved && (mReadStates.get(position) == null || !mReadStates.get(position).equals(state))) {
            mReadStates.put(position, state);
        }
    }

    public boolean getReadState(int position) {
        // Positions never recorded report false.
        return mReadStates.get(position) == null ? false : mReadStates.get(position);
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }
}
