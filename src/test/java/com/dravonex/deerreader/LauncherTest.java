/*
 * Drives the launch screen, both with and without a stored auth key, through Robolectric. Without
 * a key, the splash screen lists the account types and picking one opens that type's login form.
 * With a key, the splash screen shows a start-up page and then starts the main screen, whose
 * drawer and article list are checked. The key, account type and sync flag are written into the
 * "Settings" preferences before the activity is built, so the launch path sees them.
 */
package com.dravonex.deerreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import com.dravonex.deerreader.activities.SlidingUpActivity;
import com.dravonex.deerreader.activities.SplashActivity;
import com.dravonex.deerreader.database.SQLiteHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void withoutKeyListsAccountTypesAndOpensTheChosenForm() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ListView list = (ListView) splash.findViewById(R.id.account_type_list);
        // Seven rows are counted, but only six names are checked here; the seventh row is the one
        // clicked below.
        assertEquals(7, list.getAdapter().getCount());
        assertTrue(TestSupport.texts(list).containsAll(Arrays.asList("Feedly", "Feedbin",
                "FeedHQ", "BazQux Reader", "Feedja", "InoReader")));

        // Position 6 is the seventh row, the last one counted above. The form it opens is
        // identified by the "The Old Reader" text and the two credential fields.
        list.performItemClick(null, 6, 6);
        TestSupport.settle();

        // The whole decor view is searched, so the title counts wherever the form puts it. The
        // list is passed as the failure message, so a failing run shows what was on screen.
        List<String> texts = TestSupport.texts(splash.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("The Old Reader"));
        assertTrue(splash.findViewById(R.id.username_edit).isShown());
        assertTrue(splash.findViewById(R.id.password_edit).isShown());
    }

    @Test
    public void withKeyShowsStartUpPageThenOpensMainScreenWithDrawerAndList() {
        // "StartSync" set to "false" keeps the main screen from syncing on start, so only the
        // seeded articles are listed.
        RuntimeEnvironment.getApplication().getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
                .putString("AuthKey", "key").putString("AccountType", "BazQux")
                .putString("StartSync", "false").commit();
        TestSupport.seedTechArticles();
        // This raises item2 ("Batteries last longer") above the other seeded article. The start-up
        // page then shows it with the engagement 250 rendered as "200+".
        SQLiteHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase()
                .execSQL("UPDATE ITEMS SET engagement='250' WHERE itemid='item2'");

        // "Splash" is on until set: the most engaged unread article shows first, for a while.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        List<String> page = TestSupport.texts(splash.findViewById(android.R.id.content));
        // The page reads as feed name, title, age with engagement, and an empty final text, in
        // view order.
        assertEquals(Arrays.asList("Tech News", "Batteries last longer", "2 min. ago 200+", ""),
                page);
        // Right after setup nothing has been started yet; the main screen follows only after a
        // wait.
        assertNull(shadowOf(splash).peekNextStartedActivity());
        TestSupport.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(SlidingUpActivity.class.getName(), next.getComponent().getClassName());

        // The main screen is built from the very intent the splash screen fired, so it gets
        // whatever extras the splash screen put there.
        SlidingUpActivity main = Robolectric.buildActivity(SlidingUpActivity.class, next)
                .setup().get();
        TestSupport.waitFor(() -> TestSupport.texts(main.findViewById(R.id.contents_list_container))
                .contains("Robots learn to read"));

        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        TestSupport.settle();
        List<String> drawer = TestSupport.texts(main.findViewById(R.id.left_drawer));
        // "Saved", the "Tech" label and its count "2" must all be present. Other drawer rows are
        // allowed.
        assertTrue(drawer.toString(), drawer.containsAll(Arrays.asList("Saved", "Tech", "2")));
        List<String> list = TestSupport.texts(main.findViewById(R.id.contents_list_container));
        assertTrue(list.toString(), list.contains("Batteries last longer"));
    }
}
