/*
 * Runs the main reading screen: a sliding-up panel whose handle holds a title and three buttons,
 * over a Ken Burns header, a feed list and an article list, with an article pager that covers the
 * list when an item opens. Shared fields drive it: labelName and feedTitle choose what
 * CursorHelper queries, isArticleLoaded switches each button between feed and article actions, and
 * isPanelVisible tracks the handle. Each async query's callback stores its cursor through
 * setLoadedCursor before the fragments get it. onCreate restores saved state and defers initView
 * to the first pre-draw.
 */
package com.dravonex.deerreader.activities;

import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravonex.deerreader.AmberApplication;
import com.dravonex.deerreader.R;
import com.dravonex.deerreader.customviews.SlidingUpPanelLayout;
import com.dravonex.deerreader.database.CursorHelper;
import com.dravonex.deerreader.database.CursorParams;
import com.dravonex.deerreader.database.SQLiteHelper;
import com.dravonex.deerreader.dialogs.TutorialDialogFragment;
import com.dravonex.deerreader.fragments.ArticleListFragment;
import com.dravonex.deerreader.fragments.ContentPagerFragment;
import com.dravonex.deerreader.fragments.FeedListFragment;
import com.dravonex.deerreader.fragments.KenBurnsFragment;
import com.dravonex.deerreader.fragments.RightArticleListFragment;
import com.dravonex.deerreader.fragments.ScrollMarker;
import com.dravonex.deerreader.utils.ClampInterpolator;
import com.dravonex.deerreader.utils.OnListScrollListener;
import com.dravonex.deerreader.utils.PaneViewBuilder;

import java.util.ArrayList;

public class SlidingUpActivity extends DrawerActivity implements
        View.OnClickListener, View.OnSystemUiVisibilityChangeListener, PopupMenu.OnMenuItemClickListener,
        SlidingUpPanelLayout.PanelSlideListener, ArticleListFragment.OnLandscapeListItemClickListener,
        ContentPagerFragment.OnContentTitleChangedListener,
        ContentPagerFragment.OnPageSelectedListener, FeedListFragment.OnLabelListItemClickedListener,
        OnListScrollListener {
    /**
     * Values for mLayoutType; each picks which container ids hold the feed list, the article list
     * and the article pager.
     */
    private static final int TYPE_LABEL = 1;
    private static final int TYPE_ARTICLE_LIST = 2;
    /**
     * Name of the SharedPreferences file that holds list layout, showRead, FontSize,
     * ImmersiveMode, EnterScrollMark and PaneExpanded.
     */
    private static final String SETTINGS_PREF = "Settings";
    /**
     * Tag of the pager fragment; getContentPagerFragment and popContentPageFragment find it by
     * this tag, and loadContentPageFragment checks it to decide whether to add a back stack entry.
     */
    private static final String TAG_CONTENT_PAGER =
            "com.dravonex.contentpagefragment";

    private CursorHelper mCursorHelper;
    private ArticleListFragment mArticleListFragment;
    private ContentPagerFragment mContentPageFragment;
    private FeedListFragment mFeedListFragment;
    private KenBurnsFragment mKenBurnsFragment;
    private RightArticleListFragment snippetFragment;
    /**
     * Set only in setUpLayoutType; branches across the class compare it with TYPE_LABEL and
     * TYPE_ARTICLE_LIST.
     */
    private int mLayoutType;
    /**
     * Container ids filled by setUpLayoutType, which must run before initView or
     * loadContentPageFragment uses them in fragment transactions.
     */
    private int mFeedListContainerId;
    private int mArticleListContainerId;
    private int mArticleContainerId;
    /**
     * Current label; init sets it to "All", so string compares on it do not meet null unless a
     * restored bundle or previousLabelName brings one in.
     */
    private String labelName;
    /**
     * Feed picked inside the label, or null when the whole label is shown; getLoadedFeedName and
     * the query title prefer it over labelName when set.
     */
    private String feedTitle;
    /**
     * Last title reported by the content pager; onPanelCollapsed shows it in the handle while an
     * article is open.
     */
    private String newTitleText;
    /**
     * Label that was active before the latest change; onLabelItemClicked falls back to it when
     * leaving Read later or Saved.
     */
    private String previousLabelName;
    private AmberApplication mApplication;
    private SlidingUpPanelLayout slidingUpPanelLayout;
    private RelativeLayout slidingUpPanelRoot;
    private boolean isPanelVisible = true;
    private View shadow;
    private LinearLayout articleListContainer;
    private TextView handleTitleText;
    private ImageButton handleMarkBtn;
    private ImageButton handleSyncBtn;
    private ImageButton handleChangeViewBtn;
    /**
     * Params for re-running the current query; getLoadedCursor consumes them when it has no open
     * cursor, and onHeaderClick passes them on.
     */
    private CursorParams mWidgetCursorParams;
    /**
     * Cursor the lists and pager read from; replaced on each completed query and rebuilt lazily by
     * getLoadedCursor.
     */
    private Cursor loadedCursor;
    private PaneViewBuilder paneViewBuilder;
    /**
     * True while the article pager is shown; most handle, back and panel callbacks branch on it.
     */
    private boolean isArticleLoaded;
    /**
     * Set by loadFragment when it collapses an expanded panel; onPanelCollapsed then reloads the
     * label and clears it.
     */
    private boolean collapseReloadFragment;
    /**
     * Set by the first pre-draw when the panel starts expanded, so restoreIcons shows the handle
     * buttons that initView would otherwise hide.
     */
    private boolean restoreIcons;
    /**
     * Ken Burns header translation captured when an article opens.
     */
    private float mKenBurnsTop;
    /**
     * Set by onLabelItemClicked before it expands the panel; onPanelExpanded consumes it to load
     * the chosen feed.
     */
    private boolean onPurpose;
    /**
     * The pending task to be done once the article page is removed.
     */
    private boolean pendingMarkAsRead = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // After super.onCreate, init sets the default label "All" before any bundle value replaces
        // it.
        super.onCreate(savedInstanceState);
        mApplication = (AmberApplication) getApplication();
        init();

        // Get LabelName from bundle if there is
        mCursorHelper = new CursorHelper(this);
        // Restores what onSaveInstanceState wrote; LoadedCursorParams and PaneExpanded exist only
        // when an article was open or the panel was expanded at save time.
        if (savedInstanceState != null) {
            labelName = savedInstanceState.getString("LabelName");
            feedTitle = savedInstanceState.getString("FeedTitle");
            isArticleLoaded = savedInstanceState.getBoolean("isArticleLoaded");
            mFeedListFragment = (FeedListFragment) getFragmentManager().getFragment(savedInstanceState,
                    "LabelFragment");
            // Its scroll listener is attached again in initView, once the header it moves exists.
            mApplication.getStatus().isFromCoverPage = savedInstanceState.getBoolean("isFromCoverPage");
            // Only presence is checked because the key is written only when true.
            if (savedInstanceState.containsKey("PaneExpanded")) {
                mApplication.getStatus().isPaneExpanded = true;
            }

            if (savedInstanceState.containsKey("LoadedCursorParams")) {
                // The same string yields both the params and a rebuilt cursor; passing fromWidget
                // false makes setLoadedCursor always take the cursor.
                CursorParams params = mCursorHelper.restoreCursorParams(savedInstanceState
                        .getString("LoadedCursorParams"));
                setLoadedCursor(mCursorHelper.restoreCursor(savedInstanceState
                        .getString("LoadedCursorParams")), params, false);
            }
        }

        // Setup layout
        setUpLayoutType();
        // The layout ids used below must exist in the content view set by the superclass, since
        // findViewById runs right after setUpLayoutType.
        slidingUpPanelLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_up_panel);
        slidingUpPanelLayout.setOnSystemUiVisibilityChangeListener(this);
        shadow = findViewById(R.id.fade_shadow);
        View handle = findViewById(R.id.drag_handle);
        // Only the drag_handle view starts a drag, so the handle buttons keep their own clicks.
        slidingUpPanelLayout.setDragView(handle);
        slidingUpPanelRoot = (RelativeLayout) findViewById(R.id.handle);

        handleTitleText = (TextView) findViewById(R.id.article_title);
        handleMarkBtn = (ImageButton) findViewById(R.id.handle_mark);
        handleSyncBtn = (ImageButton) findViewById(R.id.handle_sync);
        handleChangeViewBtn = (ImageButton) findViewById(R.id.change_view);
        articleListContainer = (LinearLayout) findViewById(R.id.contents_list_container);
        paneViewBuilder = new PaneViewBuilder(this);
        handleTitleText.setAllCaps(true);

        // The panel's expanded state is only reliable once it has laid out, so view setup waits
        // for the first pre-draw.
        final android.view.ViewTreeObserver observer = slidingUpPanelLayout
                .getViewTreeObserver();
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                ViewTreeObserver obs = slidingUpPanelLayout.getViewTreeObserver();
                // Removing itself first makes this run once; without it initView would rebuild the
                // fragments on every frame.
                obs.removeOnPreDrawListener(this);
                // A panel restored expanded starts with the action bar hidden and the buttons
                // flagged to be shown again.
                if (slidingUpPanelLayout.isExpanded()) {
                    getActionBar().hide();
                    restoreIcons = true;
                    shadow.setVisibility(View.VISIBLE);
                }
                restoreIcons();
                initView();
                // Returning false cancels this one drawing pass, so the first frame is not drawn
                // before initView has set up the views.
                return false;
            }
        });
    }

    /**
     * Returns the cursor, re-querying only when it is missing or closed and stored params exist;
     * the query is sorted by the application's current sort.
     */
    public Cursor getLoadedCursor() {
        // The table is re-queried only when there is no open cursor and stored params exist.
        // The params are cleared after the query, so one set of params yields at most one query.
        // With no cursor and no params, this returns null.
        if ((loadedCursor == null || loadedCursor.isClosed()) && mWidgetCursorParams != null) {
            loadedCursor = SQLiteHelper.getInstance(this).getReadableDatabase().query(
                    mWidgetCursorParams.getTable(), mWidgetCursorParams.getProjection(),
                    mWidgetCursorParams.getSelection(), mWidgetCursorParams.getSelectionArgs(),
                    null, null, mApplication.getStatus().sort);
            mWidgetCursorParams = null;
        }
        return loadedCursor;
    }

    /**
     * Params are always replaced; the cursor is replaced unless the call comes from a widget while
     * a cursor is held. For example, fromWidget true with loadedCursor set keeps the old cursor
     * but stores the new params.
     */
    public void setLoadedCursor(Cursor cursor, CursorParams params, boolean fromWidget) {
        this.mWidgetCursorParams = params;
        if (!fromWidget || loadedCursor == null) {
            this.loadedCursor = cursor;
        }
    }

    /**
     * mLayoutType is assigned TYPE_ARTICLE_LIST right before the switch, so the TYPE_ARTICLE_LIST
     * case is the one that fills the ids here.
     */
    private void setUpLayoutType() {
        mLayoutType = TYPE_ARTICLE_LIST;
        switch (mLayoutType) {
            case TYPE_LABEL:
                mArticleListContainerId = R.id.label_container;
                mFeedListContainerId = R.id.contents_list_container;
                mArticleContainerId = R.id.landscape_article_container;
                break;
            case TYPE_ARTICLE_LIST:
                mArticleListContainerId = R.id.contents_list_container;
                mFeedListContainerId = R.id.label_container;
                mArticleContainerId = R.id.article_container;
                break;
            default:
                mArticleListContainerId = R.id.article_container;
                mFeedListContainerId = R.id.label_container;
                break;
        }
    }

    /**
     * Wires the handle, creates the fragments and starts the first content query; called once from
     * the pre-draw listener after the views are found.
     */
    private void initView() {
        int backgroundColor = mApplication.getStatus().getBackgroundColor();
        slidingUpPanelRoot.setBackgroundColor(backgroundColor);
        handleMarkBtn.setOnClickListener(this);
        handleSyncBtn.setOnClickListener(this);
        handleChangeViewBtn.setOnClickListener(this);
        handleMarkBtn.setOnLongClickListener(mLongClickListener);

        // A collapsed article-list panel starts with no buttons or shadow; onPanelExpanded and
        // onPanelAnchored show them later.
        if (!slidingUpPanelLayout.isExpanded() && mLayoutType == TYPE_ARTICLE_LIST) {
            handleMarkBtn.setVisibility(View.GONE);
            handleSyncBtn.setVisibility(View.GONE);
            handleChangeViewBtn.setVisibility(View.GONE);
            shadow.setVisibility(View.GONE);
        }

        // Setup sliding layout
        slidingUpPanelLayout.setShadowDrawable(getResources().getDrawable(
                R.drawable.above_shadow));
        slidingUpPanelLayout.setPanelSlideListener(this);
        slidingUpPanelLayout.setPanelHeight(getResources().getDimensionPixelSize(
                R.dimen.sliding_panel_height));

        // Initialize fragments
        if (mFeedListFragment == null) {
            mFeedListFragment = new FeedListFragment();
            Bundle args = new Bundle();
            args.putString("LabelName", labelName == null ? "All" : labelName);
            args.putInt("MainLayoutType", mLayoutType);
            mFeedListFragment.setArguments(args);
            getFragmentManager().beginTransaction().replace(mFeedListContainerId, mFeedListFragment)
                    .commit();
        }
        // Set on every run because a restored fragment does not carry this activity as listener.
        mFeedListFragment.setOnLabelListItemClickedListener(this);

        // The article list and header are always rebuilt, replacing whatever the containers held;
        // the list layout type comes from preferences, defaulting to 4.
        mArticleListFragment = new ArticleListFragment();
        Bundle bundle = new Bundle();
        int layoutType = getSharedPreferences(SETTINGS_PREF, Context.MODE_PRIVATE).getInt(
                "ListLayoutType", 4);
        bundle.putInt("ListLayoutType", layoutType);
        bundle.putInt("MainLayoutType", mLayoutType);
        mArticleListFragment.setArguments(bundle);
        mArticleListFragment.setOnLandscapeListItemClickListener(this);
        mArticleListFragment.setEnterScrollingMode(getSharedPreferences(SETTINGS_PREF,
                Context.MODE_PRIVATE).getBoolean(
                "EnterScrollMark", false));

        mKenBurnsFragment = new KenBurnsFragment();
        mKenBurnsFragment.setLabelName(labelName);

        getFragmentManager().beginTransaction().replace(R.id.background_fragment, mKenBurnsFragment)
                .replace(mArticleListContainerId, mArticleListFragment).commit();

        // Calls equals on labelName, which holds "All" unless the bundle restored another value.
        if (labelName.equals("All")) {
            handleTitleText.setText(getString(R.string.ui_all));
        } else {
            handleTitleText.setText(labelName);
        }

        // The scroll listener goes to whichever list sits under the header in this layout;
        // onScroll then moves the header.
        if (mLayoutType == TYPE_LABEL) {
            mArticleListFragment.setOnListScrollListener(this);
        } else {
            mFeedListFragment.setOnListScrollListener(this);
        }

        // Query type follows from the title: no title or "All" gives 1, a label with no feed gives
        // 2, and a feed title gives 3. For example labelName "Tech" with feedTitle null queries
        // ("Tech", 2).
        final String title = feedTitle != null ? feedTitle : labelName;
        // Update list based on the data in database
        int type = title == null || title.equals("All")
                ? 1 : feedTitle == null
                ? 2 : 3;
        mCursorHelper.asyncQueryContent(title, type,
                new CursorHelper.OnCursorReloadDoneListener() {
                    @Override
                    public void onCursorReloaded(Cursor cursor) {
                        // The cursor is stored first so getLoadedCursor and the pager see the same
                        // data the list and header get.
                        setLoadedCursor(cursor, mCursorHelper.getWidgetCursorParams(), false);
                        mArticleListFragment.updateList(cursor, true);
                        mKenBurnsFragment.init(cursor);
                    }
                });

        // A restored open article keeps the article icons and hides the header; otherwise the feed
        // icons are used and the sync icon reflects the showRead preference.
        if (isArticleLoaded) {
            paneViewBuilder.loadResources(mApplication.getStatus().isDark, true);
            paneViewBuilder
                    .setResourcesForArticle(handleChangeViewBtn, handleSyncBtn, handleMarkBtn);
            mKenBurnsFragment.hide();
        } else {
            paneViewBuilder.loadResources(mApplication.getStatus().isDark, false);
            paneViewBuilder.setResourcesForFeed(handleChangeViewBtn, handleSyncBtn, handleMarkBtn);
            paneViewBuilder.switchImage(handleSyncBtn,
                    getSharedPreferences(SETTINGS_PREF,
                            Context.MODE_PRIVATE).getBoolean("showRead", false), isArticleLoaded);
        }
    }

    /**
     * Shows the shadow and buttons only when the pre-draw flagged an expanded start; the return
     * value is always false.
     */
    private boolean restoreIcons() {
        if (restoreIcons) {
            shadow.setVisibility(View.VISIBLE);
            handleMarkBtn.setVisibility(View.VISIBLE);
            handleSyncBtn.setVisibility(View.VISIBLE);
            handleChangeViewBtn.setVisibility(View.VISIBLE);
        }
        return false;
    }

    /**
     * Enabled state only; visibility and clickability are set elsewhere, so all three must be
     * re-enabled after a back press disabled them.
     */
    private void setIconsEnabled(boolean isEnabled) {
        handleMarkBtn.setEnabled(isEnabled);
        handleSyncBtn.setEnabled(isEnabled);
        handleChangeViewBtn.setEnabled(isEnabled);
    }

    /**
     * Opens the pager at position over the article list, disables the list, unlocks the secondary
     * drawer and gives it a snippet list wired to the pager.
     */
    private void loadContentPageFragment(int position) {
        isArticleLoaded = true;
        paneViewBuilder.loadResources(mApplication.getStatus().isDark, true);
        paneViewBuilder.setResourcesForArticle(handleChangeViewBtn, handleSyncBtn, handleMarkBtn);

        mContentPageFragment = new ContentPagerFragment();
        Bundle args = new Bundle();
        args.putInt("Position", position);
        // IsStarred is true only when the label matches the starred tag text.
        args.putBoolean("IsStarred", labelName.equals(getString(R.string.tag_starred)));
        mContentPageFragment.setArguments(args);

        // Disable clicking and scrolling on article list
        if (mArticleListFragment != null) {
            mArticleListFragment.setListEnabled(false);
        }

        // Show the ContentPageFragment
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(mArticleContainerId, mContentPageFragment, TAG_CONTENT_PAGER);
        // Adds a back stack entry only when no pager is present, so opening another article while
        // one is shown replaces it and one popBackStack still closes the pager.
        if (getFragmentManager().findFragmentByTag(TAG_CONTENT_PAGER) == null) {
            ft.addToBackStack(null);
        }
        if (mLayoutType == TYPE_LABEL && mArticleListFragment != null) {
            ft.hide(mArticleListFragment);
        }
        // commitAllowingStateLoss lets this run from delayed handlers such as onHeaderClick even
        // after state was saved.
        ft.commitAllowingStateLoss();
        TutorialDialogFragment.popTutorial(this, 4);
        // Listeners are set after commit on the same instance, so title and page callbacks reach
        // this activity.
        mContentPageFragment.setOnContentTitleChangedListener(this);
        mContentPageFragment.setOnPageSelectedListener(this);

        setSecondaryDrawerLock(false);
        setupSnippetListFragment(new RightArticleListFragment.OnSnippetFragmentItemClickedListener() {
            @Override
            public void onItemClicked(int position) {
                SlidingUpActivity.this.mContentPageFragment.turnToPage(position);
                closeSecondaryDrawer();
            }

            @Override
            public void onFontChanged() {
                mContentPageFragment.refreshPager();
                hideSystemUI();
                closeSecondaryDrawer();
            }

            // Adds delta to the stored size, falling back to R.integer.font_default; with 16
            // stored and delta 2, 18 is saved before the pager reloads.
            @Override
            public void onFontSizeChanged(float delta) {
                SharedPreferences settings = getSharedPreferences(SETTINGS_PREF, MODE_PRIVATE);
                float fontSize = settings.getFloat("FontSize", getResources().getInteger(
                        R.integer.font_default));
                settings.edit().putFloat("FontSize", fontSize + delta).apply();
                mContentPageFragment.reloadFragment();
            }

            @Override
            public void onMarkAsReadClicked() {
                actionMarkAllRead();
            }
        });
        if (mKenBurnsFragment != null) {
            mKenBurnsTop = mKenBurnsFragment.getTransitionY();
        }
        if (mLayoutType == TYPE_LABEL && mKenBurnsFragment != null) {
            mKenBurnsFragment.hide();
        }
    }

    /**
     * Resets the label to "All" and marks the app as in the foreground through the application's
     * static flag.
     */
    private void init() {
        labelName = "All";

        // Set the static field indicating it's on foreground.
        AmberApplication.setIsAppForeground(true);
    }

    public String getLabelName() {
        return labelName;
    }

    /**
     * It actually queries content of Saved label and loads the article list.
     */
    public void loadSavedArticleList() {
        // Keeps the prior label so a later feed click can return to it.
        previousLabelName = labelName;
        labelName = "Saved";
        feedTitle = null;

        // The panel is expanded first so the Saved list is visible when the query result arrives.
        if (!slidingUpPanelLayout.isExpanded()) {
            slidingUpPanelLayout.expandPane();
        }
        mCursorHelper.asyncQueryContent(labelName, 3,
                new CursorHelper.OnCursorReloadDoneListener() {
                    @Override
                    public void onCursorReloaded(Cursor cursor) {
                        setLoadedCursor(cursor, mCursorHelper.getWidgetCursorParams(), false);
                        mArticleListFragment.updateList(cursor, true);
                    }
                });
    }

    /**
     * Update all the fragments on main page.
     *
     * @param label  The label clicked by user.
     * @param newPage New page needed or not
     */
    public void updateMainPageFragments(String label, final boolean newPage) {
        // Does nothing until the feed list fragment exists; the rest relies on it and on the
        // handle views.
        if (mFeedListFragment != null) {
            // A null label keeps the current one, which is how updateCurrentFragment and onResume
            // refresh without switching.
            if (label != null) {
                previousLabelName = labelName;
                labelName = label;
            }
            boolean isToBeReturnedFullList = false;
            if (labelName.equals("All")) {
                handleTitleText.setText(getString(R.string.ui_all));
                isToBeReturnedFullList = true;
            } else {
                handleTitleText.setText(labelName);
            }
            // Update label fragment
            int type = isToBeReturnedFullList ? 1
                    : 3;
            if (newPage) {
                feedTitle = null;
                mFeedListFragment.setLabelName(labelName);
                mKenBurnsFragment.setLabelName(labelName);
            } else {
                type = mCursorHelper.getType();
            }
            mFeedListFragment.updateFragment(newPage, newPage);

            // The feed title only wins for type-3 queries; with type 1 or a null feedTitle the
            // label name is queried.
            final String title = type == 3 && feedTitle != null
                    ? feedTitle : labelName;

            // Pauses the article list's scroll listener so the header does not jump during the
            // reload.
            autoToggleOnScroll();

            if (mLayoutType == TYPE_LABEL
                    && ((!isArticleLoaded && !isLabelNameUnchanged(label)) || newPage)) {
                mKenBurnsFragment.show();
            }

            // Update article list
            if (!isArticleLoaded || mApplication.getStatus().rightFragmentMark) {
                mCursorHelper.asyncQueryContent(title, type,
                        new CursorHelper.OnCursorReloadDoneListener() {
                            @Override
                            public void onCursorReloaded(Cursor cursor) {
                                // With read items hidden and nothing unread, the panel collapses
                                // instead of showing an empty list.
                                if (!mApplication.getStatus().showRead && cursor.getCount() == 0) {
                                    slidingUpPanelLayout.collapsePane();
                                }
                                setLoadedCursor(cursor, mCursorHelper.getWidgetCursorParams(), false);
                                // The starred label's list is not replaced from this query.
                                if (!labelName.equals(getString(R.string.tag_starred))) {
                                    mArticleListFragment.updateList(cursor, newPage);
                                }
                                mKenBurnsFragment.updateFragment();
                            }
                        });
            }
        }
    }

    /**
     * Null-safe comparison of previousLabelName with the given name; two nulls count as unchanged.
     */
    private boolean isLabelNameUnchanged(String newLabelName) {
        return previousLabelName == null ? newLabelName == null : previousLabelName
                .equals(newLabelName);
    }

    /**
     * Switches to a label chosen in the drawer. An expanded panel is collapsed first and
     * onPanelCollapsed reloads via collapseReloadFragment; Saved goes through
     * loadSavedArticleList; otherwise the label reloads now.
     */
    @Override
    public void loadFragment(String labelName) {
        super.loadFragment(labelName);
        handleTitleText.setText(labelName);
        if (slidingUpPanelLayout.isExpanded() && !labelName.equals("Saved")) {
            slidingUpPanelLayout.collapsePane();
            collapseReloadFragment = true;
            this.labelName = labelName;
        } else if (labelName.equals("Saved")) {
            loadSavedArticleList();
            feedTitle = null;
            mFeedListFragment.setLabelName(labelName);
        } else {
            updateMainPageFragments(labelName, true);
        }
        // An open article is closed after the switch; the removal callback restores feed icons and
        // pops the pager's back stack entry.
        if (isArticleLoaded) {
            popContentPageFragment(new ContentPagerFragment.OnRemovalDoneListener() {
                @Override
                public void onRemovalDone(int position) {
                    paneViewBuilder.loadResources(mApplication.getStatus().isDark, false);
                    paneViewBuilder.setResourcesForFeed(handleChangeViewBtn, handleSyncBtn,
                            handleMarkBtn);
                    getFragmentManager().popBackStack();
                    setClickLockOnFragment();
                }
            });
        }
    }

    /**
     * Marks the given ids read off the UI thread, then refreshes the article list, feed list and
     * drawer in that order.
     */
    public void performMarkAsReadLocally(ArrayList<String> ids) {
        mCursorHelper.asyncMarkAsReadLocally(ids,
                new CursorHelper.OnMarkAsReadLocallyTaskFinishedListener() {
                    @Override
                    public void onTaskFinished() {
                        mArticleListFragment.refreshList();
                        mFeedListFragment.updateFragment(false, false);
                        updateDrawerFragment();
                    }
                });
    }

    @Override
    public void actionMarkAllRead() {
        // Marks the current cursor's items read, then reloads the list through
        // updateMainPageFragments(null, false) and refreshes feed counts.
        mCursorHelper.markCurrentCursorAsRead(this);
        updateCurrentFragment();
        mFeedListFragment.updateFragment(false, false);
    }

    @Override
    public void onSyncFinished() {
        if (mArticleListFragment != null) {
            mArticleListFragment.cancelRefresh();
        }
    }

    /**
     * Undoes a switched view inside the lists before back navigation moves on; the article list is
     * checked first and only one is undone per press.
     */
    public boolean interceptBack() {
        boolean result = false;
        if (mArticleListFragment.hasSwitchedView()) {
            mArticleListFragment.hidePanel();
            result = true;
        } else if (mFeedListFragment != null && mFeedListFragment.hasViewSwitched()) {
            mFeedListFragment.switchBack();
            result = true;
        }
        return result;
    }

    public void setClickLockOnFragment() {
        // Releases the adapter's click lock so list items respond again after the pager closes.
        if (mArticleListFragment != null && mArticleListFragment.getAdapter() != null) {
            mArticleListFragment.getAdapter().setClickLock(false);
        }
    }

    /**
     * Closes the pager: clears isArticleLoaded, locks the secondary drawer, flushes scroll-marked
     * reads and pending mark-all, notifies the widget and animates the pager out, calling listener
     * when done.
     */
    public void popContentPageFragment(ContentPagerFragment.OnRemovalDoneListener listener) {
        // Cleared first so the refreshes below and any callbacks see the list state, not the
        // article state.
        isArticleLoaded = false;
        setSecondaryDrawerLock(true);
        if (mArticleListFragment != null && mArticleListFragment.isEnterScrollingMode()) {
            performMarkAsReadLocally(mArticleListFragment.getScrollMarkedIds());
        }

        // Check if the mark-as-read flag is set
        if (pendingMarkAsRead) {
            pendingMarkAsRead = false;
            actionMarkAllRead();
        }

        // Send a broadcast to refresh the cursor of DashWidget if it exists
        sendBroadcast(new Intent("com.dravonex.deerreader.refreshdashcursor"));

        setClickLockOnFragment();

        ContentPagerFragment contentFragment = (ContentPagerFragment) getFragmentManager()
                .findFragmentByTag(TAG_CONTENT_PAGER);
        // Remove the fragment
        if (contentFragment != null) {
            // Refresh cursor if it's saved label
            if (labelName.equals(getString(R.string.ui_saved))) {
                mCursorHelper.asyncQueryContent(labelName, 3,
                        new CursorHelper.OnCursorReloadDoneListener() {
                            @Override
                            public void onCursorReloaded(Cursor cursor) {
                                setLoadedCursor(cursor, mCursorHelper.getWidgetCursorParams(), false);
                                mArticleListFragment.updateList(cursor, false);
                                mKenBurnsFragment.updateFragment();
                            }
                        });
            }
            // The listener runs after the removal animation; callers pop the back stack there, not
            // here.
            contentFragment.animateRemoval(listener);
        }

        // In the label layout the faded list is brought back to full alpha and the header shown
        // again.
        if (mLayoutType == TYPE_LABEL) {
            if (articleListContainer.getAlpha() < 1f) {
                articleListContainer.animate().alpha(1f).setInterpolator(new ClampInterpolator())
                        .start();
            }
            mKenBurnsFragment.show();
        }
    }

    @Override
    public void onBackPressed() {
        // With an article open, back closes it: buttons are disabled until the removal animation
        // ends, the list is re-enabled and the handle and system bars are restored if hidden.
        if (isArticleLoaded) {
            setIconsEnabled(false);
            if (mArticleListFragment != null) {
                mArticleListFragment.setListEnabled(true);
            }
            if (!isPanelVisible) {
                showPanelHandle().showSystemUI();
            }
            if (mLayoutType == TYPE_LABEL) {
                getActionBar().show();
            }
            mApplication.getStatus().backFromContent = true;
            // A pending rightFragmentMark triggers a full mark-all-read and reload; otherwise only
            // a partial refresh runs.
            if (mApplication.getStatus().rightFragmentMark) {
                actionMarkAllRead();
                mApplication.getStatus().rightFragmentMark = false;
            } else {
                partialUpdateCurrentFragment();
            }
            if (getContentPagerFragment() != null) {
                // Scrolls the list to one less than the pager's current position before the pager
                // goes away.
                mArticleListFragment.setListSelection(getContentPagerFragment().getPosition() - 1);
            }
            popContentPageFragment(new ContentPagerFragment.OnRemovalDoneListener() {
                @Override
                public void onRemovalDone(int position) {
                    // Buttons come back only now, so taps cannot act on a pager that is still
                    // animating out.
                    setIconsEnabled(true);
                    paneViewBuilder.loadResources(mApplication.getStatus().isDark, false);
                    paneViewBuilder.setResourcesForFeed(handleChangeViewBtn, handleSyncBtn,
                            handleMarkBtn);
                    getFragmentManager().popBackStack();
                    setClickLockOnFragment();
                    showPanelHandle();
                }
            });
        } else if (!interceptBack()) {
            if (slidingUpPanelLayout.isExpanded() || slidingUpPanelLayout.isAnchored()) {
                slidingUpPanelLayout.collapsePane();
            } else {
                if (!labelName.equals("All")
                        && !labelName.equals(getString(R.string.tag_starred))) {
                    feedTitle = null;
                    updateMainPageFragments("All", true);
                    clearDrawerSelection();
                } else {
                    super.onBackPressed();
                }
            }
        }
    }

    @Override
    public void updateCurrentFragment() {
        super.updateCurrentFragment();
        // Refreshes with the current label and the helper's last query type.
        updateMainPageFragments(null, false);
    }

    @Override
    public void partialUpdateCurrentFragment() {
        super.partialUpdateCurrentFragment();
        // Refreshes feed counts and redraws the existing list without a new query.
        mFeedListFragment.updateFragment(false, false);
        mArticleListFragment.refreshList();
    }

    @Override
    protected void onResume() {
        // A changed setting reloads the lists and the open pager before super.onResume runs.
        if (mApplication.getStatus().settingChanged) {
            updateMainPageFragments(null, false);
            if (isArticleLoaded && getContentPagerFragment() != null) {
                getContentPagerFragment().updateFragment();
            }
        }
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keys here must match those onCreate reads back.
        outState.putString("LabelName", labelName);
        outState.putString("FeedTitle", feedTitle);
        outState.putBoolean("isArticleLoaded", isArticleLoaded);
        outState.putBoolean("isFromCoverPage", mApplication.getStatus().isFromCoverPage);

        // Cursor params are saved only with an open article, since onCreate rebuilds the cursor
        // only for that case.
        if (isArticleLoaded) {
            String gsonParams = mCursorHelper.gsonCursorParams();
            outState.putString("LoadedCursorParams", gsonParams);
        }

        if (slidingUpPanelLayout.isExpanded()) {
            outState.putBoolean("PaneExpanded", true);
        }
        // The fragment is stored by reference so onCreate can fetch the same instance rather than
        // create a new one.
        if (mFeedListFragment != null) {
            getFragmentManager().putFragment(outState, "LabelFragment", mFeedListFragment);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Handles the article click on header.
     *
     * @param clickPosition position of the clicked article.
     */
    public void onHeaderClick(final int clickPosition) {
        // In the article-list layout the panel is expanded first and the open waits 300 ms;
        // otherwise it runs after 1 ms on a new Handler.
        int delay = 1;
        if (mLayoutType == TYPE_ARTICLE_LIST) {
            slidingUpPanelLayout.expandPane();
            delay = 300;
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A null cursor makes onListItemClicked keep the loaded cursor; the stored params
                // are passed along with the position.
                onListItemClicked(null, mWidgetCursorParams, clickPosition);
            }
        }, delay);
    }

    public void setupSnippetListFragment(RightArticleListFragment.
            OnSnippetFragmentItemClickedListener listener) {
        // A new snippet fragment replaces the right drawer's content each time an article opens.
        snippetFragment = new RightArticleListFragment();
        snippetFragment.setOnSnippetFragmentItemClickedListener(listener);

        getFragmentManager().beginTransaction()
                .replace(R.id.drawer_container_right, snippetFragment).commit();
    }

    /**
     * Reveals the handle if hidden and returns this so calls chain, as in
     * showPanelHandle().showSystemUI(); when already visible it does nothing.
     */
    @Override
    public SlidingUpActivity showPanelHandle() {
        if (!isPanelVisible) {
            shadow.setAlpha(1f);
            isPanelVisible = true;
            handleChangeViewBtn.setClickable(true);
            handleMarkBtn.setClickable(true);
            handleSyncBtn.setClickable(true);
            slidingUpPanelLayout.setSlidingEnabled(true);
            // The label layout grows the panel height from 0 to sliding_panel_height; the other
            // layout fades the handle root in.
            if (mLayoutType == TYPE_LABEL) {
                ValueAnimator valueAnimator = ValueAnimator.ofInt(0, getResources()
                        .getDimensionPixelSize(R.dimen.sliding_panel_height)
                );
                valueAnimator.setInterpolator(new ClampInterpolator());
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int newHeight = (Integer) animation.getAnimatedValue();
                        slidingUpPanelLayout.setPanelHeight(newHeight);
                    }
                });
                valueAnimator.start();
            } else {
                slidingUpPanelRoot.animate().alpha(1).setInterpolator(new ClampInterpolator())
                        .start();
            }
        }
        return this;
    }

    @Override
    public SlidingUpActivity hidePanelHandle() {
        shadow.setAlpha(0f);
        if (mLayoutType == TYPE_LABEL) {
            ValueAnimator valueAnimator = ValueAnimator.ofInt(slidingUpPanelLayout.getPanelHeight(),
                    0);
            valueAnimator.setInterpolator(new ClampInterpolator());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    int newHeight = (Integer) animation.getAnimatedValue();
                    slidingUpPanelLayout.setPanelHeight(newHeight);
                }
            });
            valueAnimator.start();
        } else {
            slidingUpPanelRoot.animate().alpha(0).setInterpolator(new AccelerateInterpolator())
                    .start();
        }
        isPanelVisible = false;
        handleChangeViewBtn.setClickable(false);
        handleMarkBtn.setClickable(false);
        handleSyncBtn.setClickable(false);
        slidingUpPanelLayout.setSlidingEnabled(false);
        return this;
    }

    /**
     * In the label layout only, the article list's scroll listener is removed and set again after
     * 600 ms, so scrolls caused by a reload do not move the header; the delayed run checks the
     * fragment field again.
     */
    private void autoToggleOnScroll() {
        if (mArticleListFragment != null && mLayoutType == TYPE_LABEL) {
            mArticleListFragment.setOnListScrollListener(null);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mArticleListFragment != null) {
                        mArticleListFragment.setOnListScrollListener(SlidingUpActivity.this);
                    }
                }
            }, 600);
        }

    }

    @Override
    public boolean isPanelVisible() {
        return isPanelVisible;
    }

    /**
     * The feed title when one is chosen, else the label name.
     */
    public String getLoadedFeedName() {
        return feedTitle == null ? labelName : feedTitle;
    }

    /**
     * Called by the article list and by onHeaderClick; a given cursor replaces the loaded one
     * before the pager opens at position.
     */
    @Override
    public void onListItemClicked(Cursor cursor, CursorParams params, int position) {
        if (cursor != null) {
            setLoadedCursor(cursor, params, false);
        }
        loadContentPageFragment(position);
    }

    @Override
    public void onPanelSlide(View panel, float slideOffset) {
        ActionBar ab = getActionBar();
        if (slideOffset < 0.2) {
            if (ab.isShowing()) {
                ab.hide();
            }
        } else if (!ab.isShowing()) {
            ab.show();
        }
        shadow.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPanelCollapsed(View panel) {
        setSecondaryDrawerLock(true);
        if (mLayoutType == TYPE_ARTICLE_LIST) {
            handleMarkBtn.setVisibility(View.GONE);
            handleSyncBtn.setVisibility(View.GONE);
            handleChangeViewBtn.setVisibility(View.GONE);
        }
        setDrawerTopPadding(true);

        mApplication.getStatus().isPaneExpanded = false;
        getSharedPreferences(SETTINGS_PREF, Context.MODE_PRIVATE)
                .edit().putBoolean("PaneExpanded", false).apply();
        // A swipe on an item during expansion leaves the feed counts stale, so they are refreshed
        // once here and the flag cleared.
        if (mApplication.getStatus().hasItemSwiped) {
            mApplication.getStatus().hasItemSwiped = false;
            mFeedListFragment.updateFragment(false, false);
        }
        // Change title
        if (isArticleLoaded && newTitleText != null) {
            handleTitleText.setText(newTitleText);
        }
        // Reload fragment if it's in collapse-reloading progress
        if (collapseReloadFragment) {
            updateMainPageFragments(labelName, true);
            collapseReloadFragment = false;
        }
        mKenBurnsFragment.setKenBurnsClickable(true);

        // A handle hidden while reading also hid the system bars, which come back with it.
        boolean wasPanelHidden = !isPanelVisible;
        showPanelHandle();
        if (mArticleListFragment != null && mArticleListFragment.isEnterScrollingMode()) {
            performMarkAsReadLocally(mArticleListFragment.getScrollMarkedIds());
        }

        if (wasPanelHidden) {
            showSystemUI();
        }
    }

    @Override
    public void onPanelExpanded(View panel) {
        mApplication.getStatus().isPaneExpanded = true;
        getSharedPreferences(SETTINGS_PREF, Context.MODE_PRIVATE)
                .edit().putBoolean("PaneExpanded", true).apply();
        if (isArticleLoaded) {
            setSecondaryDrawerLock(false);
        }

        // Expanded by a feed click in onLabelItemClicked: queries that feed, uses column 12 of the
        // first row as the title and fades the list back in, then closes any open article.
        if (onPurpose) {
            onPurpose = false;
            mCursorHelper.asyncQueryContent(feedTitle, 3,
                    new CursorHelper.OnCursorReloadDoneListener() {
                        @Override
                        public void onCursorReloaded(Cursor cursor) {
                            if (cursor.moveToFirst()) {
                                handleTitleText.setText(cursor.getString(12));
                            }
                            setLoadedCursor(cursor, mCursorHelper.getWidgetCursorParams(), false);
                            if (mArticleListFragment != null) {
                                mArticleListFragment.updateList(cursor, true);
                            }
                            articleListContainer.animate().alpha(1f).setInterpolator(new ClampInterpolator()).start();
                            mKenBurnsFragment.init(cursor);
                        }
                    });
            if (isArticleLoaded) {
                popContentPageFragment(new ContentPagerFragment.OnRemovalDoneListener() {
                    @Override
                    public void onRemovalDone(int position) {
                        // Pops immediately, then swaps the handle to feed icons.
                        getFragmentManager().popBackStackImmediate();
                        paneViewBuilder.loadResources(mApplication.getStatus().isDark, false);
                        paneViewBuilder.setResourcesForFeed(handleChangeViewBtn, handleSyncBtn,
                                handleMarkBtn);
                    }
                });
            } else {
                TutorialDialogFragment.popTutorial(this, 5);
            }
        } else {
            if (!isArticleLoaded) {
                TutorialDialogFragment.popTutorial(this, 5);
            } else {
                // An expanded article view titles the handle ui_rr for All, else the label name.
                handleTitleText.setText(labelName.equals("All")
                        ? getString(R.string.ui_rr) : labelName);
            }
        }
        handleMarkBtn.setVisibility(View.VISIBLE);
        handleSyncBtn.setVisibility(View.VISIBLE);
        handleChangeViewBtn.setVisibility(View.VISIBLE);
        // The sync icon state follows showRead and whether an article is open.
        paneViewBuilder.switchImage(handleSyncBtn, mApplication.getStatus().showRead, isArticleLoaded);
        setDrawerTopPadding(false);
        mKenBurnsFragment.setKenBurnsClickable(false);
    }

    @Override
    public void onPanelAnchored(View panel) {
        handleMarkBtn.setVisibility(View.VISIBLE);
        handleSyncBtn.setVisibility(View.VISIBLE);
        handleChangeViewBtn.setVisibility(View.VISIBLE);

    }

    /**
     * Null when no pager is present; callers that dereference it do so only while isArticleLoaded
     * is true.
     */
    public ContentPagerFragment getContentPagerFragment() {
        return (ContentPagerFragment) getFragmentManager().findFragmentByTag(TAG_CONTENT_PAGER);
    }

    /**
     * Long press on the mark button toggles mark-on-scroll only in feed view; it returns false
     * with an article open so the click handling is left as is.
     */
    private View.OnLongClickListener mLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (!isArticleLoaded) {
                ScrollMarker marker = mArticleListFragment;
                if (marker != null) {
                    // The builder toggles the button image and returns the new mode, which the
                    // list adopts before the toast reports it.
                    marker.setEnterScrollingMode(paneViewBuilder.toggleScrollMarkAsRead((ImageButton) v));
                    String str = marker.isEnterScrollingMode() ?
                            getResources().getString(R.string.msg_mark_scroll_read__enter) :
                            getResources().getString(R.string.msg_mark_scroll_read__cancel);
                    Toast.makeText(SlidingUpActivity.this, getResources().getString(
                            R.string.msg_mark_scroll_read) + " " + str, Toast.LENGTH_SHORT).show();
                }
                return true;
            }
            return false;
        }
    };

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.change_view:
                if (isArticleLoaded) {
                    getContentPagerFragment().updateStarTag(new ContentPagerFragment.UpdateTagCallback() {
                        @Override
                        public void onTagUpdated(int position, String itemId, boolean newvalue) {
                            paneViewBuilder.switchStarImage((ImageButton) v, newvalue);
                        }
                    });
                } else {
                    PopupMenu popupMenu = buildPopUpMenu(v);
                    popupMenu.show();
                }
                break;
            case R.id.handle_mark:
                if (isArticleLoaded) {
                    getContentPagerFragment().shareCurrentItem();
                } else {
                    popMarkAllAsRead(labelName, feedTitle);
                }
                break;
            case R.id.handle_sync:
                if (isArticleLoaded) {
                    final int currentPosition = getContentPagerFragment().getPosition();
                    // The new read flag is the inverse of the adapter's state at the pager's
                    // position; the callback updates the icon and the adapter with the result.
                    Boolean oldState = mArticleListFragment.getAdapter().getReadState(currentPosition);
                    getContentPagerFragment().updateUnReadTag(!oldState,
                            new ContentPagerFragment.UpdateTagCallback() {
                                @Override
                                public void onTagUpdated(int position, String itemId, boolean newvalue) {
                                    paneViewBuilder.switchImage((ImageButton) v, newvalue, isArticleLoaded);
                                    mArticleListFragment.getAdapter().updateReadState(position, !newvalue);
                                }
                            });
                } else {
                    MenuItem showReadItem = getShowReadItem();
                    // showRead is the old value; the preference, status, icon and menu item all
                    // get its inverse. For example false stored becomes true everywhere.
                    boolean showRead = getSharedPreferences(SETTINGS_PREF,
                            Context.MODE_PRIVATE).getBoolean("showRead", false);
                    if (showReadItem != null) {
                        showReadItem.setChecked(showRead);
                    }
                    getSharedPreferences(SETTINGS_PREF, Context.MODE_PRIVATE)
                            .edit().putBoolean("showRead", !showRead).apply();
                    mApplication.getStatus().showRead = !showRead;
                    paneViewBuilder.switchImage((ImageButton) v, !showRead, isArticleLoaded);

                    if (showReadItem != null) {
                        showReadItem.setChecked(showRead ? false : true);
                    }
                    mFeedListFragment.updateFragment(false, false);
                    // Re-runs the last query with the helper's current feed and type so the list
                    // applies the new showRead setting.
                    mCursorHelper.asyncQueryContent(mCursorHelper.getCurrentFeed(),
                            mCursorHelper.getType(),
                            new CursorHelper.OnCursorReloadDoneListener() {
                                @Override
                                public void onCursorReloaded(Cursor cursor) {
                                    setLoadedCursor(cursor, mCursorHelper.getWidgetCursorParams(),
                                            false);
                                    if (mArticleListFragment != null) {
                                        mArticleListFragment.updateList(cursor, false);
                                    }
                                }
                            }
                    );
                }
            default:
                break;
        }
    }

    /**
     * Menu item ids 1, 2 and 3 are matched in onMenuItemClick.
     */
    private PopupMenu buildPopUpMenu(View v) {
        PopupMenu popupMenu = new PopupMenu(this, v);
        popupMenu.getMenu().add(Menu.NONE, 1, Menu.NONE, R.string.title_banner_view);
        popupMenu.getMenu().add(Menu.NONE, 2, Menu.NONE, R.string.title_list_view);
        popupMenu.getMenu().add(Menu.NONE, 3, Menu.NONE, R.string.title_card_view);
        popupMenu.setOnMenuItemClickListener(this);
        return popupMenu;
    }

    @Override
    public void onLabelItemClicked(String feedtitle) {
        onPurpose = true;
        feedTitle = feedtitle;
        // The list is hidden until the new cursor arrives and the fade-in callback restores it.
        findViewById(mArticleListContainerId).setAlpha(0f);
        if (labelName.equals(getString(R.string.tag_read_later)) || labelName.equals("Saved")) {
            labelName = previousLabelName;
        }
        if (mLayoutType == TYPE_LABEL) {
            autoToggleOnScroll();
            slidingUpPanelLayout.collapsePane();
            mCursorHelper.asyncQueryContent(feedTitle, 3,
                    new CursorHelper.OnCursorReloadDoneListener() {
                        @Override
                        public void onCursorReloaded(Cursor cursor) {
                            // An open article is closed only after the new feed's cursor is ready.
                            if (isArticleLoaded) {
                                popContentPageFragment(new ContentPagerFragment.OnRemovalDoneListener() {
                                    @Override
                                    public void onRemovalDone(int position) {
                                        paneViewBuilder.loadResources(mApplication.getStatus().isDark, false);
                                        paneViewBuilder.setResourcesForFeed(handleChangeViewBtn, handleSyncBtn,
                                                handleMarkBtn);
                                        getFragmentManager().popBackStack();
                                        setClickLockOnFragment();
                                        showPanelHandle();
                                    }
                                });
                            }
                            if (cursor.moveToFirst()) {
                                handleTitleText.setText(cursor.getString(12));
                            }
                            setLoadedCursor(cursor, mCursorHelper.getWidgetCursorParams(), false);
                            if (mArticleListFragment != null) {
                                mArticleListFragment.updateList(cursor, true);
                            }
                            SlidingUpActivity.this.findViewById(mArticleListContainerId).animate()
                                    .alpha(1f).setInterpolator(new ClampInterpolator()).start();
                            mKenBurnsFragment.show();
                        }
                    });
        } else {
            slidingUpPanelLayout.expandPane();
        }
    }

    @Override
    public void onContentTitleChanged(String newTitle) {
        // Set the title. previousLabelName keeps the label from before Saved and Read later.
        newTitleText = newTitle;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        SharedPreferences settings = getSharedPreferences(SETTINGS_PREF, MODE_PRIVATE);
        switch (item.getItemId()) {
            case 1:
                settings.edit().putInt("ListLayoutType", 5).apply();
                mArticleListFragment.changeLayoutType(5);
                break;
            case 2:
                settings.edit().putInt("ListLayoutType", 4).apply();
                mArticleListFragment.changeLayoutType(4);
                break;
            case 3:
                settings.edit().putInt("ListLayoutType", -1).apply();
                mArticleListFragment.changeLayoutType(-1);
            default:
                break;
        }
        // Reload the list
        mApplication.getStatus().snippetHeight = 0;
        mCursorHelper.asyncQueryContent(mCursorHelper.getCurrentFeed(), mCursorHelper.getType(),
                new CursorHelper.OnCursorReloadDoneListener() {
                    @Override
                    public void onCursorReloaded(Cursor cursor) {
                        setLoadedCursor(cursor, mCursorHelper.getWidgetCursorParams(), false);
                        if (mArticleListFragment != null) {
                            mArticleListFragment.updateList(cursor, true);
                        }
                    }
                }
        );
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The helper is null if onCreate stopped early; otherwise its tasks are removed, since
        // their callbacks touch this activity's views.
        if (mCursorHelper != null) {
            mCursorHelper.removeAllTasks();
        }
    }

    @Override
    public void onSecondaryDrawerOpened() {
        super.onSecondaryDrawerOpened();
        // The snippet list is refreshed each time the right drawer opens.
        if (snippetFragment != null) {
            snippetFragment.notifyAdapter();
        }
    }

    @Override
    public void onContentPageSelected(int position, boolean isStarred) {
        if (snippetFragment != null) {
            snippetFragment.addReadIndexToAdapter(position);
            snippetFragment.scrollToPosition(position);
        }

        paneViewBuilder.switchImage(handleSyncBtn, false, true);
        paneViewBuilder.switchStarImage(handleChangeViewBtn, isStarred);

        mArticleListFragment.getAdapter().updateReadState(position, true);
    }

    @Override
    public void onScroll(int scrollY) {
        if (mKenBurnsFragment.getView() != null) {
            if (!isArticleLoaded || mLayoutType != TYPE_LABEL) {
                mKenBurnsFragment.getView()
                        .setTranslationY((float) Math.max(-scrollY, mKenBurnsFragment.getMinHeaderTranslation()));
                float ratio = clamp(mKenBurnsFragment.getView().getTranslationY()
                        / (float) mKenBurnsFragment.getMinHeaderTranslation(), 0.0f, 1.0f);
                mKenBurnsFragment.setTitleTextAlpha(1.f - ratio);
            }
        }
    }

    /**
     * Limits value to [min, max]; clamp(1.4, 0, 1) gives 1 and clamp(-0.2, 0, 1) gives 0.
     */
    public float clamp(float value, float min, float max) {
        return Math.max(Math.min(value, max), min);
    }

    @Override
    public BaseActivity hideSystemUI() {
        if (mLayoutType == TYPE_LABEL) {
            getActionBar().hide();
        }


        int flags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
        if (getSharedPreferences(SETTINGS_PREF,
                Context.MODE_PRIVATE).getBoolean("ImmersiveMode", false)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            } else {
                flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            }
        }
        slidingUpPanelLayout.setSystemUiVisibility(flags);
        return this;
    }

    @Override
    public BaseActivity showSystemUI() {
        // Setting only LAYOUT_STABLE clears every flag that hideSystemUI set.
        slidingUpPanelLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        return this;
    }

    /**
     * This method will be invoked by TaskBar and NavBar visibility change.
     */
    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // Show UI back after a visibility change
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0
                && getSharedPreferences(SETTINGS_PREF,
                Context.MODE_PRIVATE).getBoolean("ImmersiveMode", false)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                showSystemUI();
                showPanelHandle();
            }
        }
    }
}
