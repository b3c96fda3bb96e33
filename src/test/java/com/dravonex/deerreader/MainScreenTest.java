/*
 * Exercises the main screen's article list against a local database seeded before each test: two
 * Tech articles, one Food article, and one Food article kept only as saved. Each test drives real
 * views (drawer rows, handle buttons, popup menus, dialogs, touch events and back presses) and
 * then checks either the titles shown or the ITEMS and STAR tables directly. The
 * ActivityController is kept as a field so the theme test can fetch the activity that replaces the
 * first one. Most steps are followed by TestSupport.settle or TestSupport.waitFor, because list
 * reloads and database writes complete after the click that causes them.
 */
package com.dravonex.deerreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dravonex.deerreader.activities.SlidingUpActivity;
import com.dravonex.deerreader.customviews.SlidingUpPanelLayout;
import com.dravonex.deerreader.database.SQLiteHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen's list side: the drawer, the handle's buttons and menus, themes, swipes and
 * long presses on the rows, and back.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Kept as well as the activity, because a theme change replaces the activity and only the
     * controller hands out the new one.
     */
    private ActivityController<SlidingUpActivity> controller;
    private SlidingUpActivity main;

    @Before
    public void setUp() {
        // No account type is stored here, only a key. "StartSync" "false" keeps the list to the
        // seeded rows.
        RuntimeEnvironment.getApplication().getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
                .putString("AuthKey", "key").putString("StartSync", "false").commit();
        SQLiteDatabase db = TestSupport.seedTechArticles();
        TestSupport.subscribe(db, "feed/https://food.example/feed.xml", "Food Daily",
                "Food");
        long now = System.currentTimeMillis();
        // Soup is 3 minutes old and Cheese 4. Both are dated from the same "now" so their order is
        // fixed.
        TestSupport.insertItem(db, "feed/https://food.example/feed.xml", "Food Daily", "Food",
                "Soup of the day", "item3", now - 180000);
        TestSupport.insertItem(db, "feed/https://food.example/feed.xml", "Food Daily", "Food",
                "Cheese festival", "item4", now - 240000);
        // The row is copied into STAR and then deleted from ITEMS. "Cheese festival" is then
        // reachable only through "Saved", which is why the "All" list holds three titles: item1,
        // item2 and item3.
        db.execSQL("INSERT INTO STAR SELECT * FROM ITEMS WHERE itemid=?", new Object[]{"item4"});
        db.delete("ITEMS", "itemid=?", new String[]{"item4"});
        controller = Robolectric.buildActivity(SlidingUpActivity.class).setup();
        main = controller.get();
        // Setup waits for the first load to finish, so every test starts from the three-title
        // "All" list.
        TestSupport.waitFor(() -> TestSupport.titles(main).size() == 3);
    }

    @Test
    public void drawerRowsAndTheFeedListLoadTheirArticles() {
        TestSupport.pickInDrawer(main, "Tech");
        TestSupport.waitFor(() -> TestSupport.titles(main).toString()
                .equals("[Robots learn to read, Batteries last longer]"));

        // "Saved" reads from STAR, so it shows only the article deleted from ITEMS in setup.
        TestSupport.pickInDrawer(main, "Saved");
        TestSupport.waitFor(() -> TestSupport.titles(main).toString()
                .equals("[Cheese festival]"));

        TestSupport.pickInDrawer(main, "All");
        TestSupport.waitFor(() -> TestSupport.titles(main).size() == 3);

        // The feed list lives in label_container, separate from the drawer. Picking "Food Daily"
        // narrows the list to its one unread article in ITEMS.
        TestSupport.clickText(main.findViewById(R.id.label_container), "Food Daily");
        TestSupport.waitFor(() -> TestSupport.titles(main).toString()
                .equals("[Soup of the day]"));
    }

    @Test
    public void aFeedPickedWhileReadingSavedReturnsToTheLabelBefore() {
        TestSupport.pickInDrawer(main, "Saved");
        TestSupport.waitFor(() -> TestSupport.titles(main).toString()
                .equals("[Cheese festival]"));
        // An article is open in the pager while the label is still "Saved" when the feed is
        // picked.
        TestSupport.openArticle(main, 0);

        TestSupport.clickText(main.findViewById(R.id.label_container), "Food Daily");
        // The label falls back to "All", the one shown before "Saved", not to "Saved" itself.
        assertEquals("All", main.getLabelName());
    }

    @Test
    public void layoutMenuSwitchesBetweenBannerListAndCardRows() {
        SQLiteDatabase db = SQLiteHelper.getInstance(main).getWritableDatabase();
        ContentValues image = new ContentValues();
        // Every row gets a preview image path that does not exist. Layouts that have an image view
        // therefore create one, and no real picture is needed.
        image.put("previewimage", "file:///nonexistent/picture.png");
        db.update("ITEMS", image, null, null);
        String[] layouts = {"Banner view", "List view", "Card view"};
        // Banner rows show no picture; list rows a picture and a snippet; the first card row a
        // picture without a snippet.
        boolean[][] shows = {{false, false}, {true, true}, {true, false}};
        for (int i = 0; i < layouts.length; i++) {
            main.findViewById(R.id.change_view).performClick();
            // Menu item ids run from 1, so i + 1 picks Banner (1), List (2) and Card (3) in the
            // order of the layouts array.
            ShadowPopupMenu.getLatestPopupMenu().getMenu()
                    .performIdentifierAction(i + 1, 0);
            TestSupport.settle();
            // Only the first row is inspected: card rows differ by position, and the first one has
            // no snippet.
            View row = ((ViewGroup) main.findViewById(R.id.mainGridView)).getChildAt(0);
            assertEquals(layouts[i], shows[i][0], row.findViewById(R.id.firstImage) != null);
            assertEquals(layouts[i], shows[i][1], row.findViewById(R.id.snippetText) != null);
        }
        // After the last pick ("Card view") the stored layout value is -1. The default of 0 given
        // here makes a missing key fail.
        assertEquals(-1, main.getSharedPreferences("Settings", Context.MODE_PRIVATE).getInt("ListLayoutType", 0));
    }

    @Test
    public void themePickRecreatesTheScreenInTheNewThemeWithTheSameList() {
        TestSupport.pickInDrawer(main, "Tech");
        TestSupport.waitFor(() -> TestSupport.titles(main).size() == 2);

        shadowOf(main).clickMenuItem(R.id.menu_change_theme);
        TestSupport.settle();
        // The dialog is found by its fragment tag, and then a theme is chosen by clicking its
        // visible text.
        DialogFragment dialog = (DialogFragment) main.getFragmentManager()
                .findFragmentByTag("ThemeDialog");
        TestSupport.clickText(dialog.getDialog().getWindow().getDecorView(), "Light");

        // The controller now returns the recreated activity. The assertion below checks that it
        // really is a new instance.
        SlidingUpActivity recreated = controller.get();
        assertTrue(recreated != main);
        TestSupport.waitFor(() -> TestSupport.titles(recreated).toString()
                .equals("[Robots learn to read, Batteries last longer]"));
        // The "Tech" label survives recreation and shows as the list title.
        assertEquals("Tech", ((TextView) recreated.findViewById(R.id.article_title)).getText()
                .toString());
        TypedValue background = new TypedValue();
        recreated.getTheme().resolveAttribute(android.R.attr.windowBackground, background, true);
        // The new theme's window background resolves to the light theme colour resource, so the
        // theme was applied and not just stored.
        assertEquals(R.color.light_theme_background, background.resourceId);
    }

    @Test
    public void swipingARowMarksItRead() {
        View row = ((ViewGroup) main.findViewById(R.id.mainGridView)).getChildAt(0);
        // Row width is only known after layout, which setup() has already run. A 60% drag is used
        // as the swipe distance.
        float width = row.getWidth();
        TestSupport.touch(row, MotionEvent.ACTION_DOWN, 10, 10);
        TestSupport.touch(row, MotionEvent.ACTION_MOVE, width * 0.6f, 12);
        TestSupport.touch(row, MotionEvent.ACTION_UP, width * 0.6f, 12);
        TestSupport.settle();
        // Only the swiped first row (item1) changes, to "sync"; the second row keeps "false".
        assertEquals("sync", TestSupport.column("SELECT read FROM ITEMS WHERE itemid='item1'"));
        assertEquals("false", TestSupport.column("SELECT read FROM ITEMS WHERE itemid='item2'"));
    }

    @Test
    public void longPressActionsMarkStarShareAndOpenInTheBrowser() {
        ViewGroup list = (ViewGroup) main.findViewById(R.id.mainGridView);
        String[] reads = {"sync", "false"};
        // The same long-press action runs twice and toggles: first item1's read becomes "sync",
        // then it goes back to "false".
        for (String read : reads) {
            list.getChildAt(0).performLongClick();
            list.getChildAt(0).findViewById(R.id.markSeenButton).performClick();
            TestSupport.settle();
            assertEquals(read, TestSupport.column("SELECT read FROM ITEMS WHERE itemid='item1'"));
        }

        // The row is long-pressed again so its action buttons are shown; the button clicks below
        // reuse that state.
        list.getChildAt(0).performLongClick();
        list.getChildAt(0).findViewById(R.id.starButton).performClick();
        // Its copy in STAR waits for the upload ("sync"), or is being uploaded ("true").
        TestSupport.waitFor(() -> TestSupport.column("SELECT count(*) FROM STAR WHERE"
                + " itemid='item1' AND feedaddress IN ('sync', 'true')").equals("1"));
        assertEquals("1", TestSupport.column("SELECT star FROM ITEMS WHERE itemid='item1'"));
        // A second star click unstars. The ITEMS flag drops to 0, and the STAR copy stays, now
        // marked "remove" in feedaddress.
        list.getChildAt(0).findViewById(R.id.starButton).performClick();
        TestSupport.settle();
        assertEquals("0", TestSupport.column("SELECT star FROM ITEMS WHERE itemid='item1'"));
        assertEquals("remove", TestSupport.column("SELECT feedaddress FROM STAR"
                + " WHERE itemid='item1'"));

        list.getChildAt(0).findViewById(R.id.shareButton).performClick();
        // The share button starts a chooser, and the real ACTION_SEND intent is wrapped inside it
        // as EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the title, then the link, each followed by CRLF.
        assertEquals("Robots learn to read\r\nhttps://news.example/item1\r\n",
                share.getStringExtra(Intent.EXTRA_TEXT));

        list.getChildAt(0).findViewById(R.id.browserButton).performClick();
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://news.example/item1", browser.getDataString());
    }

    @Test
    public void markAllReadAsksFirstUnlessConfirmationIsOff() {
        main.findViewById(R.id.handle_mark).performClick();
        TestSupport.settle();
        DialogFragment dialog = (DialogFragment) main.getFragmentManager()
                .findFragmentByTag("MarkAsReadDialog");
        // Cancel must leave all three unread rows untouched.
        dialog.getDialog().findViewById(R.id.cancelBtn).performClick();
        TestSupport.settle();
        assertEquals("3", TestSupport.column("SELECT count(*) FROM ITEMS WHERE read='false'"));

        // With confirmation turned off, the same button marks at once and no dialog fragment is
        // added.
        main.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit().putBoolean("ConfirmMarkAsRead", false)
                .commit();
        main.findViewById(R.id.handle_mark).performClick();
        TestSupport.settle();
        assertNull(main.getFragmentManager().findFragmentByTag("MarkAsReadDialog"));
        assertEquals("0", TestSupport.column("SELECT count(*) FROM ITEMS WHERE read='false'"));
        // The list only shows unread articles, so it empties once every row is read.
        TestSupport.waitFor(() -> TestSupport.titles(main).isEmpty());
    }

    @Test
    public void scrollMarkModeMarksTheRowsScrolledPastWhenThePaneCollapses() {
        SQLiteDatabase db = SQLiteHelper.getInstance(main).getWritableDatabase();
        long now = System.currentTimeMillis();
        // Twenty more Tech articles, old10 to old29, each i × 10 minutes old (100 to 290 minutes).
        // They sort after item1 to item3, which gives the list room to scroll.
        for (int i = 10; i < 30; i++) {
            TestSupport.insertItem(db, "feed/https://news.example/tech/feed.xml", "Tech News",
                    "Tech", "Old article " + i, "old" + i, now - i * 600000);
        }
        TestSupport.pickInDrawer(main, "All");
        SlidingUpPanelLayout pane = (SlidingUpPanelLayout) main.findViewById(
                R.id.sliding_up_panel);
        pane.expandPane();
        TestSupport.settle();
        // The toast record is cleared, so the next assertion reads the toast from this long press
        // and not an earlier one.
        ShadowToast.reset();
        // A long press on the mark button toggles scroll-mark mode; a plain click is the mark-all
        // action.
        main.findViewById(R.id.handle_mark).performLongClick();
        assertEquals("Mark as read on scroll: on", ShadowToast.getTextOfLatestToast());

        ListView list = (ListView) main.findViewById(R.id.mainGridView);
        list.setSelection(4);
        TestSupport.settle();
        // Scrolling alone marks nothing. The three top rows are still unread until the pane
        // collapses.
        assertEquals("3", TestSupport.column("SELECT count(*) FROM ITEMS WHERE read='false'"
                + " AND itemid IN ('item1','item2','item3')"));
        pane.collapsePane();
        TestSupport.settle();
        // The three rows above the first one shown are read; the rest stay unread.
        assertEquals("item1,item2,item3", TestSupport.column(
                "SELECT itemid FROM ITEMS WHERE read<>'false' ORDER BY itemid"));
    }

    @Test
    public void backClosesTheArticleCollapsesThePaneReturnsToAllAndLeaves() {
        TestSupport.pickInDrawer(main, "Tech");
        SlidingUpPanelLayout pane = (SlidingUpPanelLayout) main.findViewById(
                R.id.sliding_up_panel);
        pane.expandPane();
        TestSupport.settle();
        TestSupport.openArticle(main, 0);

        // Each back press undoes one level, checked in turn: the open article, then the expanded
        // pane, then the "Tech" label, then the activity itself.
        main.onBackPressed();
        TestSupport.settle();
        // The first back closes the article pager but leaves the pane expanded.
        assertNull(main.getContentPagerFragment());
        assertTrue(pane.isExpanded());

        main.onBackPressed();
        TestSupport.settle();
        assertFalse(pane.isExpanded());
        // The pane collapses, but the label is still "Tech".
        assertEquals("Tech", main.getLabelName());

        // The article opened above is read now.
        main.onBackPressed();
        // Back from "Tech" reloads "All". "Robots learn to read" is missing because it was read
        // when opened.
        TestSupport.waitFor(() -> TestSupport.titles(main).toString()
                .equals("[Batteries last longer, Soup of the day]"));
        assertEquals("All", main.getLabelName());
        assertFalse(main.isFinishing());

        main.onBackPressed();
        // Only the fourth back press finishes the activity.
        assertTrue(main.isFinishing());
    }
}
