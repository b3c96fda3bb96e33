/*
 * Tests the Feedly account, which signs in through a browser activity and OAuth tokens instead of
 * a stored password. signIn drives the whole exchange by hand: the Feedly row starts
 * FeedlyAuthBrowserActivity, the sign-in page's redirect is fed to its WebView client, and the
 * browser's result is handed back to SplashActivity. The tests then sync as the Feedbin tests do,
 * with soup already starred on the server. server.fail turns failures of a request method and path
 * on and off, which lets the tests check that pending stars, unstars and token refreshes are
 * retried on a later sync.
 */
package com.dravonex.deerreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;

import com.dravonex.deerreader.activities.SlidingUpActivity;
import com.dravonex.deerreader.activities.SplashActivity;
import com.dravonex.deerreader.syncutils.FeedlyAuthBrowserActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

import feedserver.FeedServer;
import feedserver.FeedStore;

/** Feedly: browser sign-in, OAuth tokens and the v3 API. */
@RunWith(RobolectricTestRunner.class)
public class FeedlySyncTest {
    private FeedServer server;
    /**
     * Kept so tests can check the server's read and starred flags after each sync.
     */
    private FeedStore.Entry robots;
    private FeedStore.Entry batteries;
    private FeedStore.Entry soup;
    private FeedStore.Entry bread;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        FeedStore.Feed tech = server.addFeed("tech", "Tech News", "Tech", true);
        // Unlike in the Feedbin tests, Food Daily has a tag here, so the categories come out as
        // "Food,Tech".
        FeedStore.Feed food = server.addFeed("food", "Food Daily", "Food", true);
        robots = server.addEntry(tech, "Robots learn to read", "A robot read a book.", 10);
        batteries = server.addEntry(tech, "Batteries last longer", "New cells hold more.", 20);
        soup = server.addEntry(food, "Soup of the day", "Leek and potato.", 30);
        bread = server.addEntry(food, "Bread rises again", "Sourdough is back.", 40);
        // Starred on the server before sign-in, so the first sync must import a star and later
        // tests can unstar it.
        server.store.setStarred(soup, true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Signs in through the browser activity the Feedly row opens, then opens the main screen. */
    private SlidingUpActivity signIn() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestSupport.clickText(splash.findViewById(R.id.account_type_list), "Feedly");
        // Robolectric only records the activity started for result, so the browser is built from
        // that recorded intent.
        Intent browserIntent = shadowOf(splash).getNextStartedActivityForResult().intent;
        FeedlyAuthBrowserActivity browser = Robolectric.buildActivity(
                FeedlyAuthBrowserActivity.class, browserIntent).setup().get();
        // The browser activity gives its WebView the id "FeedlyLogin".hashCode(), which is how the
        // test finds it.
        WebView webView = (WebView) browser.findViewById("FeedlyLogin".hashCode());
        // The browser opens the sign-in page, which redirects to the app's address with a code.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(webView)
                .getLastLoadedUrl()).openConnection();
        // Redirects are not followed, so the Location header can be read and passed to the client
        // instead of being fetched.
        page.setInstanceFollowRedirects(false);
        String redirect = page.getHeaderField("Location");
        // A true return means the client took over the redirect rather than letting the WebView
        // load it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                redirect));
        // The code-for-token exchange runs in the background, so the test waits until the browser
        // finishes itself.
        TestSupport.waitFor(browser::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        // Robolectric does not pass results between activities, so the browser's result is
        // delivered to the splash screen by hand.
        shadowOf(splash).receiveResult(browserIntent, shadowOf(browser).getResultCode(),
                shadowOf(browser).getResultIntent());
        return TestSupport.openMainScreen(splash);
    }

    @Test
    public void signInSyncsSubscriptionsArticlesAndStars() throws Exception {
        SlidingUpActivity main = signIn();

        assertEquals("4 new articles synced", ShadowToast.getTextOfLatestToast());
        // Signing in through the browser stores "Feedly" as the account type.
        assertEquals("Feedly", settings().getString("AccountType", ""));
        assertEquals("Food,Tech", TestSupport.column("SELECT cate FROM SUBLIST ORDER BY cate"));
        // The read column is text; all four synced entries are stored as 'false'.
        assertEquals("4", TestSupport.column("SELECT count(*) FROM ITEMS WHERE read='false'"));
        // The server-side star on soup arrives with the first sync.
        assertEquals("Soup of the day", TestSupport.column("SELECT contenttitle FROM STAR"));
        assertTrue(TestSupport.texts(main.findViewById(R.id.contents_list_container))
                .contains("Robots learn to read"));
    }

    @Test
    public void readsStarsAndUnstarsReachTheServerAndComeBack() throws Exception {
        SlidingUpActivity main = signIn();

        // Opening article 0 (robots) and pressing change_view marks it read and starred.
        TestSupport.openArticle(main, 0);
        main.findViewById(R.id.change_view).performClick();
        main.getContentPagerFragment().turnToPage(1);
        TestSupport.settle();
        // handle_sync on page 1 keeps batteries unread; on page 2 (soup) change_view takes away
        // its existing star.
        main.findViewById(R.id.handle_sync).performClick();
        main.getContentPagerFragment().turnToPage(2);
        TestSupport.settle();
        main.findViewById(R.id.change_view).performClick();
        TestSupport.settle();
        // A read made on the server after the app's edits, which the sync must bring back into
        // ITEMS.
        server.store.setRead(bread, true);

        // syncFromMenu returns the toast text; no entries were added, so the count is 0 while the
        // flag changes still travel both ways.
        assertEquals("0 new articles synced", TestSupport.syncFromMenu(main));

        assertTrue(robots.read && robots.starred);
        assertFalse(batteries.read);
        assertFalse(soup.starred);
        assertEquals("true", TestSupport.column("SELECT read FROM ITEMS WHERE contenttitle=?",
                bread.title));
        assertEquals("Robots learn to read", TestSupport.column("SELECT contenttitle FROM STAR"));
    }

    @Test
    public void starsAndUnstarsThatFailToUploadAreSentOnTheNextSync() throws Exception {
        SlidingUpActivity main = signIn();
        // Star uploads and unstar requests to /v3/tags/ now fail until switched back.
        server.fail("PUT /v3/tags/", true);
        server.fail("DELETE /v3/tags/", true);
        // Stars robots on page 0, then unstars soup on page 2, leaving one pending upload of each
        // kind.
        TestSupport.openArticle(main, 0);
        main.findViewById(R.id.change_view).performClick();
        main.getContentPagerFragment().turnToPage(2);
        TestSupport.settle();
        main.findViewById(R.id.change_view).performClick();
        TestSupport.settle();

        // The star upload fails, then the unstar, then both go through.
        assertEquals(main.getString(R.string.sync_failed), TestSupport.syncFromMenu(main));
        // With stars working but unstars still failing the sync must fail again, so the star
        // cannot be the only change that was waited on.
        server.fail("PUT /v3/tags/", false);
        assertEquals(main.getString(R.string.sync_failed), TestSupport.syncFromMenu(main));
        server.fail("DELETE /v3/tags/", false);
        TestSupport.syncFromMenu(main);

        // Both changes were kept through two failed syncs and sent once their requests worked.
        assertTrue(robots.starred);
        assertFalse(soup.starred);
    }

    @Test
    public void markAllReadOfAFeedReachesTheServer() throws Exception {
        SlidingUpActivity main = signIn();

        // Selecting the feed first limits markAllRead to Food Daily, leaving the tech entries
        // unread.
        TestSupport.clickText(main.findViewById(R.id.label_container), "Food Daily");
        TestSupport.markAllRead(main);
        TestSupport.syncFromMenu(main);

        assertTrue(soup.read && bread.read);
        assertFalse(robots.read || batteries.read);
    }

    @Test
    public void expiredTokenIsRefreshedBeforeSyncing() throws Exception {
        SlidingUpActivity main = signIn();
        // Kept to prove that a new access token is stored once the refresh works.
        String oldToken = settings().getString("AuthKey", "");
        // A week later the access token has expired.
        server.expireFeedlyTokens();
        // LastAccess is in seconds: now minus 7 × 86400 = 604800 s sets the last access a week
        // back.
        settings().edit().putLong("LastAccess", System.currentTimeMillis() / 1000 - 7 * 86400)
                .commit();
        // A new entry in Tech News, so the sync after the refresh has exactly one new article to
        // report.
        server.addEntry(server.store.feedByUrl("https://news.example/tech/feed.xml"),
                "Chips get smaller", "Two nanometres.", 1);
        // A refresh the server fails stores nothing, so the next sync refreshes again.
        server.fail("POST /v3/auth/token", true);
        assertEquals(main.getString(R.string.sync_failed), TestSupport.syncFromMenu(main));
        server.fail("POST /v3/auth/token", false);

        // The retried refresh succeeds, and the same sync then fetches the added entry.
        assertEquals("1 new articles synced", TestSupport.syncFromMenu(main));
        assertNotEquals(oldToken, settings().getString("AuthKey", ""));
    }

    /**
     * The "Settings" preferences that the app writes the account type and tokens to.
     */
    private static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Settings", Context.MODE_PRIVATE);
    }
}
