package com.dravonex.deerreader;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dravonex.deerreader.activities.SlidingUpActivity;
import com.dravonex.deerreader.activities.SplashActivity;
import com.dravonex.deerreader.database.SQLiteHelper;
import com.dravonex.deerreader.syncutils.SyncEngine;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import feedserver.FeedServer;

/** What the tests share: waiting on the app's background work, the screen's texts, the data. */
final class TestSupport {
    private TestSupport() {
    }

    /** Runs the main looper, time moving on, until the condition holds (20 s at most). */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the app's pending work run for a while. */
    static void settle() {
        long end = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** The texts of the visible TextViews under root. */
    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The app's database outlives an application instance, so each test empties it first. */
    static SQLiteDatabase emptyDatabase(Context context) {
        SQLiteDatabase db = SQLiteHelper.getInstance(context).getWritableDatabase();
        for (String table : new String[]{"ITEMS", "STAR", "SUBLIST", "FEEDBIN", "TOPICS"}) {
            db.delete(table, null, null);
        }
        return db;
    }

    /** Puts the device on Wi-Fi, which the app's syncs and image preloads wait for. */
    static void connectWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
    }

    static void insertItem(SQLiteDatabase db, String feed, String feedTitle, String tag,
                           String title, String itemId, long time) {
        ContentValues cv = new ContentValues();
        cv.put("feedname", feed);
        cv.put("contenttitle", title);
        cv.put("content", ("<p>" + title + " in full.</p>").getBytes());
        cv.put("time", String.valueOf(time));
        cv.put("read", "false");
        cv.put("star", 0);
        cv.put("itemid", itemId);
        cv.put("link", "https://news.example/" + itemId);
        cv.put("previewimage", "");
        cv.put("author", "An author");
        cv.put("abstract", (title + " in full.").getBytes());
        cv.put("feedtitle", feedTitle);
        cv.put("feedaddress", "");
        cv.put("feedtag", tag);
        cv.put("engagement", "0");
        db.insert("ITEMS", null, cv);
    }

    /**
     * Picks an account type on the launcher (its row) and, for a type with a form, submits the
     * user and password.
     */
    static SplashActivity logIn(int row, String user, String password) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ((ListView) splash.findViewById(R.id.account_type_list)).performItemClick(null, row, row);
        settle();
        ((EditText) splash.findViewById(R.id.username_edit)).setText(user);
        ((EditText) splash.findViewById(R.id.password_edit)).setText(password);
        splash.findViewById(R.id.login_button).performClick();
        return splash;
    }

    /**
     * Opens the main screen the launcher went on to, which syncs on start, and waits for that
     * sync's toast.
     */
    static SlidingUpActivity openMainScreen(SplashActivity splash) {
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        ShadowToast.reset();
        SlidingUpActivity main = Robolectric.buildActivity(SlidingUpActivity.class, next)
                .setup().get();
        waitForSync();
        return main;
    }

    /** Waits for the running sync to end and the app to show its result. */
    static void waitForSync() {
        waitFor(() -> !SyncEngine.isSyncing() && ShadowToast.getLatestToast() != null);
        settle();
    }

    /** Syncs from the menu, as a user does, and returns the result toast's text. */
    static String syncFromMenu(SlidingUpActivity main) {
        ShadowToast.reset();
        shadowOf(main).clickMenuItem(R.id.menu_sync);
        waitForSync();
        return ShadowToast.getTextOfLatestToast();
    }

    /** The first column of the query's rows, joined by commas. */
    static String column(String sql, String... args) {
        Cursor c = SQLiteHelper.getInstance(RuntimeEnvironment.getApplication())
                .getReadableDatabase().rawQuery(sql, args);
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) {
            sb.append(sb.length() == 0 ? "" : ",").append(c.getString(0));
        }
        c.close();
        return sb.toString();
    }

    /** The titles in the article list, top to bottom. */
    static List<String> titles(SlidingUpActivity main) {
        List<String> titles = new ArrayList<>();
        ViewGroup list = (ViewGroup) main.findViewById(R.id.mainGridView);
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.blogTitle)).getText()
                    .toString());
        }
        return titles;
    }

    /** Taps the article at position in the main screen's list, which opens it. */
    static void openArticle(SlidingUpActivity main, int position) {
        ViewGroup list = (ViewGroup) main.findViewById(R.id.mainGridView);
        list.getChildAt(position).performClick();
        waitFor(() -> main.getContentPagerFragment() != null
                && main.getContentPagerFragment().getView() != null);
        settle();
    }

    /** Sends the view one touch event at (x, y) in its own coordinates. */
    static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Taps the first visible view under root that shows the text. */
    static void clickText(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("No " + text + " in " + texts(root));
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) parent;
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                settle();
                return;
            }
            view = parent;
        }
        view.performClick();
        settle();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the handle's mark button and confirms the dialog. */
    static void markAllRead(SlidingUpActivity main) {
        main.findViewById(R.id.handle_mark).performClick();
        settle();
        android.app.DialogFragment dialog = (android.app.DialogFragment) main.getFragmentManager()
                .findFragmentByTag("MarkAsReadDialog");
        dialog.getDialog().findViewById(R.id.okBtn).performClick();
        settle();
    }

    /**
     * Opens the left drawer and taps a row; the drawer then closes (at once here, as Robolectric
     * draws no animation frames), which loads the row's list.
     */
    static void pickInDrawer(SlidingUpActivity main, String row) {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        settle();
        clickText(main.findViewById(R.id.left_drawer), row);
        drawer.closeDrawer(GravityCompat.START, false);
        settle();
    }

    /** An empty database but for "Tech News" (label "Tech") with two unread articles. */
    static SQLiteDatabase seedTechArticles() {
        SQLiteDatabase db = emptyDatabase(RuntimeEnvironment.getApplication());
        ContentValues sub = new ContentValues();
        sub.put("feedname", "feed/https://news.example/tech/feed.xml");
        sub.put("feedtitle", "Tech News");
        sub.put("cate", "Tech");
        db.insert("SUBLIST", null, sub);
        long now = System.currentTimeMillis();
        insertItem(db, "feed/https://news.example/tech/feed.xml", "Tech News", "Tech",
                "Robots learn to read", "item1", now - 60000);
        insertItem(db, "feed/https://news.example/tech/feed.xml", "Tech News", "Tech",
                "Batteries last longer", "item2", now - 120000);
        return db;
    }

    /** Starts the replacement feed server and readies the app: an empty database and Wi-Fi. */
    static FeedServer startServer() throws Exception {
        FeedServer server = FeedServer.start();
        emptyDatabase(RuntimeEnvironment.getApplication());
        connectWifi(RuntimeEnvironment.getApplication());
        return server;
    }
}
