/*
 * Base activity for the reader's screens: it applies the saved theme, registers a sync broadcast
 * receiver and builds a layout with a left feed drawer and a lockable right drawer. A
 * DrawerFragment in the left drawer reports clicks. A feed click only records the target and
 * closes the drawer, and the feed is loaded through loadFragment once the close finishes. The
 * drawer slide fades the ActionBar background in, and the options menu drives sync, theme,
 * show-read and sort. Flags held in the application status (needRestart, settingChanged,
 * backFromContent, showRead) link this activity to other screens.
 */
package com.dravonex.deerreader.activities;

import android.annotation.TargetApi;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.dravonex.deerreader.AmberApplication;
import com.dravonex.deerreader.R;
import com.dravonex.deerreader.database.SQLiteHelper;
import com.dravonex.deerreader.dialogs.GenericDialogFragment;
import com.dravonex.deerreader.dialogs.SortDialogFragment;
import com.dravonex.deerreader.dialogs.ThemeDialogFragment;
import com.dravonex.deerreader.fragments.DrawerFragment;
import com.dravonex.deerreader.syncutils.SyncEngine;
import com.dravonex.deerreader.utils.KeyChecker;
import com.dravonex.deerreader.utils.UserProfile;

/**
 * Abstract Activity containing the Drawer layout and the left Drawer. Contains methods for
 * controlling and modifying the Drawer layout and the left drawer contents.
 */
public abstract class DrawerActivity extends BaseActivity {
    private DrawerLayout mDrawerLayout;
    private LinearLayout mFeedListFragmentContainer; // Left drawer
    private DrawerFragment mNewDrawerFragment;

    protected MenuItem showReadItem;

    private AmberApplication mApplication;
    private LinearLayout secondaryListContainer;
    private ActionBarDrawerToggle mDrawerToggle;
    private SyncReceiver mReceiver;

    /**
     * ColorDrawable behind the ActionBar; its alpha is changed by onDrawerSlide, so the same
     * instance must stay set as the background.
     */
    private Drawable actionBarBgDrawable;
    /**
     * Target picked in the drawer, loaded by onDrawerClosed; starts as "All".
     */
    private String labName = "All";
    /**
     * Set by a feed click so that only a drawer close caused by that click loads a fragment; a
     * close done by hand leaves it false and loads nothing.
     */
    private boolean onPurpose;
    private MenuItem syncMenuItem;
    /**
     * Never assigned here after its initializer, so getActionBarAlphaStart returns 0 unless a
     * subclass overrides that method.
     */
    private int currentActionBarAlpha = 0;

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Cache the application instance.
        mApplication = (AmberApplication) getApplication();

        // init calls requestFeature and setTheme, which must run before super.onCreate and before
        // any content view is set. It also registers the receiver that onDestroy unregisters.
        init();

        super.onCreate(savedInstanceState);

        // Re-attach the listener to a restored mark-as-read dialog.
        if (savedInstanceState != null) {
            // Pairs with onSaveInstanceState. The listener is not restored with the dialog, so
            // without this line a restored dialog's buttons would do nothing.
            GenericDialogFragment fragment = (GenericDialogFragment) getFragmentManager()
                    .getFragment(savedInstanceState, "MarkAsReadDialog");
            if (fragment != null) {
                fragment.setOnDialogButtonClickListener(mDialogListener);
            }

        }

        // Check for the key first.
        if (!KeyChecker.checkKey(this)) {
            Intent intent = new Intent(this, SplashActivity.class);
            startActivity(intent);
            finish();
        }

        // Set up ActionBar drawable and background color.
        actionBarBgDrawable = new ColorDrawable(getResources().getColor(R.color.holo_orange));
        getActionBar().setBackgroundDrawable(actionBarBgDrawable);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // On these older versions the drawable's invalidations go to mDrawableCallback, which
            // sets it as the background again so that alpha changes become visible.
            actionBarBgDrawable.setCallback(mDrawableCallback);
        }

        if (getIntent().hasExtra("fromDash")) {
            // Unread items, ordered by the sort held in the application status. The cursor is
            // handed to AmberApplication and is not closed here.
            SQLiteDatabase db = SQLiteHelper.getInstance(this).getReadableDatabase();
            Cursor c = db.query("ITEMS", null, "read=?", new String[]{"false"}, null, null,
                    mApplication.getStatus().sort);
            AmberApplication.setCurrentLoadedCursor(c);
        }

        // Load default UI layout.
        loadPhoneLayout();

        // Must come after loadPhoneLayout, which sets mFeedListFragmentContainer; the fragment
        // replaces whatever is in the left drawer.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        mNewDrawerFragment = new DrawerFragment();
        mNewDrawerFragment.setOnFeedListItemClickedListener(feedListItemClickedListener);
        transaction.replace(mFeedListFragmentContainer.getId(), mNewDrawerFragment);
        transaction.commit();
    }

    /**
     * Only invalidation matters here: it re-applies the drawable as the ActionBar background.
     * Scheduling calls are ignored because a ColorDrawable does not animate.
     */
    private Drawable.Callback mDrawableCallback = new Drawable.Callback() {

        @Override
        public void invalidateDrawable(Drawable who) {
            getActionBar().setBackgroundDrawable(who);
        }

        @Override
        public void scheduleDrawable(Drawable who, Runnable what, long when) {
            // Do nothing.
        }

        @Override
        public void unscheduleDrawable(Drawable who, Runnable what) {
            // Do nothing.
        }

    };

    private void init() {
        // Overlay the ActionBar on top of the content.
        this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        // Apply the selected theme.
        SharedPreferences settings = getSharedPreferences("Settings", Context.MODE_PRIVATE);
        // Matching is ordered: any value containing "dark" wins first, "black" gets the pure-black
        // variant, and any other value, including an unknown one, falls back to the light theme.
        String theme = settings.getString("Theme", "dark");
        if (theme.contains("dark")) {
            setTheme(R.style.Theme_AmberDark);
        } else if (theme.equals("black")) {
            setTheme(R.style.Theme_AmberDark_pureblack);
        } else {
            setTheme(R.style.Theme_AmberLight);
        }

        mReceiver = new SyncReceiver();
        IntentFilter filter = new IntentFilter();

        filter.addAction("syncFinished");
        filter.addAction("CursorLoaded");
        filter.addAction("com.dravonex.deerreader.syncinfo");
        filter.addAction("Refresh on sync");

        registerReceiver(mReceiver, filter);
    }

    /**
     * true locks the right drawer closed so it can't be swiped open; false lets it slide again. It
     * needs loadPhoneLayout to have run, since mDrawerLayout is set there.
     */
    public void setSecondaryDrawerLock(boolean trigger) {
        if (trigger) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                    secondaryListContainer);
        } else {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, secondaryListContainer);
        }
    }

    /**
     * Runs once from onCreate. The alpha starts at 0, so the ActionBar background is fully
     * transparent over the overlaid content until a drawer slides.
     */
    private void loadPhoneLayout() {
        // Allows DrawerToggle drawable to handle ActionBar navigation.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        // Initialize ActionBar background.
        actionBarBgDrawable.setAlpha(0);

        // Initialize UI elements.
        setContentView(R.layout.activity_phone_main);
        mFeedListFragmentContainer = (LinearLayout) findViewById(R.id.left_drawer);
        secondaryListContainer = (LinearLayout) findViewById(R.id.right_drawer);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // Prevent sliding to show secondary list until it's needed.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                secondaryListContainer);

        // Work with ActionBar to handle opening and closing of the Drawer.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_navigation_drawer,
                R.string.drawer_open, R.string.drawer_close) {
            /**
             * Controls ActionBar transparency.
             */
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);

                // Fades linearly from the start alpha to opaque. With start 0, an offset of 0.5
                // gives 0 + 255 × 0.5 = 127.5, truncated to 127. With start 100, the range is 155
                // and the same offset gives 177. A start of 255 or more leaves the alpha
                // unchanged.
                int initAlpha = getActionBarAlphaStart();
                if (initAlpha < 255) {
                    int range = 255 - initAlpha;
                    actionBarBgDrawable.setAlpha((int) (initAlpha + range * slideOffset));
                }
            }

            /**
             * Re-opens a new feed/folder after drawer is closed.
             */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // Invalidate menu for menus to show.
                invalidateOptionsMenu();

                // Cleared before loading so that later closes do not reload the same target.
                if (onPurpose) {
                    onPurpose = false;
                    if (labName != null) {
                        loadFragment(labName);
                    }
                }
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Invalidate menu for menus to go away.
                invalidateOptionsMenu();

                // Notify when the secondary drawer has been opened.
                if (drawerView.equals(findViewById(R.id.right_drawer))) {
                    onSecondaryDrawerOpened();
                }

                // Another screen sets backFromContent; the drawer list is refreshed once, on the
                // next open, and the flag is then reset.
                if (mApplication.getStatus().backFromContent) {
                    mNewDrawerFragment.updateFragment();
                    mApplication.getStatus().backFromContent = false;
                }
            }

        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    public void clearDrawerSelection() {
        mNewDrawerFragment.clearListSelection();
    }

    /**
     * Empty hook, called from onDrawerOpened when the right drawer is the one that opened.
     */
    public void onSecondaryDrawerOpened() {

    }

    public void updateDrawerFragment() {
        if (mNewDrawerFragment != null) {
            mNewDrawerFragment.updateFragment();
        }
    }

    /**
     * Closes the secondary drawer.
     */
    public void closeSecondaryDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(secondaryListContainer);
        }
    }

    /**
     * Base alpha that onDrawerSlide fades up from.
     */
    public int getActionBarAlphaStart() {
        return currentActionBarAlpha;
    }

    public void updateCurrentFragment() {
        mNewDrawerFragment.updateFragment();
    }

    /**
     * Partially updates the current fragment.
     */
    public void partialUpdateCurrentFragment() {

    }

    /**
     * Empty here. onDrawerClosed, the saved-items click and a feed click with no drawer layout all
     * route through it, so an override decides what loading a label does.
     */
    public void loadFragment(String label) {

    }

    /**
     * Refreshes the drawer and broadcasts so any dashboard list can refresh its cursor. No read
     * state is written in this method itself.
     */
    public void actionMarkAllRead() {
        mNewDrawerFragment.updateFragment();
        // Refresh dashboard list.
        Intent dashIntent = new Intent("com.dravonex.deerreader.refreshdashcursor");
        sendBroadcast(dashIntent);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (mDrawerToggle != null) {
            // Done after restore so the toggle icon matches a drawer that was restored open or
            // closed.
            mDrawerToggle.syncState();
        }
    }

    /**
     * Hides the sync item while the drawer is open and shows the spinner while syncing.
     *
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Before the layout is loaded there is no drawer to check, so the menu passes through
        // unchanged.
        if (mDrawerLayout == null) {
            return super.onPrepareOptionsMenu(menu);
        } else {
            // If the nav drawer is open, hide action items related to the content view.
            boolean drawerOpen = mDrawerLayout.isDrawerOpen(mFeedListFragmentContainer);
            // Checks only the left drawer; the right drawer being open does not hide the sync
            // item.
            menu.findItem(R.id.menu_sync).setVisible(!drawerOpen);
            if (SyncEngine.isSyncing()) {
                menu.findItem(R.id.menu_sync).setActionView(R.layout.spinner);
            }

            return super.onPrepareOptionsMenu(menu);
        }
    }

    public MenuItem getShowReadItem() {
        return showReadItem;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        GenericDialogFragment fragment = (GenericDialogFragment) getFragmentManager()
                .findFragmentByTag("MarkAsReadDialog");
        if (fragment != null) {
            getFragmentManager().putFragment(outState, "MarkAsReadDialog", fragment);
        }
    }

    /**
     * Inflates the menu and restores the show-read and sync states.
     *
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.main, menu);
        // The refresh icon is set again each time, and syncMenuItem is cached so that sync() and
        // SyncReceiver can later swap the spinner in and out.
        menu.findItem(R.id.menu_sync).setIcon(R.drawable.ic_refresh);

        showReadItem = menu.findItem(R.id.menu_show_read);
        SharedPreferences settings = getSharedPreferences("Settings", Context.MODE_PRIVATE);
        // Default false; the same key is flipped in onOptionsItemSelected.
        boolean isOldState = settings.getBoolean("showRead", false);
        if (isOldState) {
            menu.findItem(R.id.menu_show_read).setChecked(true);
        } else {
            menu.findItem(R.id.menu_show_read).setChecked(false);
        }

        syncMenuItem = menu.findItem(R.id.menu_sync);
        // If a sync is already running when the menu is rebuilt, such as after recreate, the
        // spinner is shown again at once.
        if (SyncEngine.isSyncing()) {
            syncMenuItem.setActionView(R.layout.spinner);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Handles the sync, theme, show-read and sort menu items.
     *
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button to open or close the left drawer; other items fall
        // through to the switch.
        if (mDrawerToggle != null) {
            if (mDrawerToggle.onOptionsItemSelected(item)) {
                return true;
            }
        }
        SharedPreferences settings = getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        switch (item.getItemId()) {
            case R.id.menu_sync:
                sync();
                break;
            case R.id.menu_change_theme:
                changeTheme();
                break;
            case R.id.menu_show_read:
                // Flips the stored value and mirrors it into the application status and the
                // checkbox, so all three stay equal; the current fragment is then reloaded with
                // the new filter.
                if (getSharedPreferences("Settings", Context.MODE_PRIVATE).getBoolean("showRead", false)) {
                    editor.putBoolean("showRead", false);
                    editor.apply();
                    mApplication.getStatus().showRead = false;
                    item.setChecked(false);
                } else {
                    editor.putBoolean("showRead", true);
                    editor.apply();
                    mApplication.getStatus().showRead = true;
                    item.setChecked(true);

                }
                updateCurrentFragment();
                break;
            case R.id.menu_sort:
                SortDialogFragment dialog = new SortDialogFragment();
                // The sort itself is not applied here; the listener only reloads the current
                // fragment after the dialog reports a change.
                dialog.setOnSortChangeListener(new SortDialogFragment.OnSortChangeListener() {
                    @Override
                    public void onSortChanged(String sort) {
                        updateCurrentFragment();
                    }
                });
                dialog.show(getFragmentManager(), "SortDialog");
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void changeTheme() {

        ThemeDialogFragment.popDialog(getFragmentManager());

    }

    @Override
    protected void onDestroy() {
        try {
            // unregisterReceiver throws if the receiver is not registered; the catch keeps
            // onDestroy going so that the foreground flag is still cleared. The widget refresh
            // broadcast sits in the same try.
            unregisterReceiver(mReceiver);
            sendBroadcast(new Intent("refreshWidget"));
        } catch (Exception e) {
            // Do nothing.
        }
        AmberApplication.setIsAppForeground(false);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Activity has been visible: Start tracking for screen views.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Activity is no longer visible, stop tracking for screen views.
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    protected void onResume() {        
        super.onResume();
        // needRestart takes priority: when it is set, settingChanged is left for a later resume.
        // Each flag is cleared before acting, so it takes effect once.
        if (mApplication.getStatus().needRestart) {
            mApplication.getStatus().needRestart = false;
            recreate();
        }
        else if (mApplication.getStatus().settingChanged) {
            mApplication.getStatus().settingChanged = false;
            mNewDrawerFragment.updateFragment();
            mApplication.init();
        }

        // Check for sync on start.
        Intent intent = getIntent();
        // The preference or the intent extra asks for a sync, but it also needs Wi-Fi and the
        // last-sync-time check to pass.
        if (UserProfile.isSyncOnStart(this) || intent.hasExtra("Amber.Sync")) {
            if (SyncEngine.checkWifiConnection(this) && SyncEngine.checkLastSyncTime(mApplication)) {
                sync();
            }
        }
    }
    
    /*
     * Pops a dialog prompting action for users intended for marking all items read.
     */
    public void popMarkAllAsRead(String currentFeedname, String currentFeedtitle) {
        // Suffix appended to the dialog message. It stays empty when a feed id has no row in
        // SUBLIST.
        CharSequence list = "";

        // Fall back to the feed name when there's no title.
        String feedtitle;
        if (currentFeedtitle == null) {
            feedtitle = currentFeedname;
        } else {
            feedtitle = currentFeedtitle;
        }

        // Feed URLs and "feed/..." ids are resolved to their subscription title.
        // Otherwise, it's a label name.
        if (feedtitle.matches(".*http[s]*://.*") || feedtitle.matches("feed/.*")) {
            SQLiteHelper helper = SQLiteHelper.getInstance(this);
            SQLiteDatabase db = helper.getReadableDatabase();
            Cursor c = db.query("SUBLIST", new String[]{"feedtitle"}, "feedname=?",
                    new String[]{feedtitle}, null, null, null);

            if (c.moveToFirst()) {
                list = ": " + c.getString(0);
            }
            c.close();

        } else {
            list = ": " + feedtitle;
        }
        // With confirmation turned off in the profile, everything is marked read at once with no
        // dialog.
        if (UserProfile.isConfirmMarkUsed(this)) {
            GenericDialogFragment dialogFragment = GenericDialogFragment
                    .createGenericDialogFragment(getString(R.string.mark_dialog_message) + list,
                            getString(R.string.before_sync_string_header), mDialogListener);
            dialogFragment.setOnDialogButtonClickListener(mDialogListener);
            // The tag must equal the key used in onSaveInstanceState and onCreate so that the
            // dialog survives recreation with its listener.
            dialogFragment.show(getFragmentManager(), "MarkAsReadDialog");
        } else {
            actionMarkAllRead();
        }
    }

    /**
     * Notifies user of sync status, and updates UI.
     */
    private class SyncReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("syncFinished")) {
                // Sync finish. Display message based on result.
                int syncResult = intent.getIntExtra("SyncResult", -1);
                if (syncResult >= 0) {
                    Toast.makeText(DrawerActivity.this,
                            syncResult + " " + getString(R.string.syncCompleteMsg),
                            Toast.LENGTH_SHORT).show();
                    onSyncFinished();
                } else {
                    Toast.makeText(DrawerActivity.this, R.string.sync_failed, Toast.LENGTH_SHORT)
                            .show();
                }

                // Turn off progress spinner.
                if (syncMenuItem != null) {
                    syncMenuItem.setActionView(null);
                }

                // Change ActionBar title to app name.
                if (getActionBar() != null) {
                    getActionBar().setTitle(R.string.app_name);
                }
            } else if (intent.getAction().equals("Refresh on sync")) {
                updateCurrentFragment();
            } else if (intent.getAction().equals("com.dravonex.deerreader.syncinfo")) {
                // Update ActionBar title with the sync progress message.
                if (getActionBar() != null) {
                    // While a sync runs, the title shows its progress text; syncFinished puts the
                    // app name back.
                    getActionBar().setTitle(intent.getStringExtra("SyncInfo"));
                }

            }
        }

    }

    /**
     * Shared by new and restored mark-as-read dialogs; only the positive button acts.
     */
    private GenericDialogFragment.OnDialogButtonClickListener mDialogListener =
            new GenericDialogFragment.OnDialogButtonClickListener() {

                @Override
                public void onPositiveButtonClick(DialogFragment dialog) {
                    actionMarkAllRead();
                }

                @Override
                public void onNegativeButtonClick(DialogFragment dialog) {
                    // Do nothing.
                }

            };

    /**
     * Without a network only a toast appears and the menu item stays as it is; with one, the
     * spinner is shown before the sync starts and is removed by SyncReceiver on syncFinished.
     */
    public void sync() {
        if (AmberApplication.checkNetwork(this)) {
            // Switch out refresh actionitem for progress spinner.
            if (syncMenuItem != null) {
                syncMenuItem.setActionView(R.layout.spinner);
            }
            SyncEngine su = new SyncEngine(this, mApplication);
            su.sync();
        } else {
            Toast.makeText(this, R.string.wifi_off_msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * true shows the drawer fragment's dummy view and false hides it; this is ignored before the
     * fragment exists.
     */
    public void setDrawerTopPadding(boolean trigger) {
        if (mNewDrawerFragment != null) {
            if (trigger) {
                mNewDrawerFragment.showDummyView();
            } else {
                mNewDrawerFragment.hideDummyView();
            }
        }
    }

    private DrawerFragment.OnFeedListItemClickedListener feedListItemClickedListener =
            new DrawerFragment.OnFeedListItemClickedListener() {

                @Override
                public void onFeedListItemClicked(String feedId) {
                    // Set flag on purpose;
                    onPurpose = true;
                    // Cache the destination and close the drawer;
                    labName = feedId;

                    // Loading is deferred to onDrawerClosed. With no drawer layout it loads at
                    // once, though onPurpose stays set.
                    if (mDrawerLayout != null) {
                        mDrawerLayout.closeDrawer(mFeedListFragmentContainer);
                    } else {
                        loadFragment(feedId);
                    }
                }

                @Override
                public void onFeedListHeaderClicked(int which) {
                    // Header positions: 1 opens search, 2 opens settings, 3 opens about; any other
                    // value is ignored.
                    switch (which) {
                        case 1:
                            Intent intent = new Intent(DrawerActivity.this,
                                    SearchResultActivity.class);
                            startActivity(intent);
                            break;
                        case 2:
                            Intent settingIntent = new Intent(DrawerActivity.this,
                                    SettingsActivity.class);
                            startActivity(settingIntent);
                            break;
                        case 3:
                            Intent aboutIntent = new Intent(DrawerActivity.this,
                                    AboutActivity.class);
                            startActivity(aboutIntent);
                            break;
                        default:
                            break;
                    }

                }

                @Override
                public void onFeedListSavedClicked() {
                    // Unlike a feed click, this loads at once and then closes the drawer.
                    // onPurpose is not set, so the close does not load anything a second time.
                    loadFragment("Saved");
                    mDrawerLayout.closeDrawer(mFeedListFragmentContainer);
                }
            };
}
