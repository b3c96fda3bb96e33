/*
 * Covers article reading: fetching the full text of an article from a local FeedServer, and
 * sorting and filtering the list built from a seeded database. The full-text test logs in with
 * account type 6 and opens the newest article. It long-presses the title to load more text, then
 * holds back a second load until the article has been closed. The sort test inserts three articles
 * a minute apart, one already read, and changes the sort order and the show-read setting through
 * the options menu and the sort dialog.
 */
package com.dravonex.deerreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import com.dravonex.deerreader.activities.SlidingUpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import feedserver.FeedServer;
import feedserver.FeedStore;

/** Reading: the full text of an article, and how the list is sorted and filtered. */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest {

    @Test
    public void longPressOnTheTitleLoadsTheFullArticle() throws Exception {
        FeedServer server = TestSupport.startServer();
        server.addUser("old@example.com", "secret");
        // The server is stopped in finally, so a failed assertion does not leave it running for
        // later tests.
        try {
            FeedStore.Feed tech = server.addFeed("tech", "Tech News", "Tech", true);
            server.addEntry(tech, "Robots learn to read", "A robot read a book.", 10);
            SlidingUpActivity main = TestSupport.openMainScreen(
                    TestSupport.logIn(6, "old@example.com", "secret"));
            TestSupport.openArticle(main, 0);

            View page = main.getContentPagerFragment().getView();
            TextView body = (TextView) page.findViewById(R.id.content);
            // The feed's short text must be showing before the long press, so the next wait can
            // only pass on the full text.
            TestSupport.waitFor(() -> body.getText().toString().contains("A robot read a book."));
            page.findViewById(R.id.title).performLongClick();
            TestSupport.waitFor(() -> body.getText().toString()
                    .contains("The full story of Robots learn to read."));

            // A reload that comes back after the user has left the article changes nothing.
            List<Runnable> held = new ArrayList<>();
            // Every AsyncTask started after this is added to held instead of running. The reload
            // below stays pending while the article is closed.
            ShadowPausedAsyncTask.overrideExecutor(held::add);
            page.findViewById(R.id.title).performLongClick();
            main.onBackPressed();
            TestSupport.settle();
            assertNull(main.getContentPagerFragment());
            // The held reload now finishes after the article pager is gone. The test only has to
            // get through this without failing.
            held.forEach(Runnable::run);
            TestSupport.settle();
        } finally {
            server.stop();
        }
    }

    @Test
    public void sortOrderAndShowReadChangeTheList() {
        RuntimeEnvironment.getApplication().getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
                .putString("AuthKey", "key").putString("StartSync", "false").commit();
        SQLiteDatabase db = TestSupport.emptyDatabase(RuntimeEnvironment.getApplication());
        long now = System.currentTimeMillis();
        // Article i is i minutes old, so newest first gives Article 1, 2, 3.
        for (int i = 1; i <= 3; i++) {
            TestSupport.insertItem(db, "feed/https://news.example/tech/feed.xml", "Tech News",
                    "Tech", "Article " + i, "item" + i, now - i * 60000);
        }
        ContentValues read = new ContentValues();
        read.put("read", "true");
        // Article 2 is read, so the default unread-only list shows [Article 1, Article 3].
        db.update("ITEMS", read, "itemid=?", new String[]{"item2"});
        SlidingUpActivity main = Robolectric.buildActivity(SlidingUpActivity.class).setup().get();
        TestSupport.waitFor(() -> TestSupport.titles(main).size() == 2);
        assertEquals("[Article 1, Article 3]", TestSupport.titles(main).toString());

        shadowOf(main).clickMenuItem(R.id.menu_sort);
        TestSupport.settle();
        DialogFragment sort = (DialogFragment) main.getFragmentManager()
                .findFragmentByTag("SortDialog");
        TestSupport.clickText(sort.getDialog().getWindow().getDecorView(), "Oldest first");
        TestSupport.waitFor(() -> TestSupport.titles(main).toString().equals("[Article 3, Article 1]"));

        // Turning on read articles adds Article 2 and keeps the oldest-first order.
        shadowOf(main).clickMenuItem(R.id.menu_show_read);
        TestSupport.waitFor(() -> TestSupport.titles(main).toString()
                .equals("[Article 3, Article 2, Article 1]"));
    }
}
