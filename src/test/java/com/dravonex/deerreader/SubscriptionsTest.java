/*
 * Checks subscription management for one account type against a local FeedServer. setUp registers
 * a user and three feeds, each with one entry; "Garden Weekly" is added with its flag false, and
 * the search test later asserts it became subscribed. tearDown stops the server. Each test logs in
 * through the launcher and waits for the first sync, then acts through the drawer, search results,
 * long-press actions and dialogs. Results are checked in the server's FeedStore and in the SUBLIST
 * table.
 */
package com.dravonex.deerreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dravonex.deerreader.activities.SearchResultActivity;
import com.dravonex.deerreader.activities.SlidingUpActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import feedserver.FeedServer;
import feedserver.FeedStore;

/** Finding and adding a subscription, moving one to a folder and dropping one (InoReader). */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionsTest {
    /**
     * The launcher row that logIn taps for these tests' account.
     */
    private static final int INOREADER = 5;

    private FeedServer server;
    private FeedStore.Feed tech;
    private FeedStore.Feed food;
    private FeedStore.Feed garden;

    @Before
    public void setUp() throws Exception {
        // startServer also empties the database and connects Wi-Fi, which the app's syncs wait
        // for.
        server = TestSupport.startServer();
        server.addUser("ino@example.com", "secret");
        tech = server.addFeed("tech", "Tech News", "Tech", true);
        food = server.addFeed("food", "Food Daily", "", true);
        garden = server.addFeed("garden", "Garden Weekly", "", false);
        server.addEntry(tech, "Robots learn to read", "A robot read a book.", 10);
        server.addEntry(food, "Soup of the day", "Leek and potato.", 30);
        server.addEntry(garden, "Tomatoes in winter", "Under glass.", 20);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void searchFindsAFeedAndSubscribes() {
        SlidingUpActivity main = TestSupport.openMainScreen(
                TestSupport.logIn(INOREADER, "ino@example.com", "secret"));
        // The drawer row starts SearchResultActivity; its intent is taken and the activity built
        // from it.
        TestSupport.pickInDrawer(main, "Add a subscription");
        Intent intent = shadowOf(main).getNextStartedActivity();
        SearchResultActivity search = Robolectric.buildActivity(SearchResultActivity.class,
                intent).setup().get();

        ((EditText) search.findViewById(R.id.search_keyword)).setText("garden weekly");
        search.findViewById(R.id.search_button).performClick();
        // The search runs in the background, so the test waits until its result shows.
        TestSupport.waitFor(() -> TestSupport.texts(search.getWindow().getDecorView())
                .contains("Garden Weekly"));
        TestSupport.clickText(search.findViewById(R.id.globalSearchListView), "Garden Weekly");
        DialogFragment confirm = (DialogFragment) search.getFragmentManager()
                .findFragmentByTag("SubDialog");
        // Reset so the wait below sees only the subscribe result.
        ShadowToast.reset();
        confirm.getDialog().findViewById(R.id.okBtn).performClick();
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(search.getString(R.string.subscribe_done), ShadowToast.getTextOfLatestToast());
        // The subscription reached the server's record of the feed.
        assertTrue(garden.subscribed);

        // The sync that follows brings the feed and its article.
        TestSupport.waitForSync();
        // The sync added a third row; titles are sorted and joined by commas.
        assertEquals("Food Daily,Garden Weekly,Tech News", TestSupport.column(
                "SELECT feedtitle FROM SUBLIST ORDER BY feedtitle"));
    }

    @Test
    public void aFeedMovesToAFolderAndIsUnsubscribed() {
        SlidingUpActivity main = TestSupport.openMainScreen(
                TestSupport.logIn(INOREADER, "ino@example.com", "secret"));

        // A long press on "Food Daily" shows its actions: move it to a new folder.
        longPress(main, "Food Daily");
        // The long press shows the feed's actions inside label_container.
        TestSupport.clickText(main.findViewById(R.id.label_container), "Move to folder");
        DialogFragment dialog = (DialogFragment) main.getFragmentManager()
                .findFragmentByTag("CategoryEditDialog");
        ListView folders = (ListView) dialog.getDialog().findViewById(R.id.pickListView);
        // A folder tapped in the list, then a new one typed: the typed one is the choice.
        TestSupport.clickText(folders, "Tech");
        ((EditText) folders.getChildAt(folders.getChildCount() - 1)).setText("Kitchen");
        // A move that the server fails leaves the feed where it was and the dialog open.
        server.fail("POST /reader/api/0/subscription/edit", true);
        // Reset so the wait sees this attempt's toast.
        ShadowToast.reset();
        dialog.getDialog().findViewById(R.id.okBtn).performClick();
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(main.getString(R.string.cate_edit_failed),
                ShadowToast.getTextOfLatestToast());
        // The dialog stays open, so the same OK button can be tapped again.
        assertTrue(dialog.getDialog().isShowing());
        assertFalse("Kitchen".equals(TestSupport.column(
                "SELECT cate FROM SUBLIST WHERE feedtitle=?", "Food Daily")));
        // Failure is turned off and the move is retried in the same dialog.
        server.fail("POST /reader/api/0/subscription/edit", false);
        dialog.getDialog().findViewById(R.id.okBtn).performClick();
        // The server's label changes first; settle lets the local SUBLIST update land.
        TestSupport.waitFor(() -> "Kitchen".equals(food.label));
        TestSupport.settle();
        assertEquals("Kitchen", TestSupport.column("SELECT cate FROM SUBLIST WHERE feedtitle=?",
                "Food Daily"));

        // Then unsubscribe from "Tech News"; the sync that follows drops it here too.
        longPress(main, "Tech News");
        ShadowToast.reset();
        // Unsubscribe starts a sync, which removes the feed locally.
        TestSupport.clickText(main.findViewById(R.id.label_container), "Unsubscribe");
        TestSupport.waitForSync();
        assertFalse(tech.subscribed);
        // Only one subscription remains in SUBLIST.
        assertEquals("Food Daily", TestSupport.column("SELECT feedtitle FROM SUBLIST"));
    }

    /** A long press on a feed row. */
    private static void longPress(SlidingUpActivity main, String feed) {
        View root = main.findViewById(R.id.label_container);
        // The feed list is taken as the first child of label_container.
        ListView list = (ListView) ((android.view.ViewGroup) root).getChildAt(0);
        // Only rows laid out on screen are searched, so a feed scrolled out of view ends in the
        // AssertionError below.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (TestSupport.texts(row).contains(feed)) {
                int position = list.getPositionForView(row);
                // The listener is called directly with the row's position and id, as the list
                // would call it on a long press.
                list.getOnItemLongClickListener().onItemLongClick(list, row, position,
                        list.getItemIdAtPosition(position));
                // Lets the action view appear before the caller taps it.
                TestSupport.settle();
                return;
            }
        }
        throw new AssertionError("No " + feed);
    }
}
