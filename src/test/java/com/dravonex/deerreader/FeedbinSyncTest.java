/*
 * Runs the Feedbin account end to end under Robolectric against a local feed server. Before each
 * test, setUp starts the server with one user and two feeds of two entries each. Each test logs in
 * through TestSupport, opens the main screen and checks four things: the server's entry flags, the
 * app's SQLite tables, the stored settings and the latest toast. Some tests change flags on the
 * server between syncs, so a sync must both push the app's edits and pull the server's. tearDown
 * stops the server after every test, so no state carries from one test to the next.
 */
package com.dravonex.deerreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import com.dravonex.deerreader.activities.SlidingUpActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import feedserver.FeedServer;
import feedserver.FeedStore;

/** Feedbin: Basic authentication and its v2 API. */
@RunWith(RobolectricTestRunner.class)
public class FeedbinSyncTest {
    /**
     * Value handed to TestSupport.logIn to pick the Feedbin account type; HostExample passes 2 for
     * its own account.
     */
    private static final int FEEDBIN = 1;

    private FeedServer server;
    /**
     * The entries are kept so tests can read their read and starred flags after a sync and change
     * them on the server through server.store.
     */
    private FeedStore.Entry robots;
    private FeedStore.Entry batteries;
    private FeedStore.Entry soup;
    private FeedStore.Entry bread;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        server.addUser("bin@example.com", "secret");
        FeedStore.Feed tech = server.addFeed("tech", "Tech News", "Tech", true);
        // Food Daily gets an empty tag, which the first test expects to land in the "Feedbin"
        // category rather than in a folder of its own.
        FeedStore.Feed food = server.addFeed("food", "Food Daily", "", true);
        robots = server.addEntry(tech, "Robots learn to read", "A robot read a book.", 10);
        batteries = server.addEntry(tech, "Batteries last longer", "New cells hold more.", 20);
        soup = server.addEntry(food, "Soup of the day", "Leek and potato.", 30);
        bread = server.addEntry(food, "Bread rises again", "Sourdough is back.", 40);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void logInSyncsSubscriptionsTaggingsAndArticles() {
        SlidingUpActivity main = TestSupport.openMainScreen(
                TestSupport.logIn(FEEDBIN, "bin@example.com", "secret"));

        // All four entries start unread on the server, so the first sync after log-in reports 4
        // new.
        assertEquals("4 new articles synced", ShadowToast.getTextOfLatestToast());
        // AuthKey holds the HTTP Basic credentials: Base64 of "user:password", with NO_WRAP so no
        // line break is appended.
        assertEquals(Base64.encodeToString("bin@example.com:secret".getBytes(), Base64.NO_WRAP),
                RuntimeEnvironment.getApplication().getSharedPreferences("Settings", Context.MODE_PRIVATE)
                        .getString("AuthKey", ""));
        // A feed without a tagging sits under "Feedbin".
        assertEquals("Feedbin,Tech", TestSupport.column("SELECT cate FROM SUBLIST ORDER BY cate"));
        // Items of Tech News carry the feed's tagging as feedtag; TestSupport.column joins the
        // values of all rows with commas.
        assertEquals("Tech", TestSupport.column("SELECT DISTINCT feedtag FROM ITEMS WHERE"
                + " feedtitle='Tech News'"));
        // The synced titles must also reach the article list on screen, not only the database.
        assertTrue(TestSupport.texts(main.findViewById(R.id.contents_list_container))
                .contains("Robots learn to read"));
    }

    @Test
    public void readsStarsAndUnstarsReachTheServerAndComeBack() {
        SlidingUpActivity main = TestSupport.openMainScreen(
                TestSupport.logIn(FEEDBIN, "bin@example.com", "secret"));
        // Page 0 is the robots article and page 1 the batteries one, as the assertions below show;
        // change_view stars the open article.
        TestSupport.openArticle(main, 0);
        main.findViewById(R.id.change_view).performClick();
        // Turning to page 1 and pressing handle_sync leaves that article unread on the server,
        // which the batteries assertion checks.
        main.getContentPagerFragment().turnToPage(1);
        TestSupport.settle();
        main.findViewById(R.id.handle_sync).performClick();
        TestSupport.settle();
        // Changes made on the server after the app's edits; the next sync must push robots' read
        // and star and pull these two.
        server.store.setRead(bread, true);
        server.store.setStarred(soup, true);
        TestSupport.syncFromMenu(main);
        assertTrue(robots.read && robots.starred);
        assertFalse(batteries.read);
        // The read column stores text, so a synced read flag shows as the string "true".
        assertEquals("true", TestSupport.column("SELECT read FROM ITEMS WHERE contenttitle=?",
                bread.title));
        // STAR now holds the star made in the app plus the one made on the server.
        assertEquals("Robots learn to read,Soup of the day", TestSupport.column(
                "SELECT contenttitle FROM STAR ORDER BY contenttitle"));

        // Unstarring the robots article reaches the server on the next sync.
        main.getContentPagerFragment().turnToPage(0);
        TestSupport.settle();
        // A second change_view click on the robots page takes its star away again.
        main.findViewById(R.id.change_view).performClick();
        TestSupport.syncFromMenu(main);
        assertFalse(robots.starred);
        // Only the server-side star on soup remains in STAR.
        assertEquals("Soup of the day", TestSupport.column("SELECT contenttitle FROM STAR"));
    }

    @Test
    public void markAllReadOfAFeedReachesTheServer() {
        SlidingUpActivity main = TestSupport.openMainScreen(
                TestSupport.logIn(FEEDBIN, "bin@example.com", "secret"));

        // Selecting the feed label first limits markAllRead to Tech News, so the food entries must
        // stay unread.
        TestSupport.clickText(main.findViewById(R.id.label_container), "Tech News");
        TestSupport.markAllRead(main);
        TestSupport.syncFromMenu(main);

        assertTrue(robots.read && batteries.read);
        assertFalse(soup.read || bread.read);
    }

    @Test
    public void wrongPasswordFailsTheSyncAndSaysSo() {
        SlidingUpActivity main = TestSupport.openMainScreen(
                TestSupport.logIn(FEEDBIN, "bin@example.com", "wrong"));

        // With the wrong password the first sync fails and shows the sync_failed string instead of
        // a count.
        assertEquals(main.getString(R.string.sync_failed), ShadowToast.getTextOfLatestToast());
        // An empty string means no rows: the failed sync stored no subscriptions.
        assertEquals("", TestSupport.column("SELECT feedname FROM SUBLIST"));
    }
}
