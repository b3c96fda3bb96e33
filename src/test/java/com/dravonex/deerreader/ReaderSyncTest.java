/*
 * Runs the login, sync and upload paths of the Google Reader style accounts against a local
 * FeedServer. Before each test, the server gets one user, a labelled "Tech" feed and an unlabelled
 * "Food" feed holding five entries, with Soup starred on the server. Each test logs in through the
 * splash form, opens the main screen, and drives reads, stars and mark-all-read through the UI. It
 * then compares the FeedStore entries' read and starred fields, and the local ITEMS, STAR and
 * SUBLIST tables. The server is stopped after every test, so no test sees another's state.
 */
package com.dravonex.deerreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.dravonex.deerreader.activities.SlidingUpActivity;
import com.dravonex.deerreader.activities.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import feedserver.FeedServer;
import feedserver.FeedStore;

/** The Google Reader API family, through FeedHQ and BazQux accounts. */
@RunWith(RobolectricTestRunner.class)
public class ReaderSyncTest {
    /**
     * Account type values passed to TestSupport.logIn; 2 selects FeedHQ and 3 selects BazQux.
     */
    private static final int FEEDHQ = 2;
    private static final int BAZQUX = 3;

    private FeedServer server;
    /**
     * The entries are kept as fields so tests can read their read and starred flags after a sync,
     * and change them on the server side.
     */
    private FeedStore.Entry robots;
    private FeedStore.Entry batteries;
    private FeedStore.Entry soup;
    private FeedStore.Entry bread;
    private FeedStore.Entry cheese;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        server.addUser("reader@example.com", "secret");
        FeedStore.Feed tech = server.addFeed("tech", "Tech News", "Tech", true);
        // The empty label is why SUBLIST ends up with "Uncategorized" next to "Tech".
        FeedStore.Feed food = server.addFeed("food", "Food Daily", "", true);
        robots = server.addEntry(tech, "Robots learn to read", "A robot read a book.", 10);
        batteries = server.addEntry(tech, "Batteries last longer", "New cells hold more.", 20);
        soup = server.addEntry(food, "Soup of the day", "Leek and potato.", 30);
        bread = server.addEntry(food, "Bread rises again", "Sourdough is back.", 40);
        cheese = server.addEntry(food, "Cheese festival", "Forty kinds.", 50);
        // A star set on the server before login, so the first sync must bring it down into STAR.
        server.store.setStarred(soup, true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void logInSyncsSubscriptionsArticlesAndStars() {
        SlidingUpActivity main = TestSupport.openMainScreen(
                TestSupport.logIn(FEEDHQ, "reader@example.com", "secret"));

        // All five server entries arrive as new, and all arrive unread.
        assertEquals("5 new articles synced", ShadowToast.getTextOfLatestToast());
        assertEquals("Tech,Uncategorized", TestSupport.column(
                "SELECT cate FROM SUBLIST ORDER BY cate"));
        assertEquals("Batteries last longer,Bread rises again,Cheese festival,"
                        + "Robots learn to read,Soup of the day",
                TestSupport.column("SELECT contenttitle FROM ITEMS WHERE read='false'"
                        + " ORDER BY contenttitle"));
        assertEquals("Soup of the day", TestSupport.column("SELECT contenttitle FROM STAR"));
        List<String> list = TestSupport.texts(main.findViewById(R.id.contents_list_container));
        assertTrue(list.toString(), list.contains("Robots learn to read"));
        // The action bar shows the app name, not a label, right after login.
        assertEquals(main.getString(R.string.app_name), main.getActionBar().getTitle());
    }

    @Test
    public void readsStarsAndUnstarsReachTheServerAndComeBack() {
        SlidingUpActivity main = TestSupport.openMainScreen(
                TestSupport.logIn(FEEDHQ, "reader@example.com", "secret"));

        // Open the newest article: reading it marks it read; star it from the handle.
        TestSupport.openArticle(main, 0);
        // change_view here is the star control on the handle while an article is open.
        main.findViewById(R.id.change_view).performClick();
        // The next article is read too; then marked unread again.
        main.getContentPagerFragment().turnToPage(1);
        TestSupport.settle();
        main.findViewById(R.id.handle_sync).performClick();
        TestSupport.settle();
        // Soup, starred on the server, is unstarred here.
        main.getContentPagerFragment().turnToPage(2);
        TestSupport.settle();
        main.findViewById(R.id.change_view).performClick();
        TestSupport.settle();
        // Meanwhile, on the server, bread is read and cheese starred.
        server.store.setRead(bread, true);
        server.store.setStarred(cheese, true);

        // Local changes have been queued, and two more were made on the server. The sync brings no
        // new articles but must exchange both sets.
        assertEquals("0 new articles synced", TestSupport.syncFromMenu(main));

        assertTrue(robots.read);
        assertTrue(robots.starred);
        assertFalse(batteries.read);
        assertFalse(soup.starred);
        // Bread was read only on the server; the sync wrote "true" into its local row.
        assertEquals("true", TestSupport.column("SELECT read FROM ITEMS WHERE contenttitle=?",
                bread.title));
        // STAR now holds the server's new star (Cheese) and the local one (Robots). Soup is gone
        // after its local unstar.
        assertEquals("Cheese festival,Robots learn to read", TestSupport.column(
                "SELECT contenttitle FROM STAR ORDER BY contenttitle"));
    }

    @Test
    public void withMarksUploadedAtOnceAnArticleReadReachesTheServerWithoutASync() {
        SlidingUpActivity main = TestSupport.openMainScreen(
                TestSupport.logIn(FEEDHQ, "reader@example.com", "secret"));
        // "MarkNow" set to "true" sends a read mark as soon as it happens, so no sync call follows
        // in this test.
        main.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
                .putString("MarkNow", "true").commit();

        TestSupport.openArticle(main, 0);
        // The test passes once the server's entry flips to read. waitFor is used because the
        // upload runs off the UI thread.
        TestSupport.waitFor(() -> robots.read);
    }

    @Test
    public void aStarThatFailsToUploadIsSentOnTheNextSync() {
        SlidingUpActivity main = TestSupport.openMainScreen(
                TestSupport.logIn(FEEDHQ, "reader@example.com", "secret"));
        // Every edit-tag POST fails while this is set, so the star made below cannot be uploaded.
        server.fail("POST /reader/api/0/edit-tag", true);
        TestSupport.openArticle(main, 0);
        main.findViewById(R.id.change_view).performClick();
        TestSupport.settle();

        // The sync reports failure through its toast text, which syncFromMenu returns.
        assertEquals(main.getString(R.string.sync_failed), TestSupport.syncFromMenu(main));
        server.fail("POST /reader/api/0/edit-tag", false);
        // With the endpoint working again, the star that failed to upload is sent on this sync.
        TestSupport.syncFromMenu(main);
        assertTrue(robots.starred);
    }

    @Test
    public void markAllReadOfAFeedAndOfAllReachesTheServer() {
        SlidingUpActivity main = TestSupport.openMainScreen(
                TestSupport.logIn(BAZQUX, "reader@example.com", "secret"));

        // Pick "Tech News" in the feed list and mark its articles read.
        TestSupport.clickText(main.findViewById(R.id.label_container), "Tech News");
        TestSupport.markAllRead(main);
        TestSupport.syncFromMenu(main);
        assertTrue(robots.read);
        assertTrue(batteries.read);
        // Marking "Tech News" read must not touch the Food feed.
        assertFalse(soup.read);

        // Back to all articles from the drawer, and mark everything read.
        TestSupport.pickInDrawer(main, "All");
        TestSupport.markAllRead(main);
        TestSupport.syncFromMenu(main);
        assertTrue(soup.read && bread.read && cheese.read);
    }

    @Test
    public void refusedLoginKeepsTheForm() {
        SplashActivity splash = TestSupport.logIn(BAZQUX, "reader@example.com", "wrong");
        // Login runs off the UI thread, so the test waits for the result toast before checking
        // anything.
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);

        assertEquals(splash.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.login_button).getVisibility());
        // No key is stored after a refused login; the empty default matches only when the key is
        // absent or empty.
        assertEquals("", RuntimeEnvironment.getApplication().getSharedPreferences("Settings", Context.MODE_PRIVATE)
                .getString("AuthKey", ""));
    }
}
